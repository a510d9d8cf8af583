package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Facade;
import br.com.draroren.oibookstore.models.book.BookFacade;
import com.draroren.corelibrary.util.DateUtil;

/**
 * The account state the app reads from check_subscription (the gate of J3, J5 and renting): each
 * store reply gives its state, and good_thru is read through DateUtil.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionStatesTest {

    @Test
    public void statesFollowTheStoreReplies() throws Exception {
        AppTestSupport.startApp();
        final Context context = RuntimeEnvironment.getApplication();
        final BookFacade books = BookFacade.getInstance(Facade.getInstance());
        final Account.Info info = Account.getInstance().getInfo(Account.Type.LIBRARY);

        // No token: nothing asked, unregistered.
        assertEquals(Account.State.USER_UNREGISTERED, state(books));
        // "004" for an account never seen subscribed.
        books.login(context, "semplano@example.com", "semplano123");
        assertEquals(Account.State.USER_UNREGISTERED, state(books));

        books.login(context, "leitor@example.com", "leitura123");
        assertEquals(Account.State.DOWNLOADS_AVAILABLE, state(books));
        // good_thru "2099-12-31 23:59:59" read back and counted in whole days from now.
        final Date goodThru = new Date(info.getGoodThru());
        assertEquals("2099-12-31 23:59:59", DateUtil.convertDateToString(goodThru));
        final Date now = new Date();
        final long days = Duration.between(now.toInstant(),
                LocalDateTime.of(2099, 12, 31, 23, 59, 59).atZone(ZoneId.systemDefault()).toInstant()).toDays();
        assertEquals(days, DateUtil.getDaysDiference(now, goodThru));

        // "004" once a subscription was seen: cancelled.
        books.login(context, "semplano@example.com", "semplano123");
        assertEquals(Account.State.USER_CANCELED, state(books));
        // Books held up to the limit.
        books.login(context, "cheio@example.com", "cheio123");
        assertEquals(Account.State.NUM_MAX_DOWNLOADS_REACHED, state(books));
        // A token the store does not know ("003").
        Account.getInstance().setAccount("antigo@example.com", "tok-unknown");
        assertEquals(Account.State.INVALID, state(books));
    }

    private static Account.State state(final BookFacade books) {
        return (Account.State) books.getRentAccountStatus(Account.Type.LIBRARY).getContent();
    }
}
