package br.com.draroren.oibookstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

import br.com.draroren.oibookstore.activities.Callback;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.activities.SplashActivity;
import br.com.draroren.oibookstore.services.BookServices;
import standin.StoreServer;

/**
 * What the host (Android, here Robolectric) and the outside world do for the app in a test: the
 * store stand-in on the port the app is pointed at, the bound BookServices, a mounted SD card, and
 * the main looper run while the app's background work comes back.
 */
public final class AppTestSupport {

    private static StoreServer sStore;

    private static final Map<Long, Object> RESULTS = new ConcurrentHashMap<Long, Object>();
    private static boolean sCollecting;
    private static NetworkInfo sOnline;
    private static long sNextId = 1000;

    private AppTestSupport() {
    }

    /** Starts the store stand-in once per JVM on the port surefire points the app at. */
    public static synchronized StoreServer store() throws Exception {
        if (sStore == null) {
            sStore = StoreServer.start(Integer.getInteger("oibookstore.server.port", StoreServer.DEFAULT_PORT));
        }
        return sStore;
    }

    /**
     * Prepares the host as a device would be: store reachable, SD card mounted with room, and BookServices
     * bindable, as Android binds a service declared in the manifest.
     */
    public static Application prepareHost() throws Exception {
        store();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceController<BookServices> service = Robolectric.buildService(BookServices.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BookServices.class),
                service.get().onBind(new Intent(app, BookServices.class)));
        return app;
    }

    /** The device loses or gets back its connection, and Android broadcasts the change. */
    public static void setOnline(final boolean online) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (sOnline == null) {
            sOnline = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(online ? sOnline : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(100);
    }

    /** Runs the main looper until the condition holds, letting background threads post back. */
    public static void idleUntil(final Callable<Boolean> condition, final long timeoutMs) throws Exception {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for work whose end shows no sign. */
    public static void idleFor(final long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    /** Waits until the activity starts another screen and returns that intent. */
    public static Intent nextStarted(final Activity activity, final long timeoutMs) throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** Starts the app as its launcher does and returns the screen the splash opened. */
    public static Intent startApp() throws Exception {
        prepareHost();
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return nextStarted(splash, 30000);
    }

    /** Collects what the Controller hands back, by request id, as the screens' callbacks do. */
    public static synchronized void collectResults() {
        if (!sCollecting) {
            sCollecting = true;
            Controller.getInstance().registerCallback(new Callback() {
                @Override
                public void executionProgress(final long id, final int progress, final int status) {
                }

                @Override
                public void executionResult(final long id, final Object result) {
                    RESULTS.put(id, result == null ? "" : result);
                }
            });
        }
    }

    /** Waits for what the Controller request with that id hands back (null comes as ""). */
    public static Object result(final long id) throws Exception {
        idleUntil(() -> RESULTS.containsKey(id), 20000);
        return RESULTS.get(id);
    }

    /** Makes a Controller call as a screen does, with an id of its own, and returns its result. */
    public static Object call(final LongConsumer request) throws Exception {
        collectResults();
        final long id = sNextId++;
        request.accept(id);
        return result(id);
    }
}
