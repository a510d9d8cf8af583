package br.com.draroren.oibookstore.socialmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.activities.MyBooksActivity;
import br.com.draroren.oibookstore.activities.MyConfigurationActivity;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.DrarorenManager;
import br.com.draroren.oibookstore.socialmedia.facebook.FacebookActivity;

/**
 * A book shared on Facebook from the My Books prompt (the reader's share button builds the
 * same intent), and the settings' Facebook switch turning publishing off and on for the next share.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    static final String TITLE = "O Farol da Ilha Rasa";
    private static final String FREE_TITLE = "Cartas de um Jardineiro";

    /** Waits for the alert with the message to show and returns it. */
    static AlertDialog awaitDialog(final String message) throws Exception {
        AppTestSupport.idleUntil(() -> {
            final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
        }, 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a button of the alert with the message and lets the click reach its listener. */
    static void click(final String message, final int button) throws Exception {
        awaitDialog(message).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app with a user signed up by phone, as the sign-up leaves it. */
    static Application startSignedUp(final String phone) throws Exception {
        AppTestSupport.startApp();
        final DrarorenManager draroren = DrarorenManager.getInstance();
        draroren.confirmSignupByPhoneNumber(phone,
                (String) draroren.signupByPhoneNumber(phone, Account.Type.LIBRARY).getContent(), Account.Type.LIBRARY);
        return RuntimeEnvironment.getApplication();
    }

    /** Settings: the switch shows the stored state, and a click stores the other one. */
    static void flipSwitch(final int checkBoxId, final boolean shown) {
        final CheckBox box = (CheckBox) Robolectric.buildActivity(MyConfigurationActivity.class).setup().get()
                .findViewById(checkBoxId);
        assertEquals(shown, box.isChecked());
        box.performClick();
    }

    @Test
    public void sharesBookAfterLoginThenWithStoredTokenAsTheSwitchAllows() throws Exception {
        final Application app = startSignedUp("21987659901");
        final String confirm = app.getString(R.string.allow_publication_facebook, FREE_TITLE);
        final String published = app.getString(R.string.finish_publication);

        // On My Books the user takes a free book; once it is downloaded, My Books
        // prompts to share it.
        final ActivityController<MyBooksActivity> myBooks = Robolectric.buildActivity(MyBooksActivity.class).setup()
                .windowFocusChanged(true);
        AppTestSupport.idleFor(1000);
        AppTestSupport.call(id -> Controller.getInstance().registerTrialUser(id));
        AppTestSupport.call(id -> Controller.getInstance().rentFreeBook(id, 102));
        final Intent share = AppTestSupport.nextStarted(myBooks.get(), 20000);
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(FacebookActivity.class, share).setup().get();
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        click(published, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, Facebook.getPosts().size());
        final Facebook.Post post = Facebook.getPosts().get(0);
        assertEquals("me/feed", post.getGraphPath());
        assertEquals(FREE_TITLE, post.getParams().getString("name"));
        assertNotNull(app.getSharedPreferences("social_media_preferences", Context.MODE_PRIVATE)
                .getString("facebook_access_token", null));

        // Switch off: the next share asks first, and declining posts nothing.
        flipSwitch(R.id.ckb_allow_facebook_publish, true);
        activity = Robolectric.buildActivity(FacebookActivity.class, share).setup().get();
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, Facebook.getPosts().size());

        // Switch on: the stored token posts at once.
        flipSwitch(R.id.ckb_allow_facebook_publish, false);
        Robolectric.buildActivity(FacebookActivity.class, share).setup();
        awaitDialog(published);
        assertEquals(2, Facebook.getPosts().size());

        // A book the store doesn't know: nothing to publish, the error dialog.
        Robolectric.buildActivity(FacebookActivity.class, new Intent(app, FacebookActivity.class).putExtra("bookId", 999))
                .setup();
        awaitDialog(app.getString(R.string.could_not_publish));
        assertEquals(2, Facebook.getPosts().size());
    }
}
