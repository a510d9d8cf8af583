package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.book.LocalBookManager;
import br.com.draroren.oibookstore.reader.Renderer;

/**
 * Book files placed in the import folder are listed by ImportBookActivity (opened from My
 * Books' action bar), picked, confirmed, moved and shown on the shelf when the user is back on My
 * Books; the imported PDF ends in the app's message and the imported EPUB (no key) then opens in
 * the reader with its own text, and a login's sync leaves the imported books and
 * their files alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Renderer.class)
public class ImportBookTest {

    @Test
    public void importsPickedFilesOntoTheShelf() throws Exception {
        final Intent home = AppTestSupport.startApp();
        final Application app = RuntimeEnvironment.getApplication();
        // The folder ExternalBookManager.init computed while the app started.
        final File importDir = new File(app.getExternalFilesDir(null), "import");
        final File available = new File(app.getExternalFilesDir(null), "books/available");
        writeEpub(new File(importDir, "Dom Casmurro.epub"));
        write(new File(importDir, "Iracema.pdf"));
        write(new File(importDir, "notes.txt"));

        // The user opens My Books from the store home's tab bar, then its import item.
        final RecommendedBooksActivity store = Robolectric.buildActivity(RecommendedBooksActivity.class, home)
                .setup().get();
        store.findViewById(R.id.btn_my_books).performClick();
        final ActivityController<MyBooksActivity> shelf = Robolectric.buildActivity(MyBooksActivity.class,
                AppTestSupport.nextStarted(store, 10000)).setup();
        ActivityController<ImportBookActivity> importer = openImport(shelf);
        ImportBookActivity screen = importer.get();
        final ListView list = (ListView) screen.findViewById(R.id.list_of_files);
        assertArrayEquals(new String[] { "Dom Casmurro.epub", "Iracema.pdf" }, rows(list));

        // Nothing picked: the message, no dialog.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.btn_import).performClick();
        assertEquals(app.getString(R.string.no_selection_error), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        confirmImport(importer, "Dom Casmurro.epub", "Iracema.pdf");
        shelf.restart().resume();
        final AdapterView<?> books = (AdapterView<?>) shelf.get().findViewById(R.id.grid_bookshelf_my_books);
        AppTestSupport.idleUntil(() -> books.getCount() == 2, 10000);
        assertEquals(Arrays.asList("Dom Casmurro", "Iracema"), titles(books));
        assertTrue(new File(available, "Dom Casmurro.epub").exists() && new File(available, "Iracema.pdf").exists());
        assertArrayEquals(new String[] { "notes.txt" }, importDir.list());

        // The PDF, the first book opened since the start, has no reader here: the message, no screen.
        final int pdf = "Iracema".equals(((LocalBook) books.getItemAtPosition(0)).getTitle()) ? 0 : 1;
        shadowOf(books).performItemClick(pdf);
        AppTestSupport.idleUntil(() -> app.getString(R.string.error_opening_book).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNull(shadowOf(shelf.get()).getNextStartedActivity());

        // The imported EPUB (no key, no account) then opens in the reader with its own text.
        final Object opening = ReflectionHelpers.getField(shelf.get(), "mResultHandler");
        AppTestSupport.idleUntil(() -> (Integer) ReflectionHelpers.getField(opening, "owner") == -1, 10000);
        shadowOf(books).performItemClick(1 - pdf);
        final Intent read = AppTestSupport.nextStarted(shelf.get(), 10000);
        assertEquals(ReaderBookPageActivity.class.getName(), read.getComponent().getClassName());
        shelf.pause();
        final ActivityController<ReaderBookPageActivity> reader = Robolectric.buildActivity(
                ReaderBookPageActivity.class, read).setup();
        final Object requests = ReflectionHelpers.getField(reader.get(), "mResultHandler");
        for (int i = 0; i < 600 && !(reader.get().findViewById(R.id.btn_search_text).isEnabled()
                && (Integer) ReflectionHelpers.getField(requests, "owner") == -1); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // paged, as the reader tests run it
            Thread.sleep(5);
        }
        final WebView page = (WebView) reader.get().findViewById(R.id.book_page_layout);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Uma noite destas"));
        reader.pause().stop();
        shadowOf(reader.get()).clearNextStartedActivities(); // the reader's help overlay
        shelf.resume();

        // A name already on the shelf is left in the import folder and no book is added.
        write(new File(importDir, "Iracema.pdf"));
        importer = openImport(shelf);
        shadowOf((ListView) importer.get().findViewById(R.id.list_of_files)).performItemClick(0);
        confirmImport(importer, "Iracema.pdf");
        AppTestSupport.idleFor(1000);
        assertTrue(new File(importDir, "Iracema.pdf").exists());
        assertEquals(2, LocalBookManager.getInstance().getMyBookCollection(false).size());

        // A login syncs the shelf with the store: the imported books and their files stay.
        StoreSteps.login("leitor@example.com", "leitura123");
        assertEquals(2, LocalBookManager.getInstance().getMyBookCollection(false).size());
        assertTrue(new File(available, "Dom Casmurro.epub").exists() && new File(available, "Iracema.pdf").exists());
    }

    /** Picks My Books' import item and opens the screen it starts, once its list is there. */
    private static ActivityController<ImportBookActivity> openImport(final ActivityController<MyBooksActivity> shelf)
            throws Exception {
        // Once My Books has its books, as the window builds the action bar's menu and hands it a tap.
        final Object requests = ReflectionHelpers.getField(shelf.get(), "mResultHandler");
        AppTestSupport.idleUntil(() -> (Integer) ReflectionHelpers.getField(requests, "owner") == -1, 10000);
        final Menu menu = new RoboMenu(shelf.get());
        shelf.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals(shelf.get().getString(R.string.btn_import), menu.getItem(0).getTitle().toString());
        shelf.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
        final Intent intent = AppTestSupport.nextStarted(shelf.get(), 10000);
        shelf.pause().stop();
        final ActivityController<ImportBookActivity> screen = Robolectric.buildActivity(ImportBookActivity.class, intent)
                .setup();
        final ListView list = (ListView) screen.get().findViewById(R.id.list_of_files);
        AppTestSupport.idleUntil(() -> list.getAdapter() != null, 10000);
        return screen;
    }

    private static String[] rows(final ListView list) {
        final String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = String.valueOf(list.getItemAtPosition(i));
        }
        Arrays.sort(rows);
        return rows;
    }

    private static List<String> titles(final AdapterView<?> books) {
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < books.getCount(); i++) {
            titles.add(((LocalBook) books.getItemAtPosition(i)).getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    /** Presses Import, checks the dialog names the picked files, confirms and lets the screen go. */
    private static void confirmImport(final ActivityController<ImportBookActivity> screen, final String... names)
            throws Exception {
        screen.get().findViewById(R.id.btn_import).performClick();
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        final String asked = String.valueOf(shadowOf(confirm).getMessage());
        for (String name : names) {
            assertTrue(asked, asked.contains(name));
        }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(screen.get()::isFinishing, 5000);
        screen.pause().stop().destroy();
    }

    private static void write(final File file) throws Exception {
        file.getParentFile().mkdirs();
        final FileOutputStream out = new FileOutputStream(file);
        out.write("tiny".getBytes("UTF-8"));
        out.close();
    }

    /** A plain EPUB of the user's own: container, OPF, NCX and one chapter, nothing encrypted. */
    private static void writeEpub(final File file) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            entry(zip, "mimetype", "application/epub+zip");
            entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Dom Casmurro"
                    + "</dc:title></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/"
                    + "x-dtbncx+xml\"/><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>");
            entry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
                    + "version=\"2005-1\"><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Do título"
                    + "</text></navLabel><content src=\"c1.xhtml\"/></navPoint></navMap></ncx>");
            entry(zip, "OEBPS/c1.xhtml", "<html><head><title>I</title></head><body><p>Uma noite destas, vindo da "
                    + "cidade para o Engenho Novo, encontrei no trem da Central um rapaz aqui do bairro.</p></body></html>");
        }
    }

    private static void entry(final ZipOutputStream zip, final String name, final String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }
}
