package br.com.draroren.oibookstore.models.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.models.Result;

/**
 * The magazine store list and a magazine's editions come from the store stand-in through
 * Controller; asked again within the day, the store list is the one kept.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineStoreTest {

    @Test
    public void storeListAndEditionsComeFromTheStore() throws Exception {
        AppTestSupport.startApp();
        final Controller controller = Controller.getInstance();
        // Collection starts before any request, so each reply below can be fetched afterwards by
        // its id.
        AppTestSupport.collectResults();

        controller.getMagazineStoreList(1, new Magazine.SortByName());
        assertEquals(Arrays.asList("Ciência em Casa", "Leitura Viva"), titles(content(1)));
        controller.getMagazineStoreList(2, new Magazine.SortByName());
        assertEquals(content(1), content(2));

        controller.getMagazineEditionList(3, 201);
        final List<Magazine> editions = content(3);
        // The expected editions carry only an id, and the order 2011 then 2012 is part of the
        // comparison.
        assertEquals(Arrays.asList(new Magazine[] {edition(2011), edition(2012)}), editions);
        assertEquals("Poesia nas Escolas", editions.get(1).getEditionTitle());
        // The edition keeps its own edition title and also carries the title of the magazine it
        // belongs to.
        assertEquals("Leitura Viva", editions.get(1).getTitle());
    }

    private static Magazine edition(final int id) {
        final Magazine magazine = new Magazine();
        magazine.setId(id);
        return magazine;
    }

    private static List<String> titles(final List<Magazine> magazines) {
        final List<String> titles = new ArrayList<String>();
        for (final Magazine magazine : magazines) {
            titles.add(magazine.getTitle());
        }
        return titles;
    }

    /** The list a successful Controller request delivered, once it has come back. */
    @SuppressWarnings("unchecked")
    private List<Magazine> content(final int id) throws Exception {
        // The cast to Result holds only for ids whose request went through Controller in this
        // test.
        final Result result = (Result) AppTestSupport.result(id);
        assertTrue(result.isSuccess());
        return (List<Magazine>) result.getContent();
    }
}
