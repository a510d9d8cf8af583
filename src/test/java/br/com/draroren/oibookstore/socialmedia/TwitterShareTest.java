package br.com.draroren.oibookstore.socialmedia;

import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.awaitDialog;
import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.socialmedia.twitter.TwitterActivity;
import standin.TwitterServer;

/**
 * J29: a book tweeted from the intent the reader builds, through the OAuth browser round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterShareTest {

    @Test
    public void tweetsAfterAuthorizingInTheBrowser() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; AppTestSupport.startApp();
        TwitterServer.start(Uri.parse(System.getProperty("twitter4j.oauth.requestTokenURL")).getPort());
        final Application app = RuntimeEnvironment.getApplication();
        final String title = "O Farol da Ilha Rasa";
        final String tweet = app.getString(R.string.tweet, title);

        // As ReaderBookPageActivity's btn_twitter_share.
        final Intent share = new Intent(app, TwitterActivity.class).putExtra("title", title).putExtra("message", tweet);
        final ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class, share).setup();
        click(app.getString(R.string.allow_publication_twitter, title), DialogInterface.BUTTON_POSITIVE);

        // The browser opens the authorize page, which redirects to the app's callback.
        final Intent browser = AppTestSupport.nextStarted(controller.get(), 20000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        controller.pause().stop();
        final HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        final Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // singleTask: Android hands the callback to the running activity.
        controller.newIntent(callback).restart().resume();

        click(app.getString(R.string.finish_publication), DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        assertEquals(Arrays.asList(tweet), TwitterServer.statuses());
        assertNotNull(app.getSharedPreferences("social_media_preferences", Context.MODE_PRIVATE)
                .getString("twitter_access_token", null));
    }
}
