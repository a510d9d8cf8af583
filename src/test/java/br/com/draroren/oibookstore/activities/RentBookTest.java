package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.book.LocalBookManager;
import standin.StoreServer;

/**
 * A subscriber logged in rents a paid book from its details: the subscription check passes,
 * the confirmation, loan_book, the rent counted, the book saved to My Books under the user and
 * its download done,
 * My Books opening; then the details hide the rent button for that book.
 */
@RunWith(RobolectricTestRunner.class)
public class RentBookTest {

    private static final String TOKEN = "tok-leitor-5b1e9c";

    @Test
    public void rentsAPaidBook() throws Exception {
        AppTestSupport.startApp();
        StoreSteps.login("leitor@example.com", "leitura123");
        final BookDescriptionActivity details = StoreSteps.details(101, "O Farol da Ilha Rasa");
        details.findViewById(R.id.btn_rent).performClick();
        final AlertDialog confirm = StoreSteps.alert();
        assertEquals(details.getString(R.string.rent_confirmation_str, "O Farol da Ilha Rasa"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreSteps.open(MyBooksActivity.class, details);

        assertEquals(Arrays.asList(101), StoreServer.loans(TOKEN));
        assertEquals(1, Account.getInstance().getInfo(Account.Type.LIBRARY).getRentsInWeek());
        final LocalBook book = LocalBookManager.getInstance().getBookFromCollection(101);
        assertEquals(TOKEN, book.getOwner());
        AppTestSupport.idleUntil(() -> book.getAvailability() == 32, 20000);
        assertTrue(new File(book.getEbookPath()).isFile());
        assertEquals(View.GONE, StoreSteps.details(101, "O Farol da Ilha Rasa").findViewById(R.id.btn_rent)
                .getVisibility());
    }
}
