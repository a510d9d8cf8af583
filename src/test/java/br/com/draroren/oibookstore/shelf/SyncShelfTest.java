package br.com.draroren.oibookstore.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.LoginActivity;
import br.com.draroren.oibookstore.activities.MyBooksActivity;
import standin.StoreServer;

/**
 * The shelf follows the store's my_items. At login the free book taken without an account
 * is rented again under the user; after a screen-off, opening My Books syncs: books on both sides
 * stay, a book rented on another device is rented here and downloaded, a book returned on the web
 * site leaves the device.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncShelfTest {

    @Test
    public void syncKeepsAddsAndRemovesBooksAsTheStoreLists() throws Exception {
        AppTestSupport.startApp();
        Shelf.takeFreeBook(102);
        Shelf.awaitAvailable(102);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_email)).setText("leitor@example.com");
        ((EditText) login.findViewById(R.id.edit_password)).setText("leitura123");
        login.findViewById(R.id.btn_login).performClick();
        // Waits for the login screen to start its next activity before checking the shelf.
        AppTestSupport.nextStarted(login, 20000);
        Shelf.awaitAvailable(102);
        // The book taken under the anonymous token now belongs to the user's token.
        assertEquals(Shelf.LEITOR, Shelf.book(102).getOwner());
        assertEquals(Arrays.asList(102), StoreServer.loans(Shelf.LEITOR));

        Shelf.rent(101);
        Shelf.rent(104);
        Shelf.awaitAvailable(101, 104);
        // The store now lists 104 as returned while the device still holds it and its file.
        Shelf.store("EBOOK_USER", "return_book&id=104&token=" + Shelf.LEITOR);
        // A second device, "tablet", registers its own RSA public key before borrowing 106 under
        // the same token.
        final KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        Shelf.store("EBOOK_USER", "register_public_key&device_id=tablet&token=" + Shelf.LEITOR + "&key=" + URLEncoder.encode(
                Base64.getEncoder().encodeToString(keys.generateKeyPair().getPublic().getEncoded()), "UTF-8"));
        Shelf.store("EBOOK_USER", "loan_book&id=106&device_id=tablet&token=" + Shelf.LEITOR);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The idle lets the screen-off broadcast reach its receivers before My Books opens.
        AppTestSupport.idleFor(100);
        final MyBooksActivity shelf = Robolectric.buildActivity(MyBooksActivity.class).setup().get();
        Shelf.awaitAvailable(101, 102, 106);
        AppTestSupport.idleUntil(() -> Shelf.book(104) == null, 5000);
        assertFalse(Shelf.file(104).exists());
        // 102 re-rented at login, then 101; 104 has been returned, and 106 comes from the tablet.
        assertEquals(Arrays.asList(102, 101, 106), StoreServer.loans(Shelf.LEITOR));
        final AdapterView<?> grid = (AdapterView<?>) shelf.findViewById(R.id.grid_bookshelf_my_books);
        AppTestSupport.idleUntil(() -> grid.getCount() == 3, 5000);
    }
}
