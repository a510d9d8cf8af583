/*
 * Checks when My Books shows the rate-the-app prompt on a back press. RattingAppManager's comment
 * time is set six days back and isShowRatting is called ten times, each returning false. The back
 * press then brings the prompt, and the neutral answer is chosen through FacebookShareTest.click.
 * A second back press after that answer is expected to finish the activity.
 */
package br.com.draroren.oibookstore.socialmedia;

import static br.com.draroren.oibookstore.socialmedia.FacebookShareTest.click;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.draroren.corelibrary.manager.RattingAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.activities.MyBooksActivity;
import br.com.draroren.oibookstore.R;

/**
 * The rate-the-app prompt of My Books, and the thresholds and answers it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    /**
     * Milliseconds in a day, 86,400,000.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private static void pressBack(final Activity activity) {
        // onKeyDown is called directly, then the main looper idles 200 ms so any dialog it posts
        // is shown.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void myBooksBackAsksAfterFiveDaysAndElevenChecksAndLaterStartsOver() throws Exception {
        AppTestSupport.startApp();
        final RattingAppManager ratting = RattingAppManager.getInstance();
        // Six days back is past the five-day threshold named by the test.
        ratting.setTimeComment(System.currentTimeMillis() - 6 * DAY);
        // i runs from 1 to 10, giving ten checks, so the back press below makes the eleventh.
        for (int i = 1; i < 11; i++) {
            assertFalse(ratting.isShowRatting());
        }

        Activity myBooks = Robolectric.buildActivity(MyBooksActivity.class).setup().get();
        AppTestSupport.idleFor(1000);
        pressBack(myBooks);
        // The prompt takes the back press, so My Books stays open.
        assertFalse(myBooks.isFinishing());
        click(myBooks.getString(R.string.comment_dialog_text), DialogInterface.BUTTON_NEUTRAL);

        // Later: a new period starts, so the next back leaves My Books.
        pressBack(myBooks);
        // After the neutral answer, this back press is no longer held by the prompt.
        assertTrue(myBooks.isFinishing());
    }
}
