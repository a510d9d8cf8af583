package br.com.draroren.oibookstore.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.BookDescriptionActivity;
import br.com.draroren.oibookstore.activities.MyBooksActivity;
import br.com.draroren.oibookstore.activities.ReaderBookPageActivity;
import br.com.draroren.oibookstore.models.book.BookContext;
import br.com.draroren.oibookstore.models.book.LocalBook;

/**
 * The reader jobs' way in: the store stand-in's free book (two letters, with book and web links)
 * taken as a visitor takes it and opened from My Books, with the renderer stand-in; the main
 * looper run, its clock moving, while the app and the renderer answer each other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Renderer.class)
public abstract class ReaderJourney {

    /** What a test does on a screen the reader opened. */
    interface Steps<T> {
        void on(T screen) throws Exception;
    }

    protected final BookContext book = BookContext.getInstance();
    protected ActivityController<MyBooksActivity> shelf;
    protected ActivityController<ReaderBookPageActivity> reader;
    protected ReaderBookPageActivity screen;
    protected WebView page;

    /** Starts the app, takes the free book on its details screen and opens it from My Books. */
    @Before
    public void openDeliveredBook() throws Exception {
        AppTestSupport.startApp();
        final Activity details = Robolectric.buildActivity(BookDescriptionActivity.class, new Intent()
                .putExtra("bookId", 102).putExtra("bookName", "Cartas de um Jardineiro")).setup().get();
        run(() -> details.findViewById(R.id.btn_rent).isShown());
        details.findViewById(R.id.btn_rent).performClick();
        shelf = Robolectric.buildActivity(MyBooksActivity.class, AppTestSupport.nextStarted(details, 20000)).setup();
        open();
    }

    /** Taps the book on the shelf and opens the reader My Books starts, at its first page shown. */
    protected void open() throws Exception {
        final AdapterView<?> grid = (AdapterView<?>) shelf.get().findViewById(R.id.grid_bookshelf_my_books);
        final AdapterView<?> books = grid.isShown() ? grid : (AdapterView<?>) shelf.get().findViewById(R.id.list_my_books);
        run(() -> books.getCount() > 0 && ((LocalBook) books.getItemAtPosition(0)).getAvailability() == 32);
        shadowOf(books).performItemClick(0);
        final Intent open = AppTestSupport.nextStarted(shelf.get(), 20000);
        shelf.pause();
        reader = Robolectric.buildActivity(ReaderBookPageActivity.class, open).setup();
        screen = reader.get();
        page = (WebView) screen.findViewById(R.id.book_page_layout);
        paged();
    }

    /** Opens the screen the reader started, runs the steps until it closes, and hands its answer back. */
    protected <T extends Activity> void child(Class<T> type, Steps<T> steps) throws Exception {
        final Intent[] started = new Intent[1];
        run(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(type.getName()));
        reader.pause();
        final ActivityController<T> child = Robolectric.buildActivity(type, started[0]).setup();
        steps.on(child.get());
        run(() -> child.get().isFinishing());
        child.pause();
        shadowOf(screen).receiveResult(started[0], shadowOf(child.get()).getResultCode(),
                shadowOf(child.get()).getResultIntent());
        reader.resume();
        settle();
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    protected static void run(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs until the book is paged (search offered again) and the page asked for shown. */
    protected void paged() throws Exception {
        run(() -> screen.findViewById(R.id.btn_search_text).isEnabled());
        settle();
    }

    /** Runs until the reader has no request left waiting for its answer. */
    protected void settle() throws Exception {
        final int[] passes = new int[1];
        run(() -> ++passes[0] > 5 && (Integer) ReflectionHelpers.getField(
                ReflectionHelpers.getField(screen, "mResultHandler"), "owner") == -1);
    }

    protected void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    protected void key(int code) throws Exception {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        settle();
    }

    /** A finger put down at one point and lifted at another. */
    protected void touch(View view, float x0, float y0, float x1, float y1) throws Exception {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x1, y1, 0));
        settle();
    }

    /** A tap on the page: right of the middle turns forward, left back; the middle shows the controls. */
    protected void tap(float x) throws Exception {
        touch(page, x, 200, x, 200);
    }
}
