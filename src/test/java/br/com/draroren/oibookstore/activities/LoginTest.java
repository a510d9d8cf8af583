/*
 * Exercises LoginActivity, reached through AccountScreens.startAtLogin, against the store's
 * accounts. One test goes through empty fields, a wrong password, then a good login by Enter, and
 * checks the token, the account state, the registered device key and the synced shelf. The other
 * test checks reset password for an empty, an unknown and a registered email. Each expected dialog
 * is awaited by its string resource and closed with AccountScreens.ok before the test goes on.
 */
package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.book.LocalBookManager;
import com.draroren.corelibrary.util.DeviceUtil;
import standin.StoreServer;

/**
 * Log in and reset password, on the login screen the settings open for a user not logged
 * in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Token the store returns for the esgotado account; it also keys the device-key check below.
     */
    private static final String TOKEN = "tok-esgotado-c4f810";

    @Test
    public void logsInRegistersKeySyncsAndOpensStore() throws Exception {
        final ActivityController<LoginActivity> controller = AccountScreens.startAtLogin();
        final LoginActivity login = controller.get();
        final EditText email = (EditText) login.findViewById(R.id.edit_email);
        final EditText password = (EditText) login.findViewById(R.id.edit_password);

        // Empty fields shake.
        login.findViewById(R.id.btn_login).performClick();
        // A shake leaves an animation on the field, so a non-null animation on each field means
        // both empty fields were flagged.
        assertNotNull(email.getAnimation());
        assertNotNull(password.getAnimation());

        email.setText("esgotado@example.com");
        password.setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password gives the invalid email/password dialog and leaves the session logged
        // out.
        AccountScreens.ok(AccountScreens.awaitDialog(R.string.invalid_email_password));
        assertFalse(Controller.getInstance().isLogged());

        // Enter on the password logs in too.
        password.setText(" esgotado123 ");
        // A single ACTION_DOWN of ENTER on the password field starts the login, with no button
        // click.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The long wait covers the store calls behind one login, whose effects are checked below:
        // the token, the subscription state, the device key and the shelf sync.
        final Intent next = AppTestSupport.nextStarted(login, 60000);
        assertEquals(RecommendedBooksActivity.class.getName(), next.getComponent().getClassName());
        // On success the login screen finishes itself once the store home is started.
        assertTrue(login.isFinishing());
        assertEquals(TOKEN, Controller.getInstance().getToken());
        // check_subscription: this account has used its week's rents.
        assertEquals(Account.State.NUM_MAX_WEEK_DOWNLOADS_REACHED,
                Account.getInstance().getInfo(Account.Type.LIBRARY).getAccountState());
        assertTrue(StoreServer.hasPublicKey(TOKEN, DeviceUtil.getDeviveID(RuntimeEnvironment.getApplication())));
        // The books the store lists for the account are on the shelf.
        final List<Integer> shelf = new ArrayList<Integer>();
        // The shelf ids are sorted so the comparison does not depend on the order the sync added
        // the books.
        for (final LocalBook book : LocalBookManager.getInstance().getMyBookCollection(false)) {
            shelf.add(book.getId());
        }
        Collections.sort(shelf);
        assertEquals(Arrays.asList(101, 103), shelf);
    }

    @Test
    public void resetPasswordAnswersRegisteredOrUnknownEmail() throws Exception {
        final LoginActivity login = AccountScreens.startAtLogin().get();
        final EditText email = (EditText) login.findViewById(R.id.edit_email);

        login.findViewById(R.id.btn_forgot_password).performClick();
        // An empty email is flagged by the shake, as on login.
        assertNotNull(email.getAnimation());

        email.setText("ninguem@example.com");
        login.findViewById(R.id.btn_forgot_password).performClick();
        AccountScreens.ok(AccountScreens.awaitDialog(R.string.account_state_unregistered));

        email.setText("leitor@example.com");
        login.findViewById(R.id.btn_forgot_password).performClick();
        AccountScreens.ok(AccountScreens.awaitDialog(R.string.reset_password));
        // Both answers only show a dialog; no screen is started from login.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
