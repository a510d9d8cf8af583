package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.R;

/**
 * At start the splash checks the SD card; missing or read-only, it asks whether to try
 * again. No closes the app; Yes checks again and, once the card is mounted, moves on. A start after
 * No works as a first start.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardCheckTest {

    @Test
    public void missingOrReadOnlyCardAsksToRetryOrExit() throws Exception {
        AppTestSupport.prepareHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        final Activity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = awaitDialog(R.string.init_error_no_memory_card);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idleFor(100);
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());

        // Started again in the same process with a read-only card: Yes retries a second later,
        // and the question names the fault found then (the card is gone); mounted, it moves on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        dialog = awaitDialog(R.string.init_error_memory_card_ro);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog = awaitDialog(R.string.init_error_no_memory_card);
        assertFalse(String.valueOf(shadowOf(dialog).getMessage()).contains(splash.getString(R.string.init_error_memory_card_ro)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final Intent next = AppTestSupport.nextStarted(splash, 5000);
        assertEquals(RecommendedBooksActivity.class.getName(), next.getComponent().getClassName());
        // As after a first start, the device key can be registered (sign-up, free books).
        assertTrue(((Result) AppTestSupport.call(id -> Controller.getInstance().registerTrialUser(id))).isSuccess());
    }

    /** Waits for the splash's error dialog and checks it names the given fault. */
    private static AlertDialog awaitDialog(final int faultRes) throws Exception {
        final String fault = RuntimeEnvironment.getApplication().getString(faultRes);
        AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()),
                String.valueOf(shadowOf(dialog).getMessage()).contains(fault));
        return dialog;
    }
}
