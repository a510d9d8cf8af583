/*
 * Runs the store home and the My Books screens under Robolectric and checks the grid's item order
 * after each sort button. The test goes from the home tab button to the grid, fills the shelf
 * through the Shelf helpers' login and rent calls, and then reads item ids from the adapter with
 * ids() to compare them with the expected orders. Robolectric does not launch started activities
 * by itself, so each intent a click starts is taken and built by hand. The steps must therefore
 * run in this order.
 */
package br.com.draroren.oibookstore.shelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.MyBooksActivity;
import br.com.draroren.oibookstore.activities.RecommendedBooksActivity;
import br.com.draroren.oibookstore.models.book.LocalBook;

/**
 * My Books, opened from the store home's tab bar, shows the empty-shelf message, then the
 * user's books in a grid sorted by title, author or recent, and as a list keeping the sort.
 */
@RunWith(RobolectricTestRunner.class)
public class MyBooksShelfTest {

    @Test
    public void shelfShowsTheBooksInGridOrListSorted() throws Exception {
        final RecommendedBooksActivity store = Robolectric.buildActivity(RecommendedBooksActivity.class,
                AppTestSupport.startApp()).setup().get();
        store.findViewById(R.id.btn_my_books).performClick();
        // The grid screen is built from the intent the tab button's click started, so it opens as
        // it would from the home screen.
        final MyBooksActivity grid = Robolectric.buildActivity(MyBooksActivity.class,
                AppTestSupport.nextStarted(store, 10000)).setup().get();
        final AdapterView<?> gridView = (AdapterView<?>) grid.findViewById(R.id.grid_bookshelf_my_books);
        // The empty count is read only after idling, so the shelf has had time to load; nobody is
        // logged in yet, so it holds no books.
        AppTestSupport.idleFor(500);
        assertEquals(0, gridView.getCount());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.empty_shelf_message).getVisibility());

        // Rented in this order: Guia do Céu (Marta), O Farol (Helena), Cartas (Joaquim).
        Shelf.logIn("leitor@example.com", "leitura123");
        // The rent order 106, 101, 102 is what the recent sort must give back below.
        Shelf.rent(106);
        Shelf.rent(101);
        Shelf.rent(102);
        Shelf.awaitAvailable(106, 101, 102);
        // The grid fills asynchronously after the downloads, so the count is polled rather than
        // read once.
        AppTestSupport.idleUntil(() -> gridView.getCount() == 3, 5000);
        assertEquals(View.GONE, grid.findViewById(R.id.empty_shelf_message).getVisibility());

        grid.findViewById(R.id.rbtn_title).performClick();
        // By title: Cartas (102) < Guia do Céu (106) < O Farol (101).
        assertEquals(Arrays.asList(102, 106, 101), ids(gridView));
        grid.findViewById(R.id.rbtn_author).performClick();
        // By author: Helena (101) < Joaquim (102) < Marta (106).
        assertEquals(Arrays.asList(101, 102, 106), ids(gridView));
        grid.findViewById(R.id.rbtn_recent).performClick();
        assertEquals(Arrays.asList(106, 101, 102), ids(gridView));

        // Title is chosen again before switching views, so the list can be checked for keeping the
        // title order 102, 106, 101.
        grid.findViewById(R.id.rbtn_title).performClick();
        grid.findViewById(R.id.chbx_grid_list_selection).performClick();
        // The list view is a new MyBooksActivity started by the checkbox, taken from the shadow's
        // queue of started intents.
        final Intent asList = shadowOf(grid).getNextStartedActivity();
        final ActivityController<MyBooksActivity> list = Robolectric.buildActivity(MyBooksActivity.class, asList).setup();
        final AdapterView<?> listView = (AdapterView<?>) list.get().findViewById(R.id.list_my_books);
        AppTestSupport.idleUntil(() -> listView.getCount() == 3, 5000);
        assertEquals(Arrays.asList(102, 106, 101), ids(listView));

        // Turning the device keeps the books on the shelf.
        final AdapterView<?> turned = (AdapterView<?>) list.recreate().get().findViewById(R.id.list_my_books);
        // The list is looked up again in the recreated activity, because the earlier reference
        // belongs to the destroyed one.
        AppTestSupport.idleUntil(() -> turned.getCount() == 3, 5000);
    }

    /**
     * Reads items in adapter position order; each item must be a LocalBook or the cast throws.
     */
    private static List<Integer> ids(final AdapterView<?> shelf) {
        final List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < shelf.getCount(); i++) {
            ids.add(((LocalBook) shelf.getItemAtPosition(i)).getId());
        }
        return ids;
    }
}
