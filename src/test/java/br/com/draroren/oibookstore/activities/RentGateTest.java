package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.sign.NewSignActivity;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Result;
import standin.StoreServer;

/**
 * The check_subscription gate on the rent button, one account state after another: no account
 * and no plan go to sign-up, a plan that was valid and is gone goes to the renewal, the weekly
 * limit and the limit of books held give their dialogs (the latter leads to My Books), a token the
 * store no longer knows is invalid. The store's own checks stay in force when the app asks for the
 * loan anyway, and nothing reaches the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class RentGateTest {

    @Test
    public void rentButtonFollowsTheSubscription() throws Exception {
        AppTestSupport.startApp();
        assertFalse(rent(104).getBooleanExtra("isRenewAccount", false));

        StoreSteps.login("semplano@example.com", "semplano123");
        assertFalse(rent(104).getBooleanExtra("isRenewAccount", false));
        assertRefused(104, "004");
        // As a check made while the plan was valid left it.
        Account.getInstance().getInfo(Account.Type.LIBRARY).setSignature(true);
        assertTrue(rent(104).getBooleanExtra("isRenewAccount", false));

        Controller.getInstance().logout();
        StoreSteps.login("cheio@example.com", "cheio123");
        final BookDescriptionActivity held = rentDialog(106, R.string.rent_and_force_return_str);
        StoreSteps.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MyBooksActivity.class.getName(), StoreSteps.next(held));
        assertRefused(106, "13");

        Controller.getInstance().logout();
        StoreSteps.login("esgotado@example.com", "esgotado123");
        rentDialog(104, R.string.rent_loan_week_return_str);
        assertRefused(104, "12");

        Account.getInstance().setAccount("esgotado@example.com", "tok-revogado");
        rentDialog(104, R.string.account_state_invalid);
    }

    /** Clicks rent on the book's details and returns the sign-up screen it opens. */
    private static Intent rent(final int id) throws Exception {
        final BookDescriptionActivity details = StoreSteps.details(id, "");
        details.findViewById(R.id.btn_rent).performClick();
        final Intent next = AppTestSupport.nextStarted(details, 20000);
        assertEquals(NewSignActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Clicks rent on the book's details and checks the dialog it gives. */
    private static BookDescriptionActivity rentDialog(final int id, final int message) throws Exception {
        final BookDescriptionActivity details = StoreSteps.details(id, "");
        details.findViewById(R.id.btn_rent).performClick();
        final AlertDialog dialog = StoreSteps.alert();
        assertEquals(details.getString(message), shadowOf(dialog).getMessage().toString());
        return details;
    }

    /** loan_book asked through the Controller all the same: refused with the code, not shelved. */
    private static void assertRefused(final int id, final String code) throws Exception {
        final Result result = (Result) AppTestSupport.call(i -> Controller.getInstance().rentBook(i, id));
        assertEquals(code, result.getContent());
        assertFalse(StoreServer.loans(Controller.getInstance().getToken()).contains(id));
        assertFalse(Controller.getInstance().isBookInMyCollection(id));
    }
}
