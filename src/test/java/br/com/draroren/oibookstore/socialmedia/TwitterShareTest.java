package br.com.draroren.oibookstore.socialmedia;

import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.TITLE;
import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.awaitDialog;
import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.click;
import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.flipSwitch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.socialmedia.twitter.TwitterActivity;
import standin.TwitterServer;

/**
 * A book tweeted from the intent the reader builds, through the OAuth browser round trip;
 * then the settings' Twitter switch turning publishing off and on for the next share.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterShareTest {

    @Test
    public void tweetsAfterBrowserAuthorizationThenWithStoredTokenAsTheSwitchAllows() throws Exception {
        final Application app = FacebookShareTest.startSignedUp("21987659902");
        final String confirm = app.getString(R.string.allow_publication_twitter, TITLE);
        final String tweet = app.getString(R.string.tweet, TITLE);
        final List<String> tweets = Arrays.asList(tweet);

        // As ReaderBookPageActivity's btn_twitter_share. With Twitter unreachable, the
        // authorization fails and says so.
        final Intent share = new Intent(app, TwitterActivity.class).putExtra("title", TITLE).putExtra("message", tweet);
        ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class, share).setup();
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        click(app.getString(R.string.could_not_publish, TITLE), DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());

        TwitterServer.start(Uri.parse(System.getProperty("twitter4j.oauth.requestTokenURL")).getPort());
        controller = Robolectric.buildActivity(TwitterActivity.class, share).setup();
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        // The browser opens the authorize page, which redirects to the app's callback.
        final Intent browser = AppTestSupport.nextStarted(controller.get(), 20000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        controller.pause().stop();
        final HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        final Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // singleTask: Android hands the callback to the running activity.
        controller.newIntent(callback).restart().resume();
        click(app.getString(R.string.finish_publication), DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        assertEquals(tweets, TwitterServer.statuses());
        assertNotNull(app.getSharedPreferences("social_media_preferences", Context.MODE_PRIVATE)
                .getString("twitter_access_token", null));

        // Switch off: the next share asks first, and declining posts nothing.
        flipSwitch(R.id.ckb_allow_twitter_publish, true);
        controller = Robolectric.buildActivity(TwitterActivity.class, share).setup();
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());

        // Switch on: the stored token tweets at once, no browser; the server refuses the same text twice.
        flipSwitch(R.id.ckb_allow_twitter_publish, false);
        controller = Robolectric.buildActivity(TwitterActivity.class, share).setup();
        awaitDialog(app.getString(R.string.already_publish_twitter, TITLE));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(tweets, TwitterServer.statuses());
    }
}
