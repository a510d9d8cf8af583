package br.com.draroren.oibookstore.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.MyBooksActivity;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.providers.BooksProvider;
import standin.StoreServer;

/**
 * A long press on a shelf book opens its context menu; "Devolver" asks for confirmation;
 * cancelling keeps the book, confirming removes it and its file and sends return_book.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnBookTest {

    @Test
    public void returnFromTheContextMenuRemovesTheBookAndTellsTheStore() throws Exception {
        AppTestSupport.startApp();
        Shelf.takeFreeBook(102);
        // Each takeFreeBook call registers the trial user again before its loan.
        Shelf.takeFreeBook(105);
        Shelf.awaitAvailable(102, 105);
        final MyBooksActivity shelf = Robolectric.buildActivity(MyBooksActivity.class).setup().get();
        final AdapterView<?> grid = (AdapterView<?>) shelf.findViewById(R.id.grid_bookshelf_my_books);
        AppTestSupport.idleUntil(() -> grid.getCount() == 2, 5000);
        // The first book is kept before any return, so its id and title are still known after it
        // leaves the grid.
        final LocalBook first = (LocalBook) grid.getItemAtPosition(0);

        AlertDialog confirm = chooseReturn(grid);
        assertEquals("Devolver livro", shadowOf(confirm).getTitle());
        assertEquals("Deseja devolver o livro " + first.getTitle() + "?", shadowOf(confirm).getMessage());
        // Cancelling must leave both books, which is checked after a short idle so any removal
        // would have shown.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idleFor(500);
        assertEquals(2, grid.getCount());

        // A fresh long press and menu choice give a new confirmation, since the cancelled one is
        // not reused.
        chooseReturn(grid).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The store's record and the grid change happen asynchronously, so both are polled
        // together.
        AppTestSupport.idleUntil(() -> !StoreServer.returns(Shelf.ANONYMOUS).isEmpty() && grid.getCount() == 1, 10000);
        assertEquals(Collections.singletonList(first.getId()), StoreServer.returns(Shelf.ANONYMOUS));
        assertFalse(StoreServer.loans(Shelf.ANONYMOUS).contains(first.getId()));
        assertFalse(Shelf.file(first.getId()).exists());
        // The queued return row is expected to clear once the store has accepted the return.
        AppTestSupport.idleUntil(() -> Shelf.rows(BooksProvider.CONTENT_URI_LIBRARY_RETURN) == 0, 5000);
    }

    /** Long press on the first book, then "Devolver" in its context menu. */
    private static AlertDialog chooseReturn(final AdapterView<?> grid) throws Exception {
        // performLongClick returns true only when a listener handled the press, so a missing
        // context menu fails here.
        assertTrue(grid.getChildAt(0).performLongClick());
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Abrir", "Devolver"), Arrays.asList(
                menu.getListView().getAdapter().getItem(0).toString(), menu.getListView().getAdapter().getItem(1).toString()));
        // Index 1 is "Devolver", as asserted just above.
        shadowOf(menu.getListView()).performItemClick(1);
        AppTestSupport.idleFor(100);
        // After the menu click, the latest alert is the confirmation dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
