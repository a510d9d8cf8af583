package br.com.draroren.oibookstore.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.BookDescriptionActivity;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; AppTestSupport.startApp(); org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BookDescriptionActivity.class);
        i.putExtra("bookId", 102); i.putExtra("bookName", "Cartas de um Jardineiro");
        final Activity desc = Robolectric.buildActivity(BookDescriptionActivity.class, i).setup().get();
        AppTestSupport.idleUntil(() -> desc.findViewById(R.id.btn_rent).getVisibility() == View.VISIBLE && desc.findViewById(R.id.btn_rent).isEnabled(), 20000);
        AppTestSupport.idleFor(1000);
        desc.findViewById(R.id.btn_rent).performClick();
        for (int k = 0; k < 20; k++) {
            AppTestSupport.idleFor(500);
            Intent n = shadowOf(desc).peekNextStartedActivity();
            System.out.println("dialog=" + (ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage() : ShadowDialog.getLatestDialog()) + " next=" + n);
            if (n != null) break;
        }
        Intent mb = shadowOf(desc).getNextStartedActivity();
        final Activity shelf = Robolectric.buildActivity(br.com.draroren.oibookstore.activities.MyBooksActivity.class, mb).setup().get();
        final android.widget.AdapterView<?>[] av = new android.widget.AdapterView<?>[1];
        AppTestSupport.idleUntil(() -> {
            av[0] = shelf.findViewById(R.id.grid_bookshelf_my_books).isShown() ? (android.widget.AdapterView<?>) shelf.findViewById(R.id.grid_bookshelf_my_books) : (android.widget.AdapterView<?>) shelf.findViewById(R.id.list_my_books);
            System.out.println("count=" + (av[0].getAdapter() == null ? -1 : av[0].getAdapter().getCount()) + (av[0].getAdapter() != null && av[0].getAdapter().getCount() > 0 ? " avail=" + ((br.com.draroren.oibookstore.models.book.LocalBook) av[0].getItemAtPosition(0)).getAvailability() : ""));
            return av[0].getAdapter() != null && av[0].getAdapter().getCount() > 0 && ((br.com.draroren.oibookstore.models.book.LocalBook) av[0].getItemAtPosition(0)).getAvailability() == 32; }, 30000);
        shadowOf(av[0]).performItemClick(0);
        Intent rd = AppTestSupport.nextStarted(shelf, 20000);
        System.out.println("reader intent " + rd);
        final Activity reader = Robolectric.buildActivity(br.com.draroren.oibookstore.activities.ReaderBookPageActivity.class, rd).setup().get();
        AppTestSupport.idleFor(3000);
        android.webkit.WebView page = reader.findViewById(R.id.book_page_layout);
        System.out.println("layout " + reader.findViewById(R.id.content_layout).getWidth() + " mw=" + page.getMeasuredWidth() + " decor=" + reader.getWindow().getDecorView().getWidth() + " page " + page.getWidth() + "x" + page.getHeight() + " last=" + shadowOf(page).getLastLoadDataWithBaseURL() + " url=" + shadowOf(page).getLastLoadedUrl());

    }
}
