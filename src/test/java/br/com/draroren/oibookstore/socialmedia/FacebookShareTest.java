package br.com.draroren.oibookstore.socialmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.socialmedia.facebook.FacebookActivity;

/**
 * J28: a book shared on Facebook from the intent the reader and My Books build.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    static AlertDialog awaitDialog(final String message) throws Exception {
        AppTestSupport.idleUntil(() -> {
            final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
        }, 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a button of the dialog showing the message and lets the click reach its listener. */
    static void click(final String message, final int button) throws Exception {
        awaitDialog(message).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharesBookLoggingInOnceThenWithStoredToken() throws Exception {
        AppTestSupport.startApp();
        final Application app = RuntimeEnvironment.getApplication();
        final String title = "O Farol da Ilha Rasa";
        final int before = Facebook.getPosts().size();

        // As ReaderBookPageActivity's btn_facebook_share and MyBooksActivity.postOnFacebookWall.
        final Intent share = new Intent(app, FacebookActivity.class).putExtra("bookId", 101);
        FacebookActivity activity = Robolectric.buildActivity(FacebookActivity.class, share).setup().get();
        click(app.getString(R.string.allow_publication_facebook, title), DialogInterface.BUTTON_POSITIVE);
        click(app.getString(R.string.finish_publication), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        assertEquals(before + 1, Facebook.getPosts().size());
        final Facebook.Post post = Facebook.getPosts().get(before);
        assertEquals("me/feed", post.getGraphPath());
        assertEquals(title, post.getParams().getString("name"));
        assertNotNull(app.getSharedPreferences("social_media_preferences", Context.MODE_PRIVATE)
                .getString("facebook_access_token", null));

        // The next share uses the stored token: no confirmation, straight to "published".
        activity = Robolectric.buildActivity(FacebookActivity.class, share).setup().get();
        awaitDialog(app.getString(R.string.finish_publication));
        assertEquals(before + 2, Facebook.getPosts().size());
    }
}
