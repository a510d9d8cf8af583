/*
 * Runs DownloadManager against an in-process HTTP server on a free loopback port and checks the
 * request order, listener events, file contents and stored status. The handler records each
 * requested path and holds the /gate.txt request on a latch. With one worker thread, that download
 * keeps the worker busy while a LOW and then a HIGH download are queued. Releasing the latch lets
 * the worker drain the queue, and HIGH is expected to be served before LOW even though it was
 * added later. Recorder collects each download's listener calls in order and flags completion on a
 * success or failure status.
 */
package com.draroren.corelibrary.manager.download;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import br.com.draroren.oibookstore.AppTestSupport;

/**
 * DownloadManager started as a caller does (README: init, addDownload with a listener) against a local HTTP
 * server: files on disk, listener calls, stored status, and queued downloads taken by priority.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Synchronized because server handler threads append paths while the test thread reads the
     * list.
     */
    private final List<String> mServed = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A count of one: the single countDown releases the held /gate.txt request.
     */
    private final CountDownLatch mGate = new CountDownLatch(1);
    private HttpServer mServer;

    @After
    public void stopServer() {
        // Stops at once, without waiting for open exchanges, so each test's server and port are
        // released.
        mServer.stop(0);
    }

    @Test
    public void downloadsQueuedFilesByPriority() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server address.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", (HttpExchange exchange) -> {
            final String path = exchange.getRequestURI().getPath();
            mServed.add(path);
            // Only the gate request blocks; every other path answers at once.
            if (path.equals("/gate.txt")) {
                awaitGate();
            }
            // The body is derived from the path, e.g. "/low.txt" gives "content of /low.txt",
            // which is later read back from disk.
            final byte[] body = ("content of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        // The device's free space on the SD card, which the manager checks before each download.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);

        final DownloadManager manager = DownloadManager.getInstance();
        // One worker means queued downloads run one at a time, so the served order shows which
        // queued entry was taken first.
        manager.init(new DownloadConfiguration.Builder(RuntimeEnvironment.getApplication()).threadPoolSize(1).build());
        // The one worker is kept busy on the first download while two more are queued.
        manager.addDownload(url("/gate.txt"), file("gate.txt"));
        // Waits until the server has really received /gate.txt, so the worker is busy before the
        // next two are added; otherwise LOW could start immediately.
        AppTestSupport.idleUntil(() -> mServed.contains("/gate.txt"), 5000);
        final Recorder low = new Recorder();
        final Recorder high = new Recorder();
        final long lowId = manager.addDownload(url("/low.txt"), file("low.txt"), low, Priority.LOW);
        final long highId = manager.addDownload(url("/high.txt"), file("high.txt"), high, Priority.HIGH);
        // Lets the gate download finish; the worker then takes the queued entries.
        mGate.countDown();

        AppTestSupport.idleUntil(() -> low.mDone && high.mDone, 20000);
        // HIGH was added after LOW but must be requested first.
        assertEquals(Arrays.asList("/gate.txt", "/high.txt", "/low.txt"), mServed);
        // The final status event is the one that sets mDone; the progress event reports 100 for
        // this small body.
        assertEquals(Arrays.asList("start", "status 2/256", "progress 100", "complete " + file("high.txt"),
                "status 8/256"), high.mEvents);
        assertEquals("content of /low.txt", new String(Files.readAllBytes(new File(file("low.txt")).toPath()),
                StandardCharsets.UTF_8));
        // Status is also kept by the manager and read back by the id addDownload returned.
        assertEquals(Download.STATUS_SUCCESSFULLY, manager.getDownload(highId).getStatus());
        assertEquals(Download.STATUS_SUCCESSFULLY, manager.getDownload(lowId).getStatus());
    }

    /**
     * HttpHandler.handle may only throw IOException, so an interrupt while waiting is rethrown as
     * one.
     */
    private void awaitGate() throws IOException {
        try {
            mGate.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /**
     * An absolute path in the per-test temporary folder; the same string is expected in the
     * "complete" event.
     */
    private String file(final String name) {
        return new File(mFolder.getRoot(), name).getAbsolutePath();
    }

    /** Records a download's listener calls, in order. */
    static final class Recorder implements DownloadListener {
        final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Written from the listener callbacks and polled by idleUntil; volatile keeps the write
         * visible if those run on different threads.
         */
        volatile boolean mDone;

        @Override
        public void onDownloadStart(long id) {
            mEvents.add("start");
        }

        @Override
        public void onDownloadProgressChange(long id, int progress) {
            mEvents.add("progress " + progress);
        }

        @Override
        public void onDownloadComplete(long id, String file) {
            mEvents.add("complete " + file);
        }

        @Override
        public void onDownloadFailed(long id, int reason) {
            mEvents.add("failed " + reason);
        }

        @Override
        public void onDownloadStatusChange(long id, int status, int reason) {
            mEvents.add("status " + status + "/" + reason);
            // Recomputed on every status change: true only for success or failure, false for any
            // other status.
            mDone = status == Download.STATUS_SUCCESSFULLY || status == Download.STATUS_FAILED;
        }
    }
}
