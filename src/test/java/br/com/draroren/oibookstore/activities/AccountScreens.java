package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;

/**
 * The user's way to the account screens in the account tests: from the app's start to the store
 * home, its settings button, and on to the screens each one starts, each new screen taking the
 * foreground as Android gives it (the one below is paused first).
 */
final class AccountScreens {

    private AccountScreens() {
    }

    /** Starts the app and opens the settings from the store home's footer. */
    static ActivityController<MyConfigurationActivity> startAtSettings() throws Exception {
        final ActivityController<RecommendedBooksActivity> store = Robolectric.buildActivity(
                RecommendedBooksActivity.class, AppTestSupport.startApp()).setup();
        store.get().findViewById(R.id.footer_config_button).performClick();
        return next(store, MyConfigurationActivity.class);
    }

    /** Starts the app and opens the login screen from the settings of a user not logged in. */
    static ActivityController<LoginActivity> startAtLogin() throws Exception {
        final ActivityController<MyConfigurationActivity> settings = startAtSettings();
        settings.get().findViewById(R.id.app_about_login).performClick();
        return next(settings, LoginActivity.class);
    }

    /** Brings up the screen the current one started, which must be of the given class. */
    static <T extends Activity> ActivityController<T> next(final ActivityController<? extends Activity> from,
            final Class<T> cls) throws Exception {
        final Intent intent = AppTestSupport.nextStarted(from.get(), 30000);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        from.pause();
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The finished screen's result goes back to the one that started it, which comes forward. */
    static void back(final ActivityController<? extends Activity> from, final ActivityController<? extends Activity> to) {
        assertTrue(from.get().isFinishing());
        shadowOf(to.get()).receiveResult(from.get().getIntent(), shadowOf(from.get()).getResultCode(),
                shadowOf(from.get()).getResultIntent());
        to.resume();
    }

    /** Waits until a dialog with the given message shows and returns it. */
    static AlertDialog awaitDialog(final int messageRes) throws Exception {
        final String message = RuntimeEnvironment.getApplication().getString(messageRes);
        AppTestSupport.idleUntil(() -> {
            final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        }, 30000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the dialog's OK (positive) button. */
    static void ok(final AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
