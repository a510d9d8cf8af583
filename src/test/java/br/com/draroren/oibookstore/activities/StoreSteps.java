package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;

/**
 * The steps a store user takes, shared by the store job tests: screens opened with the intents the
 * app itself starts, the login through LoginActivity, the dialog shown, a Controller call awaited.
 */
final class StoreSteps {

    private StoreSteps() {
    }

    /** Opens the screen that the given one started and checks it is of the given type. */
    static <T extends Activity> T open(final Class<T> type, final Activity from) throws Exception {
        final Intent intent = AppTestSupport.nextStarted(from, 20000);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppTestSupport.idleFor(300);
        return activity;
    }

    /** The class of the screen the given one started. */
    static String next(final Activity from) throws Exception {
        return AppTestSupport.nextStarted(from, 5000).getComponent().getClassName();
    }

    /** The book details with the extras a cover or a result row gives, once the details are shown. */
    static BookDescriptionActivity details(final int id, final String name) throws Exception {
        return detailsScreen(id, name).get();
    }

    /** As details, with the controller that drives the screen's lifecycle. */
    static ActivityController<BookDescriptionActivity> detailsScreen(final int id, final String name)
            throws Exception {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDescriptionActivity.class);
        intent.putExtra("bookId", id);
        intent.putExtra("bookName", name);
        final ActivityController<BookDescriptionActivity> screen =
                Robolectric.buildActivity(BookDescriptionActivity.class, intent).setup();
        AppTestSupport.idleUntil(
                () -> screen.get().findViewById(R.id.container_book_info).getVisibility() == View.VISIBLE, 20000);
        return screen;
    }

    /** Logs in on LoginActivity (as the settings open it) and waits for the store home. */
    static void login(final String email, final String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(RecommendedBooksActivity.class.getName(),
                AppTestSupport.nextStarted(login, 30000).getComponent().getClassName());
    }

    /** Waits for an alert (not a progress) dialog to show, and returns it. */
    static AlertDialog alert() throws Exception {
        AppTestSupport.idleUntil(() -> {
            final Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        }, 20000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
