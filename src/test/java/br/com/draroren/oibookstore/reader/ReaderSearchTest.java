/*
 * Drives the reader's text search on the opened book. Each button press goes through
 * ReaderJourney.click, which waits until the reader has no pending request. search types into the
 * field and presses search, and the assertions then read the current page, the JavaScript last
 * loaded into the page view, the enabled state of the result buttons, and the newest toast or
 * dialog.
 */
package br.com.draroren.oibookstore.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.draroren.oibookstore.R;

/** Text search: under 3 letters refused, hits shown page by page with next/previous, exit, no match. */
public class ReaderSearchTest extends ReaderJourney {

    @Test
    public void findsStepsThroughAndReportsNoMatch() throws Exception {
        click(R.id.btn_search_text);
        search("po");
        // "po" has two letters, under the three-letter minimum, so only a toast answers.
        assertEquals(screen.getString(R.string.book_search_criteria_error), ShadowToast.getTextOfLatestToast());

        search("roseira"); // on the last page of the first letter and both pages of the second
        // The first hit is on page 1, the last page of the first letter.
        assertEquals(1, book.getCurrentPage());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:highlightAndScroll('roseira'"));
        click(R.id.btn_next_result);
        click(R.id.btn_next_result);
        // Two steps forward go from page 1 through 2 to 3, the third and last hit, where next is
        // disabled.
        assertEquals(3, book.getCurrentPage());
        assertFalse(screen.findViewById(R.id.btn_next_result).isEnabled());
        click(R.id.btn_previous_result);
        assertEquals(2, book.getCurrentPage());
        click(R.id.btn_exit_result);
        assertFalse(screen.findViewById(R.id.search_navigation_buttons).isShown());

        // The exit closed the search, so it is opened again before the next term.
        click(R.id.btn_search_text);
        search("girassol");
        assertEquals(screen.getString(R.string.no_match_book_searching, "girassol"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void search(String text) throws Exception {
        ((EditText) screen.findViewById(R.id.search_text_field)).setText(text);
        click(R.id.btn_search_book);
    }
}
