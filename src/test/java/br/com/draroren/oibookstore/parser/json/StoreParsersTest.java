/*
 * Feeds BookParser, CategoryParser and RecommendedCategoryParser hand-written reply strings and
 * checks what each one returns. The parsers are called statically, with no app started. The
 * replies are built to be malformed in one way at a time: not JSON, an error object, an empty
 * list, a field of the wrong type, or entries missing a field.
 */
package br.com.draroren.oibookstore.parser.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import br.com.draroren.oibookstore.models.Category;
import br.com.draroren.oibookstore.models.book.LibraryBook;
import br.com.draroren.oibookstore.models.book.RecommendedCategory;

/**
 * The store replies the store screens rest on, when they are not what the parsers expect: no
 * list for a reply that is not JSON, lacks its key or lists nothing; the fields read before a bad
 * one kept; category entries without id or description dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreParsersTest {

    @Test
    public void listsAreNullForRepliesWithoutThem() {
        // The three replies are HTML text, an object with only an error field, and an object whose
        // books list is empty; every parser must return null for each of them.
        for (final String reply : new String[] { "<html>erro</html>", "{\"error\":\"999\"}", "{\"books\":[]}" }) {
            assertNull(reply, BookParser.getLibraryBookListFromJSON(reply));
            assertNull(reply, CategoryParser.getCategoriesListFromJSON(reply));
            assertNull(reply, RecommendedCategoryParser.getRecommendedCategoryListFromJSON(reply));
        }
        // Checked on its own because items is the key the recommended-category parser reads; an
        // empty items list must also give null.
        assertNull(RecommendedCategoryParser.getRecommendedCategoryListFromJSON("{\"items\":[]}"));
    }

    @Test
    public void bookKeepsTheFieldsReadBeforeABadOne() {
        // The Java literal It\\\\'s becomes the JSON text It\\'s, which decodes to It\'s; the
        // parser must still return It's.
        final LibraryBook book = BookParser.getLibraryBookFromJSON("{\"id\":\"7\",\"title\":\"T\","
                + "\"authors\":[{\"author\":\"A\"},{\"name\":\"x\"},{\"author\":\"B\"}],\"type\":\"Buy, Loan\","
                + "\"edition_number\":\"segunda\",\"reference_pages\":10,\"description\":\"It\\\\'s\"}");
        assertEquals(7, book.getId());
        // The middle authors entry has no author key and is skipped; the others are joined by a
        // bare comma, with no space.
        assertEquals("A,B", book.getAuthor());
        assertEquals(3, book.getAcquisitionType());
        // edition_number holds a word where a number is read, so reference_pages and format keep
        // their default of 0 even though reference_pages is 10.
        assertEquals(0, book.getNumPages());
        assertEquals(0, book.getFormat());
        assertEquals("It's", book.getDescription());
        // A top-level JSON array is not a book object, so null is expected.
        assertNull(BookParser.getLibraryBookFromJSON("[1]"));
    }

    @Test
    public void categoriesWithoutIdOrDescriptionAreDropped() {
        final List<Category> categories = CategoryParser.getCategoriesListFromJSON("{\"categories\":["
                + "{\"id\":3,\"description\":\"Ciência\"},{\"id\":\"4\"},{\"description\":\"Sem id\"},\"\"]}");
        assertEquals(1, categories.size());
        assertEquals("3", categories.get(0).getId());

        final List<RecommendedCategory> rows = RecommendedCategoryParser.getRecommendedCategoryListFromJSON(
                "{\"items\":[{\"title\":\"Ci\\\\ência\",\"books\":[{\"id\":106,\"title\":\"Guia\"}]},{\"books\":[]}]}");
        assertEquals("Ciência", rows.get(0).getTitle());
        assertEquals("Guia", rows.get(0).getBooks().get(0).getTitle());
        assertNull(rows.get(1).getBooks());
    }
}
