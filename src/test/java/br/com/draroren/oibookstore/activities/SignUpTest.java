/*
 * Runs a full phone sign-up, reading each texted code from StoreServer.lastSmsCode. From login the
 * register button opens NewSignActivity; with the terms checked and a number sent,
 * ValidSignActivity opens and checks the code typed there. A wrong code, and then the first code
 * after a resend, are each refused with an alert. The new code gives the success alert, a token
 * starting with tok- and a key the server holds for that token and this device. Success then
 * travels back: ValidSignActivity sets RESULT_OK, and once it and the sign-up screen are closed,
 * login starts the store home.
 */
package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.sign.NewSignActivity;
import br.com.draroren.oibookstore.activities.sign.ValidSignActivity;
import com.draroren.corelibrary.util.DeviceUtil;
import standin.StoreServer;

/**
 * Sign-up by phone from the login screen. The store "texts" a code; a wrong code is refused on
 * the device, a resent code replaces the first, and the right one finishes the sign-up: the new
 * account is logged in, its key registered, and the store home opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * The same number is used to sign up and to look up the codes texted to it on the server.
     */
    private static final String PHONE = "21912345678";

    @Test
    public void signsUpByPhoneWithTheTextedCode() throws Exception {
        final ActivityController<LoginActivity> login = AccountScreens.startAtLogin();
        login.get().findViewById(R.id.btn_register).performClick();
        final ActivityController<NewSignActivity> sign = AccountScreens.next(login, NewSignActivity.class);
        ((CheckBox) sign.get().findViewById(R.id.sign_new_accept_terms)).setChecked(true);
        ((EditText) sign.get().findViewById(R.id.sign_new_phone_number)).setText(PHONE);
        sign.get().findViewById(R.id.sign_new_subscribe).performClick();
        final ActivityController<ValidSignActivity> valid = AccountScreens.next(sign, ValidSignActivity.class);
        // The server keeps the last code it texted for each phone; sending the sign-up must have
        // produced one.
        final String firstCode = StoreServer.lastSmsCode(PHONE);
        assertNotNull(firstCode);

        final EditText code = (EditText) valid.get().findViewById(R.id.sign_valid_password);
        // Appending a digit gives a code that can never equal the real one.
        code.setText(firstCode + "0");
        valid.get().findViewById(R.id.sign_valid_complete).performClick();
        AccountScreens.ok(AccountScreens.awaitDialog(R.string.sign_valid_password_invalid));
        // A refused attempt must not make the server text a new code.
        assertEquals(firstCode, StoreServer.lastSmsCode(PHONE));

        // A new code is texted (the resend dialog shows until it is); the first one no longer passes.
        final AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        valid.get().findViewById(R.id.sign_valid_resend_password).performClick();
        // The wait ends once a newer dialog has shown and been dismissed, which marks the resend
        // as done; isShowing alone would pass at once on the old alert, already dismissed by ok.
        AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != refused
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        final String secondCode = StoreServer.lastSmsCode(PHONE);
        assertNotEquals(firstCode, secondCode);
        // The first code must now fail, showing that the resend replaced it rather than adding a
        // second valid code.
        code.setText(firstCode);
        valid.get().findViewById(R.id.sign_valid_complete).performClick();
        AccountScreens.ok(AccountScreens.awaitDialog(R.string.sign_valid_password_invalid));

        code.setText(secondCode);
        valid.get().findViewById(R.id.sign_valid_complete).performClick();
        AccountScreens.ok(AccountScreens.awaitDialog(R.string.sign_valid_successfully));
        final String token = Controller.getInstance().getToken();
        // The token is the assertion message, so a failure shows what came back.
        assertTrue(token, token.startsWith("tok-"));
        // The server must hold a key for this token paired with the id getDeviveID gives for this
        // device.
        assertTrue(StoreServer.hasPublicKey(token, DeviceUtil.getDeviveID(RuntimeEnvironment.getApplication())));

        assertEquals(Activity.RESULT_OK, shadowOf(valid.get()).getResultCode());
        // The success result is handed back through sign-up to login, in this order.
        AccountScreens.back(valid, sign);
        AccountScreens.back(sign, login);
        // Login is expected to start the store home once the result reaches it, within 10000 ms.
        final Intent home = AppTestSupport.nextStarted(login.get(), 10000);
        assertEquals(RecommendedBooksActivity.class.getName(), home.getComponent().getClassName());
    }
}
