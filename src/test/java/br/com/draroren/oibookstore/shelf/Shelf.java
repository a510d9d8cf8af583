package br.com.draroren.oibookstore.shelf;

import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.util.Scanner;
import java.util.function.LongConsumer;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.book.LocalBookManager;

/**
 * Shared by the shelf tests: the Controller calls the screens make, store requests made outside
 * the app, and a book's shelf state and file.
 */
final class Shelf {

    static final String ANONYMOUS = "anonymous-0000";
    static final String LEITOR = "tok-leitor-5b1e9c";

    private Shelf() {
    }

    /** Makes a Controller call as a screen does, with a fresh id, and returns its result. */
    static Object call(final LongConsumer request) throws Exception {
        final Object result = AppTestSupport.call(request);
        if (result instanceof Result && !((Result) result).isSuccess()) {
            throw new AssertionError("Call failed: " + ((Result) result).getContent());
        }
        return result;
    }

    /** A free book taken as BookDescriptionActivity does it: key under the anonymous token, then the loan. */
    static void takeFreeBook(final int bookId) throws Exception {
        call(id -> Controller.getInstance().registerTrialUser(id));
        call(id -> Controller.getInstance().rentFreeBook(id, bookId));
    }

    /** LoginActivity's first calls: login, then the device key under the user's token. */
    static void logIn(final String email, final String password) throws Exception {
        call(id -> Controller.getInstance().login(id, email, password));
        call(id -> Controller.getInstance().registerUser(id));
    }

    /** The rent BookDescriptionActivity's confirmation makes for a logged-in user. */
    static void rent(final int bookId) throws Exception {
        call(id -> Controller.getInstance().rentBook(id, bookId));
    }

    /** The book as the shelf holds it now, or null. */
    static LocalBook book(final int bookId) {
        return LocalBookManager.getInstance().getBookFromCollection(bookId);
    }

    static File file(final int bookId) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "books/available/" + bookId + ".epub");
    }

    /** Waits until the books are downloaded and available (32) on the shelf. */
    static void awaitAvailable(final int... bookIds) throws Exception {
        AppTestSupport.idleUntil(() -> {
            for (final int bookId : bookIds) {
                if (book(bookId) == null || book(bookId).getAvailability() != 32 || !file(bookId).isFile()) {
                    return false;
                }
            }
            return true;
        }, 20000);
    }

    /** A store request made outside this device (the web site, another device). */
    static String store(final String command, final String query) throws Exception {
        final URL url = new URL("http://127.0.0.1:" + AppTestSupport.store().port()
                + "/oibookstore/?api_version=2&command=" + command + "&action=" + query);
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** Rows in one of the app's tables. */
    static int rows(final Uri table) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }
}
