package br.com.draroren.oibookstore.shelf;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.util.Arrays;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.crypto.CryptoManager;
import br.com.draroren.oibookstore.models.book.Book;
import br.com.draroren.oibookstore.models.book.BookFacade;
import br.com.draroren.oibookstore.models.book.LocalBookManager;
import br.com.draroren.oibookstore.parser.json.BookParser;
import br.com.draroren.oibookstore.providers.BooksProvider;
import br.com.draroren.oibookstore.transaction.Operation;
import br.com.draroren.oibookstore.transaction.Return;
import com.draroren.corelibrary.util.DeviceUtil;
import standin.StoreServer;

/**
 * What the last run left in the database (a rent operation whose download never ran, returns
 * never sent) is replayed by TransactionTracker when the app starts again: the operation first,
 * then the returns in their stored order; a return the store refuses goes to the tail of the queue,
 * lets the others pass, and its row is dropped at its tenth failure, which ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingTransactionsTest {

    private static final String ESGOTADO = "tok-esgotado-c4f810";

    @Test
    public void pendingOperationsAndReturnsAreReplayedInOrderAfterARestart() throws Exception {
        // Left by the last run: its key pair (in files/), 105 rented and saved with its operation,
        // and returns of esgotado's books, 104 (not held) already refused 8 times.
        final Application app = RuntimeEnvironment.getApplication();
        CryptoManager.getInstance().init(app);
        final String device = DeviceUtil.getDeviveID(app);
        Shelf.store("EBOOK_USER", "register_public_key&token=" + Shelf.ANONYMOUS + "&device_id=" + device
                + "&key=" + URLEncoder.encode(CryptoManager.getInstance().getPublicKey(), "UTF-8"));
        final JSONObject loan = new JSONObject(Shelf.store("EBOOK_USER",
                "loan_book&id=105&token=" + Shelf.ANONYMOUS + "&device_id=" + device));
        final Book book = BookParser.getLibraryBookFromJSON(Shelf.store("EBOOK_STORE", "book_details&id=105"));
        book.setAcquisitionType(1);
        LocalBookManager.getInstance().saveBook(app, book, Shelf.ANONYMOUS, loan.getString("password"));
        new Operation(105, book.getFormat(), Operation.LIBRARY_NEW_TRANSACTION, Shelf.ANONYMOUS,
                BookFacade.TYPE.RENT, loan.getString("link"), 0).saveOperation(app);
        new Return(104, ESGOTADO, 0, 8).saveReturn(app);
        new Return(103, ESGOTADO, 0, 0).saveReturn(app);
        new Return(101, ESGOTADO, 0, 0).saveReturn(app);

        AppTestSupport.startApp();
        Shelf.awaitAvailable(105);
        AppTestSupport.idleUntil(() -> StoreServer.returns(ESGOTADO).size() == 2, 10000);
        assertEquals(Arrays.asList(103, 101), StoreServer.returns(ESGOTADO));
        AppTestSupport.idleUntil(() -> Shelf.rows(BooksProvider.CONTENT_URI_LIBRARY_RETURN) == 1, 5000);
        AppTestSupport.idleUntil(() -> Shelf.rows(BooksProvider.CONTENT_URI_LIBRARY_RETURN) == 0, 10000);
        assertEquals(0, Shelf.rows(BooksProvider.CONTENT_URI_LIBRARY_OPERATION));
        assertEquals(Arrays.asList(103, 101), StoreServer.returns(ESGOTADO));
        // With its row dropped the return is over: the store is asked no more.
        final long asked = returnsAsked();
        AppTestSupport.idleFor(2500);
        assertEquals(asked, returnsAsked());
    }

    private static long returnsAsked() {
        return ShadowLog.getLogsForTag("DrarorenManager").stream()
                .filter(log -> log.msg.contains("returnRentedBook")).count();
    }
}
