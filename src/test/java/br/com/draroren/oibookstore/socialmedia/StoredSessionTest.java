package br.com.draroren.oibookstore.socialmedia;

import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.TITLE;
import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.awaitDialog;
import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.socialmedia.facebook.FacebookActivity;
import br.com.draroren.oibookstore.socialmedia.twitter.TwitterActivity;
import standin.TwitterServer;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * J28/J29 after a restart: the sessions an earlier run stored, with publishing then switched off,
 * are used once the user allows publishing again, with no new login or browser authorization.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredSessionTest {

    @Test
    public void storedSessionsPublishOnceAllowedAgain() throws Exception {
        AppTestSupport.startApp();
        TwitterServer.start(Uri.parse(System.getProperty("twitter4j.oauth.requestTokenURL")).getPort());
        final Application app = RuntimeEnvironment.getApplication();

        // What an earlier run left: both sessions stored, both switches off.
        final Twitter earlier = new TwitterFactory().getInstance();
        earlier.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
        final RequestToken request = earlier.getOAuthRequestToken("oibookstore://callback");
        final AccessToken access = earlier.getOAuthAccessToken(request,
                Uri.parse(TwitterServer.authorizeRedirect(request.getToken())).getQueryParameter("oauth_verifier"));
        final SharedPreferences prefs = app.getSharedPreferences("social_media_preferences", Context.MODE_PRIVATE);
        prefs.edit().putString("facebook_access_token", "earlier-session")
                .putLong("facebook_access_expires", System.currentTimeMillis() + 86400000L)
                .putBoolean("facebook_allow_publish", false)
                .putString("twitter_access_token", access.getToken())
                .putString("twitter_access_token_secret", access.getTokenSecret())
                .putBoolean("twitter_allow_publish", false).commit();
        final String published = app.getString(R.string.finish_publication);

        Robolectric.buildActivity(FacebookActivity.class,
                new Intent(app, FacebookActivity.class).putExtra("bookId", 101)).setup();
        click(app.getString(R.string.allow_publication_facebook, TITLE), DialogInterface.BUTTON_POSITIVE);
        awaitDialog(published);
        assertEquals(1, Facebook.getPosts().size());
        assertEquals("earlier-session", prefs.getString("facebook_access_token", null));

        final String tweet = app.getString(R.string.tweet, TITLE);
        final Activity twitter = Robolectric.buildActivity(TwitterActivity.class,
                new Intent(app, TwitterActivity.class).putExtra("title", TITLE).putExtra("message", tweet)).setup().get();
        click(app.getString(R.string.allow_publication_twitter, TITLE), DialogInterface.BUTTON_POSITIVE);
        awaitDialog(published);
        assertNull(shadowOf(twitter).getNextStartedActivity());
        assertEquals(Arrays.asList(tweet), TwitterServer.statuses());
    }
}
