/*
 * Starts FacebookActivity with the extras from intent() and polls the main looper until a dialog
 * appears or the activity finishes. Facebook.getPosts() holds the graph calls made, and each test
 * reads its size first so it checks only posts added after it started. Each test passes a
 * different app id, so it begins without a session and logs in before the post or the friends
 * request runs. The three tests cover a photo post with dialogs, a friends request made before
 * login, and a feed post with dialogs off that ends on a result code.
 */
package com.draroren.corelibrary.socialmedia.facebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.draroren.corelibrary.R;
import com.draroren.corelibrary.socialmedia.facebook.model.FbObject;
import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import br.com.draroren.oibookstore.AppTestSupport;

/**
 * FacebookActivity started as a caller does (README intent), through SocialController and the Facebook SDK
 * stand-in. Each test uses its own Facebook app id, so each starts without a session and goes through login.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookActivityTest {

    /** Default extras (dialogs on, no confirmation): login, the photo post, the "done" dialog, OK closes. */
    @Test
    public void postsPhotoAfterLogin() throws Exception {
        // Taken before starting, so posts.get(before) is this test's post, whatever earlier tests
        // added.
        final int before = Facebook.getPosts().size();
        final Intent intent = intent("app-photo");
        intent.putExtra(FacebookActivity.INFO_POST_TYPE, "photo");
        final FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();

        final String done = screen.getString(R.string.finish_publication);
        // Polls until the newest alert shows the finish text, so any earlier dialog does not
        // satisfy the wait.
        AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000);
        final List<Facebook.Post> posts = Facebook.getPosts();
        assertEquals(before + 1, posts.size());
        final Facebook.Post post = posts.get(before);
        // A photo post goes to me/photos with INFO_IMAGE_URL as its "url" parameter.
        assertEquals("me/photos", post.getGraphPath());
        assertEquals("http://127.0.0.1/covers/alienista.jpg", post.getParams().getString("url"));
        // The message is INFO_MESSAGE, a newline, then INFO_LINK.
        assertEquals("Estou lendo O Alienista\nhttp://127.0.0.1/livros/alienista", post.getParams().getString("message"));

        // The positive button of the finish dialog is what makes the activity finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(screen::isFinishing, 5000);
    }

    /** A friends list asked for before login is handed back after it: result 301 with "FRIENDS". */
    @Test
    public void returnsFriendsAskedBeforeLogin() throws Exception {
        final Intent intent = intent("app-friends");
        // A request type instead of a post type: no post is expected, only a friends result.
        intent.putExtra(FacebookActivity.INFO_TYPE, "getFriends");
        final FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();

        AppTestSupport.idleUntil(screen::isFinishing, 20000);
        // 301 is the result code the activity sets when it hands back the friends list.
        assertEquals(301, shadowOf(screen).getResultCode());
        final ArrayList<FbObject> friends = shadowOf(screen).getResultIntent().getParcelableArrayListExtra("FRIENDS");
        // Compared in order, so the returned list order matters as well as the names.
        assertEquals("[Ana Souza, Bruno Lima, Carla Mendes]", names(friends));
    }

    /** Without dialogs the feed post ends with its result code, PUBLISHING_DONE. */
    @Test
    public void feedWithoutDialogsAnswersDone() throws Exception {
        final int before = Facebook.getPosts().size();
        final Intent intent = intent("app-feed");
        intent.putExtra(FacebookActivity.INFO_POST_TYPE, "feed");
        // With dialogs off, no finish dialog appears and the activity finishes on its own.
        intent.putExtra(FacebookActivity.INFO_IS_SHOW_DIALOGS, false);
        final FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();

        AppTestSupport.idleUntil(screen::isFinishing, 20000);
        assertEquals(FacebookConnector.PUBLISHING_DONE, shadowOf(screen).getResultCode());
        final Facebook.Post post = Facebook.getPosts().get(before);
        assertEquals("me/feed", post.getGraphPath());
        final Bundle params = post.getParams();
        // A feed post maps INFO_TITLE to caption, INFO_LINK to link and INFO_MESSAGE to
        // description.
        assertEquals("O Alienista", params.getString("caption"));
        assertEquals("http://127.0.0.1/livros/alienista", params.getString("link"));
        assertEquals("Estou lendo O Alienista", params.getString("description"));
    }

    /**
     * Common extras for all tests; only the app id differs, which keeps each test's session
     * separate.
     */
    private static Intent intent(final String appId) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookActivity.class);
        intent.putExtra(FacebookActivity.FACEBOOK_KEY, appId);
        intent.putExtra(FacebookActivity.FACEBOOK_PERMISSIONS, new String[] { "publish_stream" });
        intent.putExtra(FacebookActivity.INFO_TITLE, "O Alienista");
        intent.putExtra(FacebookActivity.INFO_MESSAGE, "Estou lendo O Alienista");
        intent.putExtra(FacebookActivity.INFO_LINK, "http://127.0.0.1/livros/alienista");
        intent.putExtra(FacebookActivity.INFO_IMAGE_URL, "http://127.0.0.1/covers/alienista.jpg");
        return intent;
    }

    /**
     * Joined with List.toString, e.g. three friends give "[Ana Souza, Bruno Lima, Carla Mendes]".
     */
    private static String names(final List<FbObject> friends) {
        final List<String> names = new ArrayList<String>();
        for (FbObject friend : friends) {
            names.add(friend.getName());
        }
        return names.toString();
    }
}
