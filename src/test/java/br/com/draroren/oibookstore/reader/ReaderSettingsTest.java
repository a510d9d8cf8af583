/*
 * Changes font size, theme and brightness through the reader's style controls. After each change
 * that re-pages the book, the test waits for paging with paged() before reading anything. It then
 * re-reads BookConfigContext from the application to check that all three values were stored.
 */
package br.com.draroren.oibookstore.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Test;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.book.BookConfigContext;

/** Font size (the book paged again), theme and brightness change and are kept for the next start. */
public class ReaderSettingsTest extends ReaderJourney {

    @Test
    public void changesFontThemeAndBrightnessAndKeepsThem() throws Exception {
        final int font = page.getSettings().getDefaultFontSize();
        click(R.id.btn_config_style);
        click(R.id.btn_increase_font_size);
        paged();
        // One press of the increase button adds 4 to the page view's default font size.
        assertEquals(font + 4, page.getSettings().getDefaultFontSize());
        // At the larger size the book needs 6 pages.
        assertEquals("bigger letters, more pages", 6, book.getTotalOfPages());

        click(R.id.rbtn_theme_sepia);
        paged();
        final String sepia = BookConfigContext.Theme.FONT_BLACK_BKG_SEPIA.getBackgroundColorString(screen);
        // The theme is applied as a background-color in the HTML loaded into the page, so the test
        // looks for the sepia colour string there.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("background-color: #" + sepia));

        final SeekBar brightness = (SeekBar) screen.findViewById(R.id.seekbar_brightness);
        brightness.setProgress(0);
        // setProgress alone is not enough, so the listener's stop-tracking call is made directly,
        // as releasing the bar would.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        // Progress 0 still gives a window brightness of 127/255, about 0.498, while 0 is what gets
        // stored.
        assertEquals(127 / 255f, screen.getWindow().getAttributes().screenBrightness, 0.01f);

        final BookConfigContext kept = BookConfigContext.getInstance();
        // Re-initialising from the application reads the stored values back, as the next start
        // would.
        kept.init(screen.getApplication());
        assertEquals(font + 4, kept.getFontSize());
        assertEquals(BookConfigContext.Theme.FONT_BLACK_BKG_SEPIA, kept.getTheme());
        assertEquals(0, kept.getBrightness());
    }
}
