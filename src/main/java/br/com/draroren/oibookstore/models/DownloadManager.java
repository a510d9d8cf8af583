/*
 * Runs book and magazine downloads one at a time on a single background thread, keeping each
 * request as a row in the BooksProvider download table so that pending work is reloaded into the
 * in-memory queue on init and survives restarts. addDownload inserts the row and queues it; run
 * takes items, blocks while the network is reported down until update signals it is back, decrypts
 * the stored URL and hands it to Downloader. Success, or a failure with no retries left, deletes
 * the row and notifies the magazine or book layer and the notification bar; earlier failures
 * rewrite the row with a higher counter and requeue it. init must run before the other methods,
 * since they use the context it stores, and finish stops the thread with a sentinel entry.
 */
package br.com.draroren.oibookstore.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.MyBooksActivity;
import br.com.draroren.oibookstore.crypto.CryptoManager;
import br.com.draroren.oibookstore.models.book.BookFacade;
import br.com.draroren.oibookstore.models.magazine.LocalMagazineManager;
import br.com.draroren.oibookstore.providers.BooksProvider;
import br.com.draroren.oibookstore.util.MBooksConfig;

import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloadManager implements Runnable, Observer 
{
    private static final String TAG = "DownloadManager";
    public static final String DOWNLOADED_BOOK_FILE_PATH = "%s/books/available";

    private static final String USER_ID_WHERE_CLAUSE = BooksProvider.Download.OWNER.getColumnName() + "=?";
    /**
     * Highest counter value that still earns a retry: a download starting at counter 0 is
     * attempted up to 11 times, being requeued after failures at counters 0 through 9 and
     * abandoned when it fails at counter 10.
     */
    private static final int DOWNLOAD_MANAGER_MAXIMUM_RETRIES = 10;

    private Context mContext;
    /**
     * Last known connectivity state, seeded in init and then written by update; the download
     * thread reads it before each download, hence volatile.
     */
    private volatile boolean mIsNetworkAvailable;
    
    //
    // Downloading state.
    //
    private volatile boolean mDownloadInProgress;

    /**
     * Thread that executes run(); created and started in init.
     */
    private Thread mDownloadThread;

    //
    // Downloading queue. Manages all download requests.
    //
    private final LinkedBlockingQueue<Download> mDownloadQueue = 
        new LinkedBlockingQueue<Download>();

    private DrarorenManager mDraroren;
    /**
     * Scratch ContentValues shared by addDownload and updateDownload; each use locks it, fills it
     * through Download.getContentValues and clears it in finally, so a later write never carries
     * columns left over from an earlier one.
     */
    private final ContentValues mCV = new ContentValues();

    private static DownloadManager INSTANCE;

    /**
     * True only while the download thread is parked in wait() for a connectivity change; update
     * clears it before notifying, and the while loop around wait() rechecks it so a spurious
     * wakeup does not let the thread continue.
     */
    private volatile boolean mIsWaitingNotification = false;
    
    private final Downloader mDownloader;

    /**
     * Created lazily under the class lock so concurrent callers share one instance; init must
     * still be called before use.
     */
    public static synchronized DownloadManager getInstance() 
    {
        if (INSTANCE == null)
            INSTANCE = new DownloadManager();

        return INSTANCE;
    }

    private DownloadManager() 
    {
        super();
        mDownloader = Downloader.getInstance();
    }
    
    /**
     * Stores the context, prepares the Downloader, subscribes to NetworkManager for connectivity
     * changes and starts the worker thread. The thread starts before loadPendingDownloads, which
     * is harmless because it just blocks on take until stored rows land in the queue.
     */
    public void init(final Context ctx)
    {
        mContext = ctx;
        mDownloader.init(ctx);
        
        mDownloadInProgress = false;
        
        mDraroren = DrarorenManager.getInstance(); 
    
        VLog.d(TAG, "Registering on NetworkManager");
        
        mIsNetworkAvailable = NetworkUtil.isNetworkAvailable(ctx);
        NetworkManager.getInstance(mContext).addObserver(this);
        
        VLog.d(TAG , "DBG - Starting DownloadManager");
        
        mDownloadThread = new Thread(this, "DownloadManager");
        mDownloadThread.start();
        loadPendingDownloads();
    }
    
    /**
     * Unsubscribes from network changes, clears the Downloader's notification and then queues the
     * exit sentinel; an item already being downloaded is not interrupted.
     */
    public void finish()
    {
        NetworkManager.getInstance(mContext).deleteObserver(this);
        VLog.d(TAG , "DBG - Unregistering on NetworkManager");
        
        mDownloader.finish();
        stopDownloadManager();
    }

    /**
     * Read from other threads; true only from the moment run picks up an item until that iteration
     * ends.
     */
    public boolean isDownloadInProgress() 
    {
        return mDownloadInProgress;
    }

    public void setDownloadInProgress(boolean c)
    {
        mDownloadInProgress = c;
    }

    /**
     * Reloads every stored download row into the queue; the token argument is not used here.
     */
    public void setUserId(final String token) 
    {
        loadPendingDownloads();
    }
    
    /**
     * Posts the failure notification under id 0, the same id showDownloadDone uses, with an empty
     * Intent.
     */
    public void showDownloadError()
    {
        Resources res = mContext.getResources();
        
        NotificationBar notify = NotificationBar.getInstance(mContext);
        notify.createNotification(0, android.R.drawable.presence_busy, res.getString(R.string.downl_error_small_notif_msg));
        notify.update(res.getString(R.string.downl_error_main_notif_msg), res.getString(R.string.downl_error_desc_notif_msg), new Intent());
    }
    
    /**
     * Posts a completion notification under id 0 whose Intent opens MyBooksActivity, clearing
     * activities above it if it is already in the task.
     */
    public void showDownloadDone()
    {
        NotificationBar notify = NotificationBar.getInstance(mContext);
        Intent intent = new Intent(mContext, MyBooksActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notify.createNotification(0, android.R.drawable.stat_sys_download_done, "Livro baixado com sucesso!");
        notify.update("Livro baixado com sucesso.", "Ir para Meus Livros.", intent);
    }
    
    /**
     * Persists the request first, with state NEW and counter 0, and only then queues it, so the
     * row exists before the thread can finish the download and delete it. urlFilePath is expected
     * in encrypted form, since run decrypts it with CryptoManager before downloading.
     */
    public void addDownload(final int bookId, final int format, final String token, final String urlFilePath)
    {
        Log.d(TAG , "DBG - Adding book " + bookId + " to download ");

        ContentResolver cr = mContext.getContentResolver();
        final Download d = new Download(bookId, format, token, Download.DOWNLOAD_STATE_NEW, urlFilePath, 0);
        synchronized (mCV)
        {
            try 
            { 
                cr.insert(BooksProvider.CONTENT_URI_DOWNLOAD, d.getContentValues(mCV));
            } 
            finally 
            {
                mCV.clear();
            }
        }
       
        synchronized (mDownloadQueue)
        {
            mDownloadQueue.add(d);
        }
    }

    /**
     * Writes the current state and retry counter back to the row matched by owner token and book
     * id, so after a restart the download resumes with the same counter.
     */
    private void updateDownload(final Download d)
    {
        ContentResolver cr = mContext.getContentResolver();
        synchronized (mCV)
        {
            try
            {
                cr.update(BooksProvider.CONTENT_URI_DOWNLOAD, 
                    d.getContentValues(mCV), 
                    BooksProvider.SELECTION_DOWNLOADED_BOOK, 
                    new String[] { d.token, String.valueOf(d.bookId) });
            } 
            finally 
            {
                mCV.clear();
            }
        }
    }

    /**
     * Deletes the row matched by token and book id; the queue entry itself was already removed by
     * take in run.
     */
    private void removeDownload(final Download d)
    {
        if (MBooksConfig.Logging)
            Log.d(TAG , "DBG - Deleting book from Download Queue.");

        ContentResolver cr = mContext.getContentResolver();
        cr.delete(BooksProvider.CONTENT_URI_DOWNLOAD,
            BooksProvider.SELECTION_DOWNLOADED_BOOK,
            new String[] { d.token, String.valueOf(d.bookId) });
    }

    /**
     * Queries all download rows and queues each as a Download with its stored state and counter,
     * in cursor order and under the queue lock; a null cursor or an empty table queues nothing.
     */
    private void loadPendingDownloads()
    {
        VLog.d(TAG, "DBG - < DownloadManager > Loading pending downloads");

        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = 
                cr.query(BooksProvider.CONTENT_URI_DOWNLOAD, 
                        BooksProvider.SQL_SELECT_ALL_DONWLOAD_INFO, 
                        null, 
                        null, 
                        null);

        if (cursor == null)
            return;

        if (cursor.moveToFirst())
        {
            int colBookId = cursor.getColumnIndex(BooksProvider.Download.BOOK_ID.getColumnName());
            int colToken = cursor.getColumnIndex(BooksProvider.Download.OWNER.getColumnName());
            int colFormat = cursor.getColumnIndex(BooksProvider.Download.FORMAT.getColumnName());
            
            int colFilePath = cursor.getColumnIndex(BooksProvider.Download.URL_FILE_PATH.getColumnName());
            int colDownloadState = cursor.getColumnIndex(BooksProvider.Download.DOWNLOAD_STATE.getColumnName());
            int colCounter = cursor.getColumnIndex(BooksProvider.Download.COUNTER.getColumnName());
            
            synchronized (mDownloadQueue) 
            {
                do
                {
                    Download download = new Download(cursor.getInt(colBookId),
                                                     cursor.getInt(colFormat),
                                                     cursor.getString(colToken),
                                                     cursor.getInt(colDownloadState),
                                                     cursor.getString(colFilePath),
                                                     cursor.getInt(colCounter));
                    mDownloadQueue.add(download);
                } 
                while (cursor.moveToNext());
            }
        }
        
        cursor.close();
    }

    /**
     * Clears pending items so the sentinel is the next thing taken, then calls update with true as
     * if connectivity had returned, which wakes the thread if it is waiting for the network. In
     * that case the item it took before waiting is still downloaded before the sentinel is
     * reached.
     */
    private void stopDownloadManager()
    {
        VLog.d(TAG, "DBG - < DownloadManager > Stopping DownloadManager");
        synchronized (mDownloadQueue)
        {
            mDownloadQueue.clear();
            // A bookId of -1 tells the download thread to exit.
            mDownloadQueue.add(new Download(-1,0,null, Download.DOWNLOAD_STATE_NEW,null, 0));
        }
        
        update(null, true);
    }
    
    /**
     * take blocks until an item arrives, so the thread idles while the queue is empty.
     * Interruptions are logged and the loop continues; the finally block resets the in-progress
     * flag after every item, including the sentinel, because finally also runs on break.
     */
    @Override
    public void run() 
    {
        VLog.d(TAG, "DBG - < DownloadManager > Starting DownloadManager thread.");
        
        while (true) 
        {
            try 
            {
                VLog.d(TAG, "DBG - < DownloadManager > Reading queue to get a new download to process.");

                final Download current = mDownloadQueue.take();
                if (current.bookId == -1)
                {
                    VLog.d(TAG, "DBG - < DownloadManager > Exiting DownloadManager.");
                    // bail
                    break;
                }
                
                VLog.d(TAG, "DBG - < DownloadManager > Downloading book [ " + current.bookId + "]");
                
                // Locking on this matches the synchronized update method, so the check of
                // mIsNetworkAvailable and the call to wait() cannot miss a notify sent in between.
                synchronized (this) 
                {
                    if (!mIsNetworkAvailable)
                    {
                        VLog.d(TAG, "DBG - < DownloadManager > Entering in waiting mode, now we should expect a data connection change.");
                        mIsWaitingNotification = true;
                        while (mIsWaitingNotification)
                        {
                            wait();
                        }
                    }
                }
                
                setDownloadInProgress(true);
                // Changed in memory only; the database row keeps its stored state.
                current.state = Download.DOWNLOAD_STATE_INPROGRESS;

                VLog.d(TAG, "DBG - < DownloadManager > Download INPROGRESS book [ " + current.bookId + "]");
                
                // Local file name: book id plus extension, e.g. book 42 with format 256 gives
                // "42.pdf", a magazine edition (format 0) "42.zip", any other format "42.epub".
                final StringBuilder stb = new StringBuilder(String.valueOf(current.bookId));
                stb.append((current.format == 256) ? ".pdf" : (current.format == 0) ? ".zip" : ".epub");
                
                // The stored URL is decrypted just before use; a non-null result is the saved
                // file's path, which the book or magazine layer receives below.
                final String result = mDownloader.downloadFile(CryptoManager.getInstance().decryptAsymData(current.urlFilePath), stb.toString());
                
                VLog.d(TAG, "DBG - < DownloadManager > Downloader response received for book [ " + current.bookId + "]");
                
                if (result != null)
                {
                    VLog.d(TAG, "DBG - < DownloadManager > Final download for book:" + current.bookId + " result: SUCCESS.");
                    
                    //Remove downloaded book from queue.
                    removeDownload(current);
                    
                    //Update status on screen
                    if (current.format == 0) {
                        // Format 0 marks a magazine edition and is reported to
                        // LocalMagazineManager; every other format goes to BookFacade.
                        LocalMagazineManager.getInstance().setDownloadStatus(mContext, true, current.bookId, result);
                    } else {
                        BookFacade.getInstance(Facade.getInstance()).notifyDownloadStatus(mContext, true, current.bookId, result);
                    }
                    
                    showDownloadDone();
                }
                else
                {
                    Log.e(TAG, "DBG - < DownloadManager > Final download result: FAILED.");
                    
                    // With counter starting at 0, failures at counters 0 to 9 each bump it and
                    // requeue the item at the tail, behind other pending downloads, so one failing
                    // item does not hold up the rest.
                    if (current.counter < DOWNLOAD_MANAGER_MAXIMUM_RETRIES)
                    {
                        Log.e(TAG, "DBG - < DownloadManager > Lets try again to download book: [" + current.bookId + "]");
                        current.state = Download.DOWNLOAD_STATE_NEW;
                        current.counter++;
                        // Persisted before requeueing so the raised counter survives a restart.
                        updateDownload(current);
                        
                        synchronized (mDownloadQueue)
                        {
                            mDownloadQueue.add(current);
                        }
                    }
                    else
                    {
                        Log.e(TAG, "DBG - < DownloadManager > Giving up to download the book: [" + current.bookId + "] download result: [ ERROR_DOWNLOAD ]");
                        // Final failure: shows the error, deletes the row so it is not reloaded on
                        // the next init, and reports false with a null path.
                        showDownloadError();
                        removeDownload(current);
                        // Notify UI that the downloading has been cancelled.
                        if (current.format == 0) {
                            LocalMagazineManager.getInstance().setDownloadStatus(mContext, false, current.bookId, null);
                        } else {
                            BookFacade.getInstance(Facade.getInstance()).notifyDownloadStatus(mContext, false, current.bookId, null);
                        }
                    }
                }
            } 
            catch (final InterruptedException ie) 
            {
                Log.e(TAG, "DBG - < DownloadManager > InterruptedException when downloading file.", ie);
            }
            finally
            {
                setDownloadInProgress(false);
            }
        }
        
        VLog.d(TAG, "DBG - < DownloadManager > Stopping DownloadManager thread.");
    }
    
    /**
     * Convenience method to allow us to parse a Download object
     * out of the database.
     */
    private class Download 
    {
        /**
         * The value -1 is reserved for the exit sentinel that run checks for.
         */
        public final int bookId;
        public final int format;
        /**
         * Value of the OWNER column; together with bookId it selects the row on update and delete.
         */
        public final String token;
      
        /**
         * Encrypted download URL, decrypted in run.
         */
        public final String urlFilePath;
        public int state;
        /**
         * Number of failed attempts so far, compared with DOWNLOAD_MANAGER_MAXIMUM_RETRIES.
         */
        public int counter;

        public static final int DOWNLOAD_STATE_NEW        = 0;
        public static final int DOWNLOAD_STATE_INPROGRESS = 1;
        
        public Download(final int bookId,
                        final int format,
                        final String token,
                        final int state,
                        final String urlFilePath,
                        final int retryCounter)
        {
            super();
            this.bookId = bookId;
            this.format = format;
            
            this.token   = token;
            this.state   = state;
            
            this.urlFilePath = urlFilePath;
            this.counter = retryCounter;
        }

        //Convenience method to create an equivalent
        //ContentValues object out of a Download object.
        public ContentValues getContentValues(final ContentValues cv) 
        {
            // Fills the caller's ContentValues instead of a new one so the shared mCV can be
            // reused; six columns are put and the same object is returned.
            cv.put(BooksProvider.Download.BOOK_ID.getColumnName(), bookId);
            cv.put(BooksProvider.Download.OWNER.getColumnName(), token);
            cv.put(BooksProvider.Download.FORMAT.getColumnName(), format);
            
            cv.put(BooksProvider.Download.URL_FILE_PATH.getColumnName(), urlFilePath);
            cv.put(BooksProvider.Download.DOWNLOAD_STATE.getColumnName(), state);
            cv.put(BooksProvider.Download.COUNTER.getColumnName(), counter);
            
            return cv;
        }
    }

    /**
     * @see java.util.Observer.update
     */
    @Override
    public synchronized void update(Observable observable, Object data) 
    {
        // Called by NetworkManager with a Boolean connectivity flag and by stopDownloadManager
        // with true. It holds the same monitor as the wait in run, and wakes the thread only when
        // the network is reported up while the thread is actually waiting.
        mIsNetworkAvailable = (Boolean)data;
        
        if (mIsNetworkAvailable && mIsWaitingNotification)
        {
            VLog.d(TAG , "DBG - Notificando DonwloadManager data connection.");
            
            mIsWaitingNotification = false;
            notify();
        }
    }
}
