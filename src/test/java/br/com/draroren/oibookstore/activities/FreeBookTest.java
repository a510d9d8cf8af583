/*
 * Drives the free-book rent flow with no account under Robolectric. Each test starts the app,
 * opens book 102's details through StoreSteps, clicks rent and waits for My Books to open from
 * that screen. The first test then checks StoreServer's records of the device key and the loan
 * under the anonymous token, and the shelved book's owner, then waits for the book's availability
 * to change. The second test checks that the loan still happens when the details screen is
 * recreated right after the click.
 */
package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.book.LocalBookManager;
import com.draroren.corelibrary.util.DeviceUtil;
import standin.StoreServer;

/**
 * With no account, the rent button of a free book registers the device key under the
 * anonymous token, borrows the book under it and puts it on the shelf, downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeBookTest {

    /**
     * Token that the loans and the shelved book's owner are expected under when nobody is logged
     * in.
     */
    private static final String ANONYMOUS = "anonymous-0000";

    @Test
    public void takesAFreeBookWithoutAnAccount() throws Exception {
        AppTestSupport.startApp();
        final BookDescriptionActivity details = StoreSteps.details(102, "Cartas de um Jardineiro");
        // Precondition: the freshly started app has no session, so the click takes the anonymous
        // path that the assertions below check.
        assertFalse(Controller.getInstance().isLogged());
        details.findViewById(R.id.btn_rent).performClick();
        StoreSteps.open(MyBooksActivity.class, details);

        assertTrue(StoreServer.hasPublicKey(ANONYMOUS, DeviceUtil.getDeviveID(RuntimeEnvironment.getApplication())));
        assertEquals(Arrays.asList(102), StoreServer.loans(ANONYMOUS));
        final LocalBook book = LocalBookManager.getInstance().getBookFromCollection(102);
        assertEquals(ANONYMOUS, book.getOwner());
        // The download ends after My Books opens, so the test polls until availability reads 32 or
        // 20 seconds pass rather than asserting once.
        AppTestSupport.idleUntil(() -> book.getAvailability() == 32, 20000);
    }

    @Test
    public void takesTheBookWhenTheScreenTurnsDuringTheAccountCheck() throws Exception {
        AppTestSupport.startApp();
        final ActivityController<BookDescriptionActivity> screen = StoreSteps.detailsScreen(102, "Cartas de um Jardineiro");
        // Paused as the turn begins, so the check's results wait for the turned screen.
        screen.pause();
        screen.get().findViewById(R.id.btn_rent).performClick();
        // recreate destroys the paused screen and builds a new one from the same intent; My Books
        // must then open from the new instance.
        final BookDescriptionActivity turned = screen.recreate().get();
        StoreSteps.open(MyBooksActivity.class, turned);
        assertEquals(Arrays.asList(102), StoreServer.loans(ANONYMOUS));
    }
}
