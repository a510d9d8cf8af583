/*
 * Keeps a pending library download as a provider row keyed by book id, owner token and format, and
 * drives it from the tracker thread. executeTransaction moves the state from new to
 * file-available, then hands the book to DownloadManager and marks it done, counting a retry on
 * each pass where the token is empty. When the operation is done or out of retries, the row is
 * deleted. When retries run out, BookFacade is also told the transaction failed. saveOperation,
 * exists and the private update and delete helpers all match the same row through
 * IDENTIFY_OPERATION.
 */
package br.com.draroren.oibookstore.transaction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.models.DownloadManager;
import br.com.draroren.oibookstore.models.Facade;
import br.com.draroren.oibookstore.models.book.BookFacade;
import br.com.draroren.oibookstore.providers.BooksProvider;
import br.com.draroren.oibookstore.util.MBooksConfig;

import com.draroren.corelibrary.util.VLog;

public class Operation implements Transaction {

    private static final String TAG = "Operation";

    public static final int LIBRARY_TRANSACTION_FILE_AVAILABLE = 1;
    public static final int LIBRARY_NEW_TRANSACTION = 0;
    public static final int LIBRARY_TRANSACTION_DONE = 2;
    private static final int LIBRARY_TRANSACTION_MAXIMUM_RETRIES = 10;
    /**
     * Matches one row by book id, owner and format. Every caller passes its selection arguments in
     * that same order, so reordering the clauses here means reordering every argument array.
     */
    private static final String IDENTIFY_OPERATION = BooksProvider.LibraryOperation.BOOK_ID.getColumnName() + "=? AND " +
            BooksProvider.LibraryOperation.OWNER.getColumnName() + "=? AND " +
            BooksProvider.LibraryOperation.FORMAT.getColumnName() + "=?";

    int bookId;
    int state;
    String token;
    String urlFilePath;
    BookFacade.TYPE operationType;
    int format;
    /**
     * Retries spent so far. It is stored with the row, so a reloaded operation resumes its count
     * instead of starting at zero.
     */
    int counter;

    public Operation(int bookId, int format, int state, String locator, BookFacade.TYPE operationType,
                     String acsm, int counter) {
        this.bookId = bookId;
        this.format = format;
        this.state = state;
        this.token = locator;
        this.urlFilePath = acsm;
        this.operationType = operationType;
        this.counter = counter;
    }

    /**
     * Fills the caller's ContentValues and returns that same object. The operation type is stored
     * as its enum ordinal, which loadPendingOperations maps back to BUY, or to RENT for any other
     * value.
     */
    public ContentValues getContentValues(ContentValues cv) {
        cv.put(BooksProvider.LibraryOperation.OWNER.getColumnName(), token);
        cv.put(BooksProvider.LibraryOperation.BOOK_ID.getColumnName(), bookId);
        cv.put(BooksProvider.LibraryOperation.FORMAT.getColumnName(), format);
        cv.put(BooksProvider.LibraryOperation.CURRENT_STATE.getColumnName(), state);
        cv.put(BooksProvider.LibraryOperation.ACSM_FILE_PATH.getColumnName(), urlFilePath);
        cv.put(BooksProvider.LibraryOperation.OPERATION.getColumnName(), operationType.ordinal());
        cv.put(BooksProvider.LibraryOperation.COUNTER.getColumnName(), counter);

        return cv;
    }

    @Override
    public boolean executeTransaction(Context context, ContentValues cv) {
        boolean success = false;

        VLog.d(TAG, "<LibraryManager> Executing Library transaction.");
        // Example: with state 0 and an empty token, the first pass moves to state 1, then each
        // pass adds one to counter until it reaches 10. The loop then ends, the row is deleted and
        // the failure is reported. With a non-empty token, state 0 becomes 1, then the download is
        // queued and state becomes 2.
        do {
            switch (state) {
                case Operation.LIBRARY_NEW_TRANSACTION:
                    VLog.d(TAG, "<LibraryManager> Library transaction ID received.");
                    state = Operation.LIBRARY_TRANSACTION_FILE_AVAILABLE;
                    break;
                case Operation.LIBRARY_TRANSACTION_FILE_AVAILABLE:
                    // The download starts when the owner token is present; urlFilePath is passed
                    // along but not checked.
                    if (!TextUtils.isEmpty(token)) {
                        VLog.d(TAG, "<LibraryManager> Library url file path received, starting download from book with id: [" + bookId + "]");
                        DownloadManager.getInstance().addDownload(bookId, format, token, urlFilePath);
                        state = Operation.LIBRARY_TRANSACTION_DONE;
                    } else {
                        counter++;
                    }
                    break;
            }
        } while (state != Operation.LIBRARY_TRANSACTION_DONE &&
                counter < LIBRARY_TRANSACTION_MAXIMUM_RETRIES);

        if ((state != Operation.LIBRARY_TRANSACTION_DONE) && (counter < LIBRARY_TRANSACTION_MAXIMUM_RETRIES)) {
            updateOperation(context, cv);
        } else {
            if (MBooksConfig.Logging) {
                Log.d(TAG, "DBG - <LibraryManager> Remove transaction INFO from bookId: [" + this.bookId + "]");
            }
            deleteOperation(context);
            // Only exhausted retries report a failure; a completed download deletes its row
            // without notifying.
            if (counter >= LIBRARY_TRANSACTION_MAXIMUM_RETRIES) {
                BookFacade.getInstance(Facade.getInstance()).notifyLibraryTransactionStatus(context, false, this.bookId);
            }

            // Returning true tells the tracker not to queue this operation again.
            success = true;
        }

        return success;
    }

    public boolean exists(Context context) {
        boolean exists = false;
        ContentResolver cr = context.getContentResolver();
        // A non-null cursor with at least one row means the operation is already stored; the
        // cursor is closed either way.
        Cursor c = cr.query(BooksProvider.CONTENT_URI_LIBRARY_OPERATION, BooksProvider.SQL_SELECT_ALL_LIBRARY_OPERATION_INFO,
                IDENTIFY_OPERATION, new String[]{String.valueOf(this.bookId), this.token, String.valueOf(this.format)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                exists = true;
            }
            c.close();
        }

        return exists;
    }

    public void saveOperation(Context context) {
        VLog.d(TAG, "Saving LibraryManager Operation.");
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        try {
            // Inserts a new row. This method does not call exists itself, so callers decide
            // whether to check first.
            cr.insert(BooksProvider.CONTENT_URI_LIBRARY_OPERATION, getContentValues(cv));
        } finally {
            cv.clear();
        }
    }

    /**
     * Clearing the passed ContentValues afterwards matters because the tracker reuses one instance
     * for every transaction. Without it, leftover columns would carry into the next write.
     */
    private void updateOperation(Context context, ContentValues cv) {
        ContentResolver cr = context.getContentResolver();
        try {
            cr.update(BooksProvider.CONTENT_URI_LIBRARY_OPERATION, getContentValues(cv),
                    IDENTIFY_OPERATION,
                    new String[]{String.valueOf(this.bookId), this.token, String.valueOf(this.format)});
        } finally {
            cv.clear();
        }
    }

    private void deleteOperation(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(BooksProvider.CONTENT_URI_LIBRARY_OPERATION, IDENTIFY_OPERATION,
                new String[]{String.valueOf(this.bookId), this.token, String.valueOf(this.format)});
    }
}
