/*
 * Changes the app's USB state only through system broadcasts: a battery change reporting USB
 * charging, then a power disconnect. It checks two entry points, the rent button of
 * BookDescriptionActivity for book 104 and a tap on the shelf grid's one item. Book 102 is taken
 * and downloaded before the cable broadcast, so the shelf has a book to open. The last dialog's
 * message tells which branch ran, so each check reads ShadowAlertDialog or ShadowDialog right
 * after its click.
 */
package br.com.draroren.oibookstore.shelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.BookDescriptionActivity;
import br.com.draroren.oibookstore.activities.MyBooksActivity;

/**
 * The USB watcher: while UsbManager has seen a USB cable charging the device, a shelf book
 * does not open and a book cannot be rented; once the power is disconnected the book opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbWatcherTest {

    @Test
    public void usbConnectionBlocksReadingAndRenting() throws Exception {
        AppTestSupport.startApp();
        final Application app = RuntimeEnvironment.getApplication();
        Shelf.takeFreeBook(102);
        Shelf.awaitAvailable(102);
        // "plugged" and "status" are the keys BatteryManager uses for EXTRA_PLUGGED and
        // EXTRA_STATUS.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        // Idling lets the broadcast reach its receivers before any screen is opened.
        AppTestSupport.idleFor(100);

        final ActivityController<BookDescriptionActivity> details = Robolectric.buildActivity(BookDescriptionActivity.class,
                new Intent(app, BookDescriptionActivity.class).putExtra("bookId", 104).putExtra("bookName", "A Casa das Marés"))
                .setup();
        // Gives the details screen time to load before its rent button is clicked.
        AppTestSupport.idleFor(500);
        details.get().findViewById(R.id.btn_rent).performClick();
        assertEquals(app.getString(R.string.usb_connected_download),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        details.pause().stop().destroy();

        final MyBooksActivity shelf = Robolectric.buildActivity(MyBooksActivity.class).setup().get();
        final AdapterView<?> grid = (AdapterView<?>) shelf.findViewById(R.id.grid_bookshelf_my_books);
        AppTestSupport.idleUntil(() -> grid.getCount() == 1, 5000);
        // Clicks the grid item at position 0 with id 0, as a tap would.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(app.getString(R.string.usb_connected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        AppTestSupport.idleFor(100);
        // The same tap, now without power, opens a progress dialog instead of the USB alert.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The progress dialog appears asynchronously, so it is polled for.
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000);
        assertEquals(app.getString(R.string.opening_book),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }
}
