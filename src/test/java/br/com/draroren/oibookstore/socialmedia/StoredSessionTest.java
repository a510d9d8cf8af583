/*
 * Seeds social_media_preferences with a session token, an expiry one day ahead, and publishing
 * switched off. It then opens FacebookActivity for book 101 and answers its prompt with the
 * FacebookShareTest helpers. A single recorded post and an unchanged stored token show that the
 * earlier session was used. Since publishing is off, the allow prompt must be answered before
 * anything is posted.
 */
package br.com.draroren.oibookstore.socialmedia;

import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.TITLE;
import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.awaitDialog;
import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.click;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.socialmedia.facebook.FacebookActivity;

/**
 * Sharing on Facebook after a restart: the session an earlier run stored, with publishing then switched off, is
 * used once the user allows publishing again, with no new login.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredSessionTest {

    @Test
    public void storedSessionsPublishOnceAllowedAgain() throws Exception {
        AppTestSupport.startApp();
        final Application app = RuntimeEnvironment.getApplication();

        // What an earlier run left: the Facebook session stored, publishing switched off.
        final SharedPreferences prefs = app.getSharedPreferences("social_media_preferences", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the values are stored before FacebookActivity reads
        // them; 86400000 is one day in milliseconds.
        prefs.edit().putString("facebook_access_token", "earlier-session")
                .putLong("facebook_access_expires", System.currentTimeMillis() + 86400000L)
                .putBoolean("facebook_allow_publish", false).commit();
        final String published = app.getString(R.string.finish_publication);

        Robolectric.buildActivity(FacebookActivity.class,
                new Intent(app, FacebookActivity.class).putExtra("bookId", 101)).setup();
        // Publishing is off, so the allow prompt for book 101's title must be accepted first.
        click(app.getString(R.string.allow_publication_facebook, TITLE), DialogInterface.BUTTON_POSITIVE);
        awaitDialog(published);
        assertEquals(1, Facebook.getPosts().size());
        // The token is unchanged, so no new login replaced the stored session.
        assertEquals("earlier-session", prefs.getString("facebook_access_token", null));
    }
}
