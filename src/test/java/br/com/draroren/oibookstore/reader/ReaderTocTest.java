/*
 * Opens TableOfContentsActivity from the reader's contents button through child, which waits for
 * that screen to finish and passes its result back. The test checks the two NCX labels listed and
 * taps the second, after which the reader's current page must be 2.
 */
package br.com.draroren.oibookstore.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.TableOfContentsActivity;

/** The contents button lists the book's NCX entries; a tap opens that chapter. */
public class ReaderTocTest extends ReaderJourney {

    @Test
    public void listsTheChaptersAndOpensTheTappedOne() throws Exception {
        click(R.id.btn_toc);
        child(TableOfContentsActivity.class, toc -> {
            final ListView list = (ListView) toc.findViewById(R.id.list_tablecontents);
            assertEquals(2, list.getCount());
            assertEquals("Primeira carta: as sementes", list.getItemAtPosition(0));
            assertEquals("Segunda carta: a poda", list.getItemAtPosition(1));
            shadowOf(list).performItemClick(1);
        });
        assertEquals("first page of the second letter", 2, book.getCurrentPage());
    }
}
