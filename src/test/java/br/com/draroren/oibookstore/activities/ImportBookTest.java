package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.book.LocalBookManager;

/**
 * J26: book files placed in the import folder are listed by ImportBookActivity (started by the
 * host, as the manifest lets it), picked, confirmed, moved and shown on the My Books shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportBookTest {

    @Test
    public void importsPickedFilesOntoTheShelf() throws Exception {
        final Intent home = AppTestSupport.startApp();
        final Application app = RuntimeEnvironment.getApplication();
        // The folder ExternalBookManager.init computed while the app started.
        final File importDir = new File(app.getExternalFilesDir(null), "import");
        final File available = new File(app.getExternalFilesDir(null), "books/available");
        write(new File(importDir, "Dom Casmurro.epub"));
        write(new File(importDir, "Iracema.pdf"));
        write(new File(importDir, "notes.txt"));

        ImportBookActivity screen = openImport(app);
        final ListView list = (ListView) screen.findViewById(R.id.list_of_files);
        assertArrayEquals(new String[] { "Dom Casmurro.epub", "Iracema.pdf" }, rows(list));

        // Nothing picked: the message, no dialog.
        screen.findViewById(R.id.btn_import).performClick();
        assertEquals(app.getString(R.string.no_selection_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        confirmImport(screen, "Dom Casmurro.epub", "Iracema.pdf");
        AppTestSupport.idleUntil(() -> LocalBookManager.getInstance().getMyBookCollection(false).size() == 2, 10000);
        assertTrue(new File(available, "Dom Casmurro.epub").exists() && new File(available, "Iracema.pdf").exists());
        assertArrayEquals(new String[] { "notes.txt" }, importDir.list());

        // The user opens My Books from the store home's tab bar.
        final RecommendedBooksActivity store = Robolectric.buildActivity(RecommendedBooksActivity.class, home)
                .setup().get();
        store.findViewById(R.id.btn_my_books).performClick();
        final MyBooksActivity shelf = Robolectric.buildActivity(MyBooksActivity.class,
                AppTestSupport.nextStarted(store, 10000)).setup().get();
        AppTestSupport.idleUntil(() -> shelf.mAdapter.getCount() == 2, 10000);
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            titles.add(((LocalBook) shelf.mAdapter.getItem(i)).getTitle());
        }
        Collections.sort(titles);
        assertEquals(Arrays.asList("Dom Casmurro", "Iracema"), titles);

        // A name already on the shelf is left in the import folder and no book is added.
        write(new File(importDir, "Iracema.pdf"));
        screen = openImport(app);
        shadowOf((ListView) screen.findViewById(R.id.list_of_files)).performItemClick(0);
        confirmImport(screen, "Iracema.pdf");
        AppTestSupport.idleFor(1000);
        assertTrue(new File(importDir, "Iracema.pdf").exists());
        assertEquals(2, LocalBookManager.getInstance().getMyBookCollection(false).size());
    }

    /** Starts the screen as the host does (the manifest exports it) and waits for its list. */
    private static ImportBookActivity openImport(final Application app) throws Exception {
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, ImportBookActivity.class), 0).exported);
        final ImportBookActivity screen = Robolectric.buildActivity(ImportBookActivity.class,
                new Intent(app, ImportBookActivity.class)).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.list_of_files);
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

    /** Presses Import, checks the dialog names the picked files and confirms. */
    private static void confirmImport(final ImportBookActivity screen, final String... names) throws Exception {
        screen.findViewById(R.id.btn_import).performClick();
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        final String asked = String.valueOf(shadowOf(confirm).getMessage());
        for (String name : names) {
            assertTrue(asked, asked.contains(name));
        }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(screen::isFinishing, 5000);
    }

    private static void write(final File file) throws Exception {
        file.getParentFile().mkdirs();
        final FileOutputStream out = new FileOutputStream(file);
        out.write("tiny".getBytes("UTF-8"));
        out.close();
    }
}
