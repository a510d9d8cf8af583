package br.com.draroren.oibookstore.shelf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.activities.Callback;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.book.LocalBookManager;

/**
 * What the shelf tests share: the Controller calls the app's screens make (with their results
 * awaited), and where a book's file and shelf state are seen.
 */
final class Shelf {

    private static final Map<Long, Object> RESULTS = new ConcurrentHashMap<Long, Object>();
    private static long sNextId = 1;
    private static Callback sCallback;

    private Shelf() {
    }

    /** Makes a Controller call as a screen does, with a fresh id, and returns its result. */
    static Object call(final LongConsumer request) throws Exception {
        if (sCallback == null) {
            sCallback = new Callback() {
                @Override
                public void executionProgress(final long id, final int progress, final int status) {
                }

                @Override
                public void executionResult(final long id, final Object result) {
                    RESULTS.put(id, result == null ? "" : result);
                }
            };
            Controller.getInstance().registerCallback(sCallback);
        }
        final long id = sNextId++;
        request.accept(id);
        AppTestSupport.idleUntil(() -> RESULTS.containsKey(id), 15000);
        return RESULTS.get(id);
    }

    /** J13 as BookDescriptionActivity runs it: the device key under the anonymous token, then the loan. */
    static void takeFreeBook(final int bookId) throws Exception {
        call(id -> Controller.getInstance().registerTrialUser(id));
        ok(call(id -> Controller.getInstance().rentFreeBook(id, bookId)));
    }

    /** LoginActivity's calls: login, then the device key under the user's token. */
    static void logIn(final String email, final String password) throws Exception {
        ok(call(id -> Controller.getInstance().login(id, email, password)));
        ok(call(id -> Controller.getInstance().registerUser(id)));
    }

    /** A rent as BookDescriptionActivity's confirmation makes it for a logged-in user. */
    static void rent(final int bookId) throws Exception {
        ok(call(id -> Controller.getInstance().rentBook(id, bookId)));
    }

    static void ok(final Object result) {
        if (!(result instanceof Result) || !((Result) result).isSuccess()) {
            throw new AssertionError("Controller call failed: " + result);
        }
    }

    /** The book as the shelf holds it now, or null. */
    static LocalBook book(final int bookId) {
        return LocalBookManager.getInstance().getBookFromCollection(bookId);
    }

    static File file(final int bookId) {
        final Application app = RuntimeEnvironment.getApplication();
        return new File(app.getExternalFilesDir(null), "books/available/" + bookId + ".epub");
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
}
