/*
 * Follows one long browsing session through the store's screens, with StoreSteps opening each
 * screen from the intent the previous one started. The home's category rows and covers are checked
 * against the server's catalogue, including after the network drops and returns. Cover pixels are
 * compared with the image the server serves. Next come the library's categories, the title and
 * author searches, the results' sort button and footers, a search with no hit and an unknown book
 * id. Controller's featured list is then read directly and re-sorted, and a recreated home must
 * still show its rows.
 */
package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.book.Book;
import br.com.draroren.oibookstore.models.book.LibraryBook;

/**
 * A new user browses the store from the app's start: the home's rows and
 * covers from the stand-in's catalogue.json, a cover to the details, the tab bar to the library,
 * its categories, the searches (Enter, magnifier, title/author toggles), the footer's re-sort, a
 * result to the details, a search with no hit, the footers' settings button. Then the
 * recommended books list through the Controller, as the featured list gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {

    @Test
    public void browsesTheStore() throws Exception {
        // setup runs create, start and resume on the start intent, but the rows fill in
        // asynchronously, hence the wait for the first child.
        final ActivityController<RecommendedBooksActivity> homeScreen = Robolectric.buildActivity(
                RecommendedBooksActivity.class, AppTestSupport.startApp()).setup();
        final RecommendedBooksActivity home = homeScreen.get();
        final ViewGroup rows = (ViewGroup) home.findViewById(R.id.library_category_internal_layout);
        AppTestSupport.idleUntil(() -> rows.getChildCount() > 0, 20000);
        // These are the expected titles of the home rows, in order; each row holds two covers.
        final String[] categories = { "Romance", "Contos e Crônicas", "Ciência" };
        assertEquals(categories.length, rows.getChildCount());
        for (int i = 0; i < categories.length; i++) {
            assertEquals(categories[i], text(rows.getChildAt(i), R.id.category_title));
            assertEquals(2, covers(rows, i).getChildCount());
        }
        // The connection drops and comes back: fetched again, each category still shown once.
        final View firstRow = rows.getChildAt(0);
        AppTestSupport.setOnline(false);
        AppTestSupport.setOnline(true);
        AppTestSupport.idleUntil(() -> rows.getChildAt(0) != firstRow || rows.getChildCount() != 3, 20000);
        assertEquals(categories.length, rows.getChildCount());
        // This is the second cover of the third row, which the details screen must show as Guia do
        // Céu de Inverno.
        final View guia = covers(rows, 2).getChildAt(1);
        // The pixel at (5, 5) is read straight from the server, so the shown cover can be compared
        // without knowing its colours.
        final int serverCover = servedCover(106);
        // The image arrives after the row is built; pixel gives 0 until a BitmapDrawable is set,
        // so the poll keeps going until then.
        AppTestSupport.idleUntil(() -> pixel((ImageView) guia.findViewById(R.id.horizontal_item_mb)) == serverCover,
                20000);
        guia.performClick();
        // open takes the intent the cover click started, checks its class and builds the details
        // screen from it.
        final BookDescriptionActivity details = StoreSteps.open(BookDescriptionActivity.class, home);
        AppTestSupport.idleUntil(() -> "Guia do Céu de Inverno".equals(text(details, R.id.txtv_title_desc)), 20000);
        assertEquals("Marta Ribeiro", text(details, R.id.txtv_author_desc));
        AppTestSupport.idleUntil(() -> pixel((ImageView) details.findViewById(R.id.imgv_book_cover)) == serverCover,
                20000);

        home.findViewById(R.id.footer_config_button).performClick();
        // Settings is only checked as the class started; it is never built.
        assertEquals(MyConfigurationActivity.class.getName(), StoreSteps.next(home));
        home.findViewById(R.id.btn_library).performClick();
        final LibraryActivity library = StoreSteps.open(LibraryActivity.class, home);
        final ListView categoryList = (ListView) library.findViewById(R.id.categories_list);
        AppTestSupport.idleUntil(() -> categoryList.getAdapter().getCount() == 3, 20000);
        AppTestSupport.setOnline(false);
        AppTestSupport.setOnline(true);
        // Here nothing must change, so there is no condition to poll for and a fixed wait is used
        // before checking that the count is still three.
        AppTestSupport.idleFor(1500);
        assertEquals(3, categoryList.getAdapter().getCount());

        final EditText field = (EditText) library.findViewById(R.id.edt_search);
        library.findViewById(R.id.library_search_title).performClick();
        field.setText("estrelas");
        // With title search selected, Enter on the field runs the search.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        SearchResultListActivity results = StoreSteps.open(SearchResultListActivity.class, library);
        // Titles come back with a trailing space, and the expected text includes it.
        assertEquals("Pequeno Livro das Estrelas ", titleAt(results, 0));
        shadowOf(rowsOf(results)).performItemClick(0);
        // The first result starts the details with bookId 103; a missing extra would read as the
        // default 0.
        assertEquals(103, AppTestSupport.nextStarted(results, 5000).getIntExtra("bookId", 0));

        library.findViewById(R.id.library_search_author).performClick();
        field.setText("Helena");
        library.findViewById(R.id.imgb_magnifier).performClick();
        results = StoreSteps.open(SearchResultListActivity.class, library);
        assertEquals("O Farol da Ilha Rasa ", titleAt(results, 0));
        results.findViewById(R.id.rbtn_title).performClick();
        // rbtn_title re-sorts the author results by title, which puts A Casa das Marés first
        // instead of O Farol da Ilha Rasa.
        assertEquals("A Casa das Marés ", titleAt(results, 0));
        results.findViewById(R.id.footer_config_button).performClick();
        assertEquals(MyConfigurationActivity.class.getName(), StoreSteps.next(results));
        results.findViewById(R.id.btn_recommended).performClick();
        // Both footer buttons on the results screen start their screens; only the class is
        // checked.
        assertEquals(RecommendedBooksActivity.class.getName(), StoreSteps.next(results));

        shadowOf(categoryList).performItemClick(2);
        results = StoreSteps.open(SearchResultListActivity.class, library);
        // The third category lists two books.
        assertEquals(2, rowsOf(results).getCount());
        field.setText("nenhum livro assim");
        library.findViewById(R.id.imgb_magnifier).performClick();
        final SearchResultListActivity none = StoreSteps.open(SearchResultListActivity.class, library);
        // A search with no hit still opens the results screen, which toasts the no-book message
        // and finishes itself.
        AppTestSupport.idleUntil(none::isFinishing, 20000);
        assertEquals(none.getString(R.string.no_book_found), ShadowToast.getTextOfLatestToast());
        library.findViewById(R.id.footer_config_button).performClick();
        assertEquals(MyConfigurationActivity.class.getName(), StoreSteps.next(library));
        library.findViewById(R.id.btn_my_books).performClick();
        assertEquals(MyBooksActivity.class.getName(), StoreSteps.next(library));

        // A book the store doesn't know: the details screen gives its error and closes.
        final BookDescriptionActivity unknown = Robolectric.buildActivity(BookDescriptionActivity.class,
                new Intent(home, BookDescriptionActivity.class).putExtra("bookId", 999).putExtra("bookName", ""))
                .setup().get();
        // The details screen is built directly with bookId 999 and an empty name, so no click from
        // the store leads here; it toasts the detail error and finishes.
        AppTestSupport.idleUntil(unknown::isFinishing, 20000);
        assertEquals(unknown.getString(R.string.detail_error), ShadowToast.getTextOfLatestToast());

        // The featured list as Controller.getRecommendedBooks gives it, then re-sorted.
        final Result recommended = (Result) AppTestSupport.call(
                id -> Controller.getInstance().getRecommendedBooks(id, new Book.Title()));
        // With Book.Title as the order, the six featured books come back alphabetically.
        assertEquals("[A Casa das Marés, Cartas de um Jardineiro, Contos do Mercado, Guia do Céu de Inverno, "
                + "O Farol da Ilha Rasa, Pequeno Livro das Estrelas]", titles(recommended));
        final Result byAuthor = (Result) AppTestSupport.call(
                id -> Controller.getInstance().sortRecommendedBooks(id, new Book.Author()));
        assertEquals("Helena Duarte", ((List<LibraryBook>) byAuthor.getContent()).get(0).getAuthor());

        // Turning the device keeps the home's rows.
        final ViewGroup turned = (ViewGroup) homeScreen.recreate().get().findViewById(R.id.library_category_internal_layout);
        assertEquals(categories.length, turned.getChildCount());
    }

    private static ViewGroup covers(final ViewGroup rows, final int row) {
        // Returns the strip of covers inside one home row.
        return (ViewGroup) rows.getChildAt(row).findViewById(R.id.category_books_list);
    }

    /** A pixel of the cover the store stand-in serves for the book. */
    private static int servedCover(final int id) throws Exception {
        // The image is fetched directly from the local server's port, so the pixel comes from the
        // served file, not from the app.
        try (InputStream in = new URL("http://127.0.0.1:" + AppTestSupport.store().port() + "/covers/" + id + ".png")
                .openStream()) {
            return BitmapFactory.decodeStream(in).getPixel(5, 5);
        }
    }

    private static int pixel(final ImageView view) {
        // Returns pixel (5, 5) of the shown bitmap, or 0 while the view has no BitmapDrawable.
        return view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5) : 0;
    }

    private static ListView rowsOf(final Activity results) throws Exception {
        final ListView list = (ListView) results.findViewById(android.R.id.list);
        // Waits until the list has at least one row, so callers never read an empty adapter.
        AppTestSupport.idleUntil(() -> list.getAdapter().getCount() > 0, 20000);
        return list;
    }

    private static String titleAt(final Activity results, final int position) throws Exception {
        final ListView list = rowsOf(results);
        // The row view is built from the adapter rather than taken from the screen, so this works
        // even before the list has been laid out.
        return text(list.getAdapter().getView(position, null, list), R.id.title);
    }

    private static String titles(final Result result) {
        final List<String> titles = new ArrayList<String>();
        // The content is cast to a list of LibraryBook; the titles' toString gives the bracketed,
        // comma-separated form compared above.
        for (final LibraryBook book : (List<LibraryBook>) result.getContent()) {
            titles.add(book.getTitle());
        }
        return titles.toString();
    }

    private static String text(final Object parent, final int id) {
        // The id is looked up in an Activity or in a View, so the same helper reads whole screens
        // and single row views.
        final View view = parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
