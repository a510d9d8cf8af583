package br.com.draroren.oibookstore.models.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.models.Result;
import standin.StoreServer;

/**
 * The rent of an edition rests on a valid subscription: an account without one is refused, and
 * nothing is kept in My Magazines.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineRentRefusedTest {

    @Test
    public void rentWithoutSubscriptionIsRefused() throws Exception {
        AppTestSupport.startApp();
        final Controller controller = Controller.getInstance();
        AppTestSupport.collectResults();
        controller.login(1, "semplano@example.com", "semplano123");
        assertTrue(result(1).isSuccess());
        controller.registerUser(2);
        assertTrue(result(2).isSuccess());
        controller.getMagazineEditionList(3, 201);
        assertTrue(result(3).isSuccess());

        controller.rentMagazine(4, 2011);
        assertFalse(result(4).isSuccess());
        assertEquals(Collections.emptyList(), StoreServer.editionLoans(controller.getToken()));
        assertNull(LocalMagazineManager.getInstance().getMagazineFromCollection(2011));
    }

    /** The Result the Controller delivered for the request id, once it has come back. */
    private Result result(final int id) throws Exception {
        return (Result) AppTestSupport.result(id);
    }
}
