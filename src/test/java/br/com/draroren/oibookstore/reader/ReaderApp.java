package br.com.draroren.oibookstore.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.concurrent.Callable;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.BookDescriptionActivity;
import br.com.draroren.oibookstore.activities.MyBooksActivity;
import br.com.draroren.oibookstore.activities.ReaderBookPageActivity;
import br.com.draroren.oibookstore.models.book.LocalBook;

/**
 * What the reader tests share: a free book taken from the store stand-in as a visitor does (J13)
 * and opened from My Books, and the main looper run (its clock moving) while the app and the
 * renderer stand-in answer each other.
 */
final class ReaderApp {

    /** The store stand-in's free book: two letters, in-book and http links. */
    static final int FREE_BOOK = 102;

    private ReaderApp() {
    }

    /** Starts the app, takes the free book from its details screen and returns My Books. */
    static Activity rentFreeBook() throws Exception {
        AppTestSupport.startApp();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        final Intent details = new Intent(RuntimeEnvironment.getApplication(), BookDescriptionActivity.class)
                .putExtra("bookId", FREE_BOOK).putExtra("bookName", "Cartas de um Jardineiro");
        final Activity screen = Robolectric.buildActivity(BookDescriptionActivity.class, details).setup().get();
        run(() -> screen.findViewById(R.id.btn_rent).isShown());
        screen.findViewById(R.id.btn_rent).performClick();
        return Robolectric.buildActivity(MyBooksActivity.class, AppTestSupport.nextStarted(screen, 20000)).setup().get();
    }

    /** Taps the delivered book on the shelf and opens the screen My Books starts, showing its first page. */
    static ActivityController<ReaderBookPageActivity> openFromShelf(Activity shelf) throws Exception {
        final AdapterView<?> grid = shelf.findViewById(R.id.grid_bookshelf_my_books);
        final AdapterView<?> books = grid.isShown() ? grid : (AdapterView<?>) shelf.findViewById(R.id.list_my_books);
        run(() -> books.getCount() > 0 && ((LocalBook) books.getItemAtPosition(0)).getAvailability() == 32);
        shadowOf(books).performItemClick(0);
        final ActivityController<ReaderBookPageActivity> reader =
                Robolectric.buildActivity(ReaderBookPageActivity.class, AppTestSupport.nextStarted(shelf, 20000)).setup();
        run(() -> reader.get().findViewById(R.id.btn_search_text).isEnabled());
        return reader;
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    static void run(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Lets the app's work settle for a while. */
    static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 1500;
        run(() -> System.currentTimeMillis() > end);
    }

    /** A finger put down at one point and lifted at another. */
    static void touch(View view, float x0, float y0, float x1, float y1) {
        final long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
