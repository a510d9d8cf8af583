package br.com.draroren.oibookstore.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.activities.MyBooksActivity;
import br.com.draroren.oibookstore.models.book.LocalBookManager;
import br.com.draroren.oibookstore.providers.BooksProvider;

/**
 * A download with the network watcher: a taken book's download is queued (Operation, TransactionTracker,
 * DownloadManager), waits while the device is offline, runs when NetworkManager tells the app the
 * network is back, and lands on the shelf; a file the store no longer serves is retried and then
 * given up, as is an .acsm imported first, which nothing here fulfils, without stopping the
 * downloads queued after it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadBookTest {

    @Test
    public void downloadWaitsForTheNetworkLandsOnTheShelfOrIsGivenUp() throws Exception {
        AppTestSupport.startApp();
        final NotificationManager notifications = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);

        // The first import of this install is an .acsm, imported as the import screen does it.
        final File acsm = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "import/Cortico.acsm");
        Files.write(acsm.toPath(), ("<fulfillmentToken xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>"
                + "O Cortiço</dc:title><dc:format>application/epub+zip</dc:format></fulfillmentToken>").getBytes("UTF-8"));
        Shelf.call(id -> Controller.getInstance().importFiles(id, Collections.singletonList(0)));
        assertEquals("O Cortiço", LocalBookManager.getInstance().getMyBookCollection(false).get(0).getTitle());
        AppTestSupport.idleUntil(() -> LocalBookManager.getInstance().getMyBookCollection(false).isEmpty(), 20000);
        assertEquals("Erro no download", ticker(notifications));

        // The connection drops right after the loan (the stand-in on localhost still answered it).
        AppTestSupport.setOnline(false);
        Shelf.takeFreeBook(102);
        AppTestSupport.idleFor(1500);
        assertEquals(16, Shelf.book(102).getAvailability());
        assertFalse(Shelf.file(102).exists());

        AppTestSupport.setOnline(true);
        Shelf.awaitAvailable(102);
        assertEquals(Shelf.file(102).getPath(), Shelf.book(102).getEbookPath());
        assertEquals("PK", new String(Files.readAllBytes(Shelf.file(102).toPath()), "ISO-8859-1").substring(0, 2));
        AppTestSupport.idleUntil(() -> "Livro baixado com sucesso!".equals(ticker(notifications)), 5000);
        final Notification done = shadowOf(notifications).getNotification(1);
        assertEquals(MyBooksActivity.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(0, Shelf.rows(BooksProvider.CONTENT_URI_LIBRARY_OPERATION));
        assertEquals(0, Shelf.rows(BooksProvider.CONTENT_URI_DOWNLOAD));

        // While offline, the loan of 105 ends on the store's web site: its file is gone.
        AppTestSupport.setOnline(false);
        Shelf.takeFreeBook(105);
        Shelf.store("EBOOK_USER", "return_book&id=105&token=" + Shelf.ANONYMOUS);
        AppTestSupport.setOnline(true);
        AppTestSupport.idleUntil(() -> Shelf.book(105) == null, 20000);
        assertEquals(10, ShadowLog.getLogsForTag("DownloadManager").stream()
                .filter(log -> log.msg.contains("Lets try again to download book: [105]")).count());
        assertEquals("Erro no download", ticker(notifications));
        assertEquals(0, Shelf.rows(BooksProvider.CONTENT_URI_DOWNLOAD));
    }

    /** NotificationBar posts every step under one id, each replacing the one before. */
    private static String ticker(final NotificationManager notifications) {
        final Notification shown = shadowOf(notifications).getNotification(1);
        return shown == null ? null : String.valueOf(shown.tickerText);
    }
}
