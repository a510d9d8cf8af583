/*
 * Runs queued library transactions one at a time on a worker thread and holds them while the
 * network is down. init stores the context and registers with NetworkManager, and it must come
 * before run, which reloads stored operations and returns from the provider and then blocks on the
 * queue. A transaction that returns false goes to the tail of the queue after a one-second pause.
 * A TransactionStopper ends the loop. update, called by NetworkManager, sets the network flag and
 * wakes the waiting worker through this object's monitor.
 */
package br.com.draroren.oibookstore.transaction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import br.com.draroren.oibookstore.models.book.BookFacade;
import br.com.draroren.oibookstore.providers.BooksProvider;
import br.com.draroren.oibookstore.util.MBooksConfig;

import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;

public class TransactionTracker implements Runnable, Observer {

    private static final String TAG = "TransactionTracker";

    private Context mContext;

    /**
     * Shared between producers calling addTransaction and the single consumer in run; take blocks
     * while the queue is empty.
     */
    private final LinkedBlockingQueue<Transaction> trackerQueue = new LinkedBlockingQueue<>();

    /**
     * One ContentValues reused for every transaction; Operation and Return clear it after their
     * writes so values do not carry over.
     */
    private final ContentValues mCV = new ContentValues();
    /**
     * Both flags are volatile and also written under this object's lock, because run reads them
     * inside synchronized(this) while update runs on the notifier's thread.
     */
    private volatile boolean mIsNetworkAvailable;
    private volatile boolean mIsWaitingNotification;

    public void init(Context context) {
        this.mContext = context;
        // Seeds the flag from current connectivity, so a tracker started offline waits before its
        // first transaction instead of waiting for a change event.
        this.mIsNetworkAvailable = NetworkUtil.isNetworkAvailable(context);

        NetworkManager.getInstance(this.mContext).addObserver(this);

        VLog.d(TAG, "Initialized TransactionTracker");
    }

    public String getThreadName() {
        return TAG;
    }

    public void addTransaction(Transaction transaction) {
        // Holding the queue lock keeps a single addition from landing in the middle of a batch
        // added by loadPendingOperations or loadPendingReturns.
        synchronized (trackerQueue) {
            VLog.d(TAG, "addTransaction");
            trackerQueue.add(transaction);
        }
    }

    public void run() {
        if (MBooksConfig.Logging) {
            Log.d(TAG, "DBG - <LibraryManager> Starting TransactionTracker thread.");
        }

        // Rows left in the provider are queued before any new work, operations first, then
        // returns; mContext must already be set by init.
        loadPendingOperations();
        loadPendingReturns();

        Transaction t;
        while (true) {
            try {
                // This function is on an different thread. It will block the queue
                // until there are available transactions to be executed.
                if (MBooksConfig.Logging) {
                    Log.d(TAG, "DBG - <LibraryManager> Reading queue to get a new library transaction to process.");
                }
                t = trackerQueue.take();

                if (t instanceof TransactionStopper) {
                    if (MBooksConfig.Logging) {
                        Log.d(TAG, "DBG - <LibraryManager> TransactionStopper received.");
                    }
                    break;
                }

                synchronized (this) {
                    // The outer loop rechecks connectivity after each wake. The inner loop keeps
                    // waiting through spurious wakeups until update clears mIsWaitingNotification.
                    while (!mIsNetworkAvailable) {
                        VLog.d(TAG, "Transaction Thread is waiting the network connection.");
                        mIsWaitingNotification = true;
                        while (mIsWaitingNotification) {
                            // Stop and wait for notification.
                            wait();
                        }
                    }
                }

                if (MBooksConfig.Logging) {
                    Log.d(TAG, "DBG - <LibraryManager> Running Transaction.");
                }

                // A false result puts the transaction at the tail, so other queued work runs
                // before it is retried. The one-second sleep spaces out retries when it is the
                // only item.
                if (!t.executeTransaction(mContext, mCV)) {
                    trackerQueue.add(t);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ie) {
                // An interrupt is logged and the loop carries on; only a TransactionStopper ends
                // it.
                Log.e(TAG, "DBG - <LibraryManager> InterruptedException on TransactionTracker.", ie);
            }
        }

        if (MBooksConfig.Logging) {
            Log.d(TAG, "DBG - <LibraryManager> Stopping TransactionTracker thread.");
        }
    }

    public void loadPendingOperations() {
        if (MBooksConfig.Logging) {
            Log.d(TAG, "DBG - <LibraryManager> Loading pending operations from library.");
        }
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(BooksProvider.CONTENT_URI_LIBRARY_OPERATION, BooksProvider.SQL_SELECT_ALL_LIBRARY_OPERATION_INFO,
                null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int idxId = c.getColumnIndex(BooksProvider.LibraryOperation.BOOK_ID.getColumnName());
                int idxToken = c.getColumnIndex(BooksProvider.LibraryOperation.OWNER.getColumnName());
                int idxFormat = c.getColumnIndex(BooksProvider.LibraryOperation.FORMAT.getColumnName());
                int idxOperation = c.getColumnIndex(BooksProvider.LibraryOperation.OPERATION.getColumnName());
                int idxCurrentState = c.getColumnIndex(BooksProvider.LibraryOperation.CURRENT_STATE.getColumnName());
                int idxFilePath = c.getColumnIndex(BooksProvider.LibraryOperation.ACSM_FILE_PATH.getColumnName());
                int idxCounter = c.getColumnIndex(BooksProvider.LibraryOperation.COUNTER.getColumnName());
                synchronized (trackerQueue) {
                    do {
                        // The stored operation value becomes BUY only when it equals BUY's
                        // ordinal; any other value is treated as RENT.
                        trackerQueue.add(new Operation(c.getInt(idxId),
                                c.getInt(idxFormat),
                                c.getInt(idxCurrentState),
                                c.getString(idxToken),
                                c.getInt(idxOperation) == BookFacade.TYPE.BUY.ordinal() ? BookFacade.TYPE.BUY : BookFacade.TYPE.RENT,
                                c.getString(idxFilePath), c.getInt(idxCounter)));
                    } while (c.moveToNext());
                }
            }
            c.close();
        }
    }

    public void loadPendingReturns() {
        if (MBooksConfig.Logging) {
            Log.d(TAG, "DBG - <LibraryManager> Loading pending returns from library.");
        }
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(BooksProvider.CONTENT_URI_LIBRARY_RETURN, BooksProvider.SQL_SELECT_ALL_LIBRARY_RETURN_INFO,
                null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int idxId = c.getColumnIndex(BooksProvider.LibraryReturn.BOOK_ID.getColumnName());
                int idxPhoneNumber = c.getColumnIndex(BooksProvider.LibraryReturn.OWNER.getColumnName());
                int idxFormat = c.getColumnIndex(BooksProvider.LibraryReturn.FORMAT.getColumnName());
                int idxCounter = c.getColumnIndex(BooksProvider.LibraryReturn.COUNTER.getColumnName());
                synchronized (trackerQueue) {
                    do {
                        trackerQueue.add(new Return(c.getInt(idxId),
                                c.getString(idxPhoneNumber),
                                c.getInt(idxFormat),
                                c.getInt(idxCounter)));
                    } while (c.moveToNext());
                }
            }
            c.close();
        }
    }

    /**
     * Clearing the queue first makes the stopper the next item taken. The provider rows of the
     * dropped transactions stay, so the next run reloads them.
     */
    public void stopTracker() {
        VLog.d(TAG, "<LibraryManager> Adding stop tracker object into the queue.");
        trackerQueue.clear();
        trackerQueue.add(new TransactionStopper());
        NetworkManager.getInstance(mContext).deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        if ((observable instanceof NetworkManager) && (data != null)) {
            synchronized (this) {
                // data is cast to Boolean. A false value does not stop the worker at once; it
                // blocks when it next reaches the wait loop.
                mIsNetworkAvailable = (Boolean) data;

                if (mIsNetworkAvailable) {
                    // Clearing the flag before notify lets the inner wait loop exit; notify alone
                    // would wake the worker only for it to wait again.
                    mIsWaitingNotification = false;
                    notify();
                }
            }
        }
    }
}
