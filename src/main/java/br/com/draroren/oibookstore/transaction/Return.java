/*
 * Keeps a pending rented-book return as a provider row keyed by book id, owner and format, and
 * retries it from the tracker thread. executeTransaction asks DrarorenManager to return the book.
 * On success, or once the stored counter reaches the limit, the row is deleted. Otherwise the
 * counter is raised and written back, so a reload keeps it. saveReturn and exists let callers
 * store the return and check for it before queueing.
 */
package br.com.draroren.oibookstore.transaction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.DrarorenManager;
import br.com.draroren.oibookstore.providers.BooksProvider;

public class Return implements Transaction {

    private final int bookId;
    private final String owner;
    private final int format;
    /**
     * Failed attempts so far. It is not final because executeTransaction raises it after each
     * failure.
     */
    private int counter;
    private static final int LIBRARY_TRANSACTION_MAXIMUM_RETRIES = 10;
    /**
     * Same three-column match as Operation's; every query, update and delete passes bookId, owner
     * and format in this order.
     */
    private static final String IDENTIFY_RETURN = BooksProvider.LibraryReturn.BOOK_ID.getColumnName() + "=? AND " +
            BooksProvider.LibraryReturn.OWNER.getColumnName() + "=? AND " +
            BooksProvider.LibraryReturn.FORMAT.getColumnName() + "=?";

    private final DrarorenManager mDraroren;

    public Return(int bookId, String owner, int format, int counter) {
        this.bookId = bookId;
        this.owner = owner;
        this.format = format;
        this.counter = counter;
        mDraroren = DrarorenManager.getInstance();
    }

    public ContentValues getContentValues(ContentValues cv) {
        cv.put(BooksProvider.LibraryReturn.BOOK_ID.getColumnName(), bookId);
        cv.put(BooksProvider.LibraryReturn.OWNER.getColumnName(), owner);
        cv.put(BooksProvider.LibraryReturn.FORMAT.getColumnName(), format);
        cv.put(BooksProvider.LibraryReturn.COUNTER.getColumnName(), counter);

        return cv;
    }

    @Override
    public boolean executeTransaction(Context context, ContentValues cv) {
        boolean success;

        // Example: starting at counter 0, ten failures raise it to 10, and each returns false so
        // the tracker queues the return again. The eleventh call deletes the row whatever the
        // result.
        Result returnBookResult = mDraroren.returnRentedBook(owner, bookId);
        // The row is deleted on success or once counter reaches 10; either way the transaction is
        // over, so the tracker does not queue it again.
        if (returnBookResult.isSuccess() || (counter >= LIBRARY_TRANSACTION_MAXIMUM_RETRIES)) {
            deleteReturn(context);
            success = true;
        } else {
            if (counter < LIBRARY_TRANSACTION_MAXIMUM_RETRIES) {
                counter++;
                // Writing the raised counter back means a restart resumes from it instead of 0;
                // updateReturn clears the shared ContentValues afterwards.
                updateReturn(context, cv);
            }

            success = false;
        }

        return success;
    }

    public boolean exists(Context context) {
        boolean exists = false;
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(BooksProvider.CONTENT_URI_LIBRARY_RETURN, BooksProvider.SQL_SELECT_ALL_LIBRARY_RETURN_INFO,
                IDENTIFY_RETURN, new String[]{String.valueOf(this.bookId), this.owner, String.valueOf(this.format)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                exists = true;
            }
            c.close();
        }

        return exists;
    }

    public void saveReturn(Context context) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        try {
            cr.insert(BooksProvider.CONTENT_URI_LIBRARY_RETURN, getContentValues(cv));
        } finally {
            cv.clear();
        }
    }

    private void deleteReturn(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(BooksProvider.CONTENT_URI_LIBRARY_RETURN, IDENTIFY_RETURN,
                new String[]{String.valueOf(this.bookId), this.owner, String.valueOf(this.format)});
    }

    private void updateReturn(Context context, ContentValues cv) {
        ContentResolver cr = context.getContentResolver();

        try {
            cr.update(BooksProvider.CONTENT_URI_LIBRARY_RETURN, getContentValues(cv),
                    IDENTIFY_RETURN,
                    new String[]{String.valueOf(this.bookId), this.owner, String.valueOf(this.format)});
        } finally {
            cv.clear();
        }
    }
}
