package br.com.draroren.oibookstore.reader;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

/**
 * A link into the book jumps to its anchor (the page counter following it) and back returns;
 * a web link leaves by a VIEW intent.
 */
public class ReaderLinkTest extends ReaderJourney {

    @Test
    public void followsBookLinksAndSendsWebLinksOut() throws Exception {
        tap(300);
        tapLink("próxima carta"); // carta2.xhtml#poda, loaded apart from the reader's requests
        run(() -> book.getCurrentPage() == 2 && page.isShown());
        key(KEYCODE_BACK);
        assertEquals("back returns to the page of the link", 1, book.getCurrentPage());

        key(KEYCODE_VOLUME_UP);
        key(KEYCODE_VOLUME_UP);
        shadowOf(screen).clearNextStartedActivities();
        tapLink("um guia de jardinagem");
        final Intent out = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://www.example.org/jardinagem", out.getDataString());
        assertEquals(3, book.getCurrentPage());

        // An anchor on its chapter's second page: the page told and saved is the anchor's.
        tapLink("primeira carta"); // carta1.xhtml#proxima
        run(() -> page.isShown() && book.getCurrentPage() == 1);
        assertEquals(0.5, book.getChapterAndPage(), 0.001);
    }

    /** Puts a finger on the link where the renderer shows it. */
    private void tapLink(String link) throws Exception {
        final float[] at = ((Renderer) Shadow.extract(page)).pointOf(link);
        touch(page, at[0], at[1], at[0], at[1]);
    }
}
