/*
 * Downloads one file into the books/available directory under the app's external media path and
 * mirrors its progress in the notification bar. downloadFile builds a progress callback, hands the
 * transfer to Utils.downloadFile and returns its result, a file path or null, which
 * DownloadManager treats as success or failure. init must run first so the context and
 * NotificationBar are set, and finish clears the notification.
 */
package br.com.draroren.oibookstore.models;

import android.content.Context;
import android.content.Intent;

import br.com.draroren.oibookstore.activities.Callback;
import br.com.draroren.oibookstore.util.Utils;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;

/**
 * This class is responsible to download files.
 * 
 */
public class Downloader
{
    private static final String TAG = "Downloader";
    public static final String DOWNLOADED_BOOK_FILE_PATH = "%s/books/available";

    private NotificationBar mNotification;
    private Context mContext;

    private static Downloader INSTANCE;

    public static synchronized Downloader getInstance() 
    {
        if (INSTANCE == null)
            INSTANCE = new Downloader();

        return INSTANCE;
    }

    private Downloader()
    {
        mNotification = null;
    }

    public void init(final Context ctx)
    {
        mContext = ctx;
        mNotification = NotificationBar.getInstance(mContext);
    }

    public void finish()
    {
        if (mNotification != null)
        {
            VLog.d(TAG , "DBG - Cleaning notification area.");
            mNotification.clear();
        }
    }

    public String downloadFile(final String urlString,final String fileName)
    {
        final Callback progressCb = new Callback()
        {
            // Last value published; each downloadFile call creates a new callback, so it starts at
            // 0 for every file.
            int lastProgress = 0;

            @Override
            public void executionResult(long id, Object result)
            {
            }

            @Override
            public void executionProgress(long id, int progress, int status)
            {
                switch(status)
                {
                    // download started
                    case 0:
                        lastProgress = 0;
                        
                        publishProgress(0);
                        break;

                    // download in progress
                    case 1:

                        // Throttles updates to steps of at least ten points: with lastProgress 20,
                        // a progress of 29 is skipped, while 30 is published and becomes the new
                        // lastProgress.
                        final int delta = progress - lastProgress;
                        if (delta > 9)
                        {
                            publishProgress(progress);
                            lastProgress = progress;
                        }
                        break;

                    // download finished
                    case 2:
                        // Completion is always shown as 100, whatever the last reported progress
                        // was.
                        publishProgress(100);
                        break;

                    default:
                        break;
                }
            }
        };

        // Target directory: a base path P becomes P/books/available.
        final String downloadedFilePath = String.format(DOWNLOADED_BOOK_FILE_PATH, FileUtil.getExternalMediaAppPath(mContext));
        final String downloadedFile = Utils.downloadFile(urlString, downloadedFilePath, fileName, progressCb);

        return downloadedFile;
    }

    /**
     * Informs the download progress to the Notification bar.
     */
    public void publishProgress(int progress)
    {
        // Progress 0 creates notification id 1 with an empty Intent; later updates pass a null
        // Intent. mNotification stays null until init, so init must come first.
        if (progress == 0)
        {
            mNotification.createNotification(1, android.R.drawable.stat_sys_download, "Iniciando Download");
            mNotification.update("Baixando Livro.", progress, android.R.drawable.stat_sys_download, new Intent());
        }
        else
            mNotification.update("Baixando Livro.", progress, android.R.drawable.stat_sys_download, null);
    }
}
