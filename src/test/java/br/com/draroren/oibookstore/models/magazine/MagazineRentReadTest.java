package br.com.draroren.oibookstore.models.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Observable;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.interfaces.MagazinePresenterCallback;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.content.ContentManager;
import standin.StoreServer;

/**
 * A subscriber rents an edition from the listed editions; it is kept in My Magazines with its
 * password, downloaded through the app's DownloadManager, opened (meta.json) and its pages come
 * back decrypted as HTML; it closes. My Magazines, read back from the database after a restart, still opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineRentReadTest {

    private static final int EDITION = 2011;

    @Test
    public void rentedEditionIsDownloadedOpenedAndRead() throws Exception {
        AppTestSupport.startApp();
        final Application app = org.robolectric.RuntimeEnvironment.getApplication();
        final Controller controller = Controller.getInstance();
        AppTestSupport.collectResults();
        // Signing in as LoginActivity does: login, then the device key.
        controller.login(1, "leitor@example.com", "leitura123");
        assertTrue(result(1).isSuccess());
        controller.registerUser(2);
        assertTrue(result(2).isSuccess());
        controller.getMagazineEditionList(3, 201);
        assertTrue(result(3).isSuccess());

        controller.rentMagazine(4, EDITION);
        assertTrue(result(4).isSuccess());
        assertEquals(List.of(EDITION), StoreServer.editionLoans(controller.getToken()));
        final LocalMagazineManager myMagazines = LocalMagazineManager.getInstance();
        AppTestSupport.idleUntil(() -> myMagazines.getMagazineFromCollection(EDITION).getContentLocalPath() != null, 30000);
        final LocalMagazine rented = myMagazines.getMagazineFromCollection(EDITION);
        assertEquals("Leitura Viva", rented.getTitle());
        final File file = new File(rented.getContentLocalPath());
        assertEquals(EDITION + ".zip", file.getName());

        controller.openMagazine(5, EDITION);
        assertTrue(result(5).isSuccess());
        final LocalMagazine[] opened = new LocalMagazine[1];
        MagazineContext.getInstance().setPresenter(new MagazinePresenterCallback() {
            @Override
            public void setMagazineContent(LocalMagazine magazine) {
                opened[0] = magazine;
            }

            @Override
            public int[] getWidthAndHeight() {
                return new int[] {480, 800};
            }

            @Override
            public int getFontSize() {
                return 16;
            }
        }, new Handler(Looper.getMainLooper()));
        AppTestSupport.idleUntil(() -> opened[0] != null, 5000);
        assertEquals("Especial Bibliotecas de Bairro", opened[0].getEditionTitle());
        assertEquals(2, opened[0].getPages().size());

        controller.getHtmlPage(6, opened[0].getPages().get(1).getContentPath(), rented.getPassword());
        final String html = (String) result(6).getContent();
        assertTrue(html, html.startsWith("<html>") && html.contains("Uma estante na praça"));
        // Closed, the edition keeps no observer.
        final Observable edition = ReflectionHelpers.getField(ContentManager.getInstance(), "mContent");
        controller.closeMagazine();
        AppTestSupport.idleUntil(() -> edition.countObservers() == 0, 5000);

        // Restarted as Controller's finishFacade/initFacade do, My Magazines is read back from the
        // database and still knows the edition's file.
        final MagazineFacade facade = MagazineFacade.getInstance(null);
        facade.finish(app);
        facade.init(app);
        controller.openMagazine(7, EDITION);
        assertTrue(result(7).isSuccess());
    }

    /** The Result the Controller delivered for the request id, once it has come back. */
    private Result result(final int id) throws Exception {
        return (Result) AppTestSupport.result(id);
    }
}
