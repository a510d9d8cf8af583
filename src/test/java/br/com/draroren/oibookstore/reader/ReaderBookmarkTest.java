/*
 * Runs one bookmark scenario on the book ReaderJourney has opened. The test turns a page and opens
 * BookmarkListActivity through child, which blocks until that screen finishes and then hands its
 * result to the reader. Inside it, bookmarks are added, edited and removed through dialogs: type
 * fills in and confirms the newest dialog, and choose opens the options of the second row. The
 * list is then reopened to check that the surviving bookmark persisted and that picking it moves
 * the reader.
 */
package br.com.draroren.oibookstore.reader;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.BookmarkListActivity;
import br.com.draroren.oibookstore.models.Bookmark;

/** Bookmarks added with and without a description, listed, edited, deleted and gone to. */
public class ReaderBookmarkTest extends ReaderJourney {

    @Test
    public void addsListsEditsDeletesAndGoesToBookmarks() throws Exception {
        tap(300);
        click(R.id.btn_bookmark);
        child(BookmarkListActivity.class, list -> {
            final ListView rows = (ListView) list.findViewById(R.id.lst_bookmarks);
            // Menu item 2345 is the one that opens the bookmark editor dialog; the dialog is
            // filled in by type.
            shadowOf(list).clickMenuItem(2345);
            type("Sementes");
            // Adding happens through the looper, so the test waits for the row to appear rather
            // than reading the count at once.
            run(() -> rows.getCount() == 1);
            shadowOf(list).clickMenuItem(2345);
            type("");
            run(() -> rows.getCount() == 2);
            // By the chapter + page / pages form that positions use, 0.5 is page 1 of a two-page
            // first chapter, the page reached by the tap above.
            assertEquals(0.5, ((Bookmark) rows.getItemAtPosition(0)).getPage(), 0.001);
            assertEquals("Sementes", ((Bookmark) rows.getItemAtPosition(0)).getDescription());
            // A bookmark confirmed with empty text gets the default description, formatted here
            // with 2.
            assertEquals(list.getString(R.string.str_default_bookmark, 2), ((Bookmark) rows.getItemAtPosition(1)).getDescription());
            choose(rows, 2); // the row's options: 0 open, 1 remove, 2 edit
            type("Sem nome");
            run(() -> "Sem nome".equals(((Bookmark) rows.getItemAtPosition(1)).getDescription()));
            choose(rows, 1);
            // null skips the text field because the removal confirmation dialog has none; only its
            // positive button is pressed.
            type(null);
            run(() -> rows.getCount() == 1);
            // Back finishes the list screen, which is what child waits for before returning.
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        });
        tap(300);
        click(R.id.btn_bookmark);
        child(BookmarkListActivity.class, list -> {
            final ListView rows = (ListView) list.findViewById(R.id.lst_bookmarks);
            // Only the bookmark that was not removed is listed on a fresh open.
            run(() -> rows.getCount() == 1);
            shadowOf(rows).performItemClick(0);
        });
        assertEquals("back at the bookmarked page", 1, book.getCurrentPage());
    }

    /** Types in the dialog shown (if it has a text field) and confirms. */
    private static void type(String text) throws Exception {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the editor dialog has the edtx_bookmark_editor field.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.edtx_bookmark_editor)).setText(text);
        }
        dialog.getButton(BUTTON_POSITIVE).performClick();
    }

    /** Long-presses the second row and picks an option. */
    private static void choose(ListView rows, int option) throws Exception {
        // Always row 1, the second bookmark, passed both as position and as id.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
        final AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(option);
        // type reads the newest dialog, so this waits until the option's own dialog has replaced
        // the options dialog; otherwise type would press a button on the options dialog.
        run(() -> ShadowAlertDialog.getLatestAlertDialog() != options);
    }
}
