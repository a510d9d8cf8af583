/*
 * Walks the sign-up screen from login through each way a subscribe can fail, with no one logged in
 * at the end. The terms link must start a view intent for a URL held in a string resource.
 * Subscribing with the terms unchecked, and then with a six-digit number, each gives an alert and
 * starts nothing. A number with no digits leads to FailSignActivity, and a number the store
 * reports as registered leads to AlreadySignActivity. Each of these is closed with back, returning
 * to the same sign-up screen.
 */
package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.sign.AlreadySignActivity;
import br.com.draroren.oibookstore.activities.sign.FailSignActivity;
import br.com.draroren.oibookstore.activities.sign.NewSignActivity;

/**
 * The sign-up screen's checks (terms accepted, a whole number typed) and the screens the store's
 * error codes lead to: "015" (phone already registered) to AlreadySignActivity, any other code to
 * FailSignActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpErrorsTest {

    @Test
    public void checksAndErrorCodesLeadToTheirScreens() throws Exception {
        final ActivityController<LoginActivity> login = AccountScreens.startAtLogin();
        login.get().findViewById(R.id.btn_register).performClick();
        final ActivityController<NewSignActivity> sign = AccountScreens.next(login, NewSignActivity.class);
        final NewSignActivity screen = sign.get();
        final EditText phone = (EditText) screen.findViewById(R.id.sign_new_phone_number);

        screen.findViewById(R.id.sign_new_terms_link).performClick();
        final Intent terms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // The link opens outside the app: the intent's data is the link string itself.
        assertEquals(screen.getString(R.string.sign_new_terms_link), terms.getDataString());

        phone.setText("21912345678");
        screen.findViewById(R.id.sign_new_subscribe).performClick();
        // The terms check comes first: a full eleven-digit number is still refused while the box
        // is unchecked.
        AccountScreens.ok(AccountScreens.awaitDialog(R.string.sign_new_accept_unchecked));
        ((CheckBox) screen.findViewById(R.id.sign_new_accept_terms)).setChecked(true);
        phone.setText("219123");
        screen.findViewById(R.id.sign_new_subscribe).performClick();
        // With the terms accepted, a six-digit number is refused with the phone-empty message, so
        // that message also covers incomplete numbers.
        AccountScreens.ok(AccountScreens.awaitDialog(R.string.sign_new_phone_empty));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // No digits in it: the store answers "016".
        phone.setText("(--) ----.----");
        screen.findViewById(R.id.sign_new_subscribe).performClick();
        // Unlike the six-digit number, this one gets past the device-side checks, and the store's
        // error code opens FailSignActivity.
        final ActivityController<FailSignActivity> fail = AccountScreens.next(sign, FailSignActivity.class);
        fail.get().onBackPressed();
        // Back finishes the error screen, and AccountScreens.back resumes the same sign-up screen,
        // so the form and its field are reused for the next try.
        AccountScreens.back(fail, sign);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_new_sign_layout).getVisibility());

        phone.setText("21987650001");
        screen.findViewById(R.id.sign_new_subscribe).performClick();
        // This number is expected to come back as already registered, which opens
        // AlreadySignActivity rather than FailSignActivity.
        final ActivityController<AlreadySignActivity> already = AccountScreens.next(sign, AlreadySignActivity.class);
        already.get().onBackPressed();
        AccountScreens.back(already, sign);
        // The sign-up screen still holds RESULT_CANCELED after both errors, and it is handed back
        // to login next.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        AccountScreens.back(sign, login);
        AppTestSupport.idleFor(200);
        // After a short idle for any delayed start, login has started nothing, and no one is
        // logged in.
        assertNull(shadowOf(login.get()).getNextStartedActivity());
        assertFalse(Controller.getInstance().isLogged());
    }
}
