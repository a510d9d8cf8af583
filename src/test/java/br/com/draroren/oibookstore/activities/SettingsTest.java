/*
 * Drives the settings screen through a full account cycle and opens help, with AccountScreens
 * building each next screen from the intent the previous one started. The first test starts logged
 * out and logs in from the settings' login button. It returns to settings through the store home's
 * footer, checks the user block, and toggles both publish checkboxes against their shared
 * preferences. It then logs out and waits for the Controller, the local book collection and two
 * provider tables to be cleared. The second test follows the help button and checks the page its
 * WebView was asked to load.
 */
package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.book.LocalBookManager;
import br.com.draroren.oibookstore.providers.BooksProvider;

/**
 * Settings (login button, the logged-in user with the version and the publish switches,
 * logout) and help, opened from the store home's settings button.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void showsUserStoresSwitchesAndLogsOut() throws Exception {
        ActivityController<MyConfigurationActivity> settings = AccountScreens.startAtSettings();
        // The registered-user block starts hidden, which shows that startAtSettings leaves no one
        // logged in.
        assertEquals(View.GONE, settings.get().findViewById(R.id.layout_user_registered).getVisibility());
        settings.get().findViewById(R.id.app_about_login).performClick();
        // AccountScreens.next reads the intent that settings started and builds LoginActivity from
        // it.
        final ActivityController<LoginActivity> login = AccountScreens.next(settings, LoginActivity.class);
        ((EditText) login.get().findViewById(R.id.edit_email)).setText("esgotado@example.com");
        final EditText password = (EditText) login.get().findViewById(R.id.edit_password);
        password.setText("esgotado123");
        // Pressing Enter in the password field submits the login without the login button; on
        // success the store home is started.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        final ActivityController<RecommendedBooksActivity> store = AccountScreens.next(login,
                RecommendedBooksActivity.class);
        // Right after login the local collection is expected to hold two books, without asking for
        // it from any screen.
        assertEquals(2, LocalBookManager.getInstance().getMyBookCollection(false).size());

        store.get().findViewById(R.id.footer_config_button).performClick();
        // Settings is rebuilt here from the footer's intent, so the instance checked below is
        // created while logged in, not the earlier logged-out one.
        settings = AccountScreens.next(store, MyConfigurationActivity.class);
        final MyConfigurationActivity screen = settings.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_user_registered).getVisibility());
        // The user as check_subscription names it (the phone), and the app's version.
        assertEquals("21987650003", text(screen, R.id.edt_user_id));
        assertEquals("1.0", text(screen, R.id.app_version_info));

        final CheckBox facebook = (CheckBox) screen.findViewById(R.id.ckb_allow_facebook_publish);
        final CheckBox twitter = (CheckBox) screen.findViewById(R.id.ckb_allow_twitter_publish);
        // Both publish switches start checked.
        assertTrue(facebook.isChecked() && twitter.isChecked());
        facebook.performClick();
        final SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("social_media_preferences", Context.MODE_PRIVATE);
        // Reading with a default of true means this passes only if false was actually written; a
        // missing key would read as true.
        assertFalse(prefs.getBoolean("facebook_allow_publish", true));
        // Unchecking Facebook must leave the Twitter key true or absent.
        assertTrue(prefs.getBoolean("twitter_allow_publish", true));
        twitter.performClick();
        assertFalse(prefs.getBoolean("twitter_allow_publish", true));

        screen.findViewById(R.id.app_about_logout).performClick();
        // The layout switches to the unregistered block at once, while clearing the login and the
        // books is polled for afterwards, for up to 10000 ms.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_user_unregistered).getVisibility());
        AppTestSupport.idleUntil(() -> !Controller.getInstance().isLogged()
                && LocalBookManager.getInstance().getMyBookCollection(false).isEmpty(), 10000);
        // Neither count can be negative, so a sum of 0 means both the user info table and the
        // my-books table are empty.
        assertEquals(0, rows(BooksProvider.CONTENT_URI_USER_INFO) + rows(BooksProvider.CONTENT_URI_MY_BOOKS));
    }

    @Test
    public void helpButtonShowsTheHelpPage() throws Exception {
        final ActivityController<MyConfigurationActivity> settings = AccountScreens.startAtSettings();
        settings.get().findViewById(R.id.app_help).performClick();
        final HelpActivity help = AccountScreens.next(settings, HelpActivity.class).get();
        final WebView page = (WebView) help.findViewById(R.id.help_webview);
        // Robolectric records the URL handed to the WebView without rendering it, so the asset
        // itself is opened next to show it exists and is not empty.
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(RuntimeEnvironment.getApplication().getAssets().open("help.html").available() > 0);
    }

    /**
     * Reads a view's text as a String and throws ClassCastException if the id is not a TextView.
     */
    private static String text(final MyConfigurationActivity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int rows(final android.net.Uri uri) {
        // Counts every row behind the URI, with no projection or filter; finally closes the cursor
        // even if getCount throws.
        final Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
