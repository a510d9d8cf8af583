/*
 * Reads and writes download rows through the app's ContentResolver at
 * DownloadProvider.CONTENT_URI_DOWNLOAD. It serializes a Download with getContentValues and
 * rebuilds one from the columns listed in DownloadTable. One lazily created instance is shared,
 * and init must be called with a Context before any other method. Until then mContentResolver is
 * null, and each database call would throw a NullPointerException.
 */
package com.draroren.corelibrary.manager.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.draroren.corelibrary.util.VLog;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to Download database. (Singleton)
 */
final class DownloadDAO {

    private static final String TAG = "DownloadDAO";

    private static DownloadDAO INSTANCE;

    private ContentResolver mContentResolver;

    /**
     * Synchronized so that concurrent first callers cannot create two instances.
     */
    public static synchronized DownloadDAO getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DownloadDAO();
        }
        return INSTANCE;
    }

    private DownloadDAO() {
    }

    public void init(Context context) {
        mContentResolver = context.getContentResolver();
    }

    /**
     * Insert a new row on download table.
     * 
     * @param download - Download to add in the database
     * @throws InvalidParameterException if the download is null
     */
    public void addDownload(Download download) throws InvalidParameterException {
        if (download == null) {
            throw new InvalidParameterException();
        }

        ContentValues cv = download.getContentValues();
        // The returned Uri ends with the new row id, which parseId extracts and writes back into
        // the Download.
        Uri returnUri = mContentResolver.insert(DownloadProvider.CONTENT_URI_DOWNLOAD, cv);
        if (returnUri != null) {
            download.setId(ContentUris.parseId(returnUri));
            VLog.d(TAG, "Insert return uri: " + returnUri + ", and id: " + download.getId());
        } else {
            // On failure the download keeps its previous id, for example -1 from the
            // three-argument constructor.
            Log.e(TAG, "Could not insert download in Download DB.");
        }
    }

    /**
     * Get download information considering the id provided.
     * @param id the received id from database.
     * @return Download received from database
     */
    public Download getDownload(long id) {
        VLog.d(TAG, "Get download by id: " + id);
        Download download = null;
        // Selects the single row whose _id equals the given id. If no row matches, the method
        // returns null.
        Cursor cursor = mContentResolver.query(DownloadProvider.CONTENT_URI_DOWNLOAD,
                DownloadTable.SQL_SELECT_ALL_DONWLOAD_INFO, DownloadTable.ID_WHERE_CLAUSE,
                new String[] { String.valueOf(id) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                download = fillDownload(cursor);
            }
            cursor.close();
        }
        return download;
    }

    /**
     * Update download information.
     * @param download the <code>Download</code> to be updated
     */
    public void updateDownload(Download download) {
        if (download == null) {
            VLog.d(TAG, "Try updates download, but the download is null.");
        } else {
            VLog.d(TAG, "Update download, id: " + download.getId());
            ContentValues cv = download.getContentValues();
            // Overwrites link, file name and packed state for the row matching the download's
            // current id. It must run after addDownload has set that id.
            mContentResolver.update(DownloadProvider.CONTENT_URI_DOWNLOAD, cv,
                    DownloadTable.ID_WHERE_CLAUSE, new String[] { String.valueOf(download.getId()) });
        }
    }

    /**
     * Remove a specific download from database.
     * @param id the received id from database.
     */
    public void removeDownload(long id) {
        VLog.d(TAG, "Deleting content from Download Queue.");
        mContentResolver.delete(DownloadProvider.CONTENT_URI_DOWNLOAD, DownloadTable.ID_WHERE_CLAUSE,
                new String[] { String.valueOf(id) });
    }

    /**
     * Read all pending and paused downloads
     * @return the downloads found, or null if there are none
     */
    public List<Download> getPeddingDownloads() {
        VLog.d(TAG, "Loading pending downloads");
        List<Download> downloadsList = null;
        // STATUS_TWO_STATUS_CLAUSE with 1 and 4 matches rows whose packed state has the PENDING or
        // PAUSED bit set in its low byte.
        Cursor cursor = mContentResolver.query(DownloadProvider.CONTENT_URI_DOWNLOAD,
                DownloadTable.SQL_SELECT_ALL_DONWLOAD_INFO, DownloadTable.STATUS_TWO_STATUS_CLAUSE,
                new String[] { String.valueOf(Download.STATUS_PENDING),
                        String.valueOf(Download.STATUS_PAUSED) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The list is created only when at least one row matches, so callers get null
                // rather than an empty list.
                downloadsList = new ArrayList<Download>();
                do {
                    Download download = fillDownload(cursor);
                    downloadsList.add(download);
                } while (cursor.moveToNext());
            }
            // The cursor is closed after every row has been copied into Download objects.
            cursor.close();
        }
        return downloadsList;
    }

    private Download fillDownload(Cursor cursor) {
        Download download = null;
        int columnIndex = cursor.getColumnIndex(DownloadTable._ID.getColumnName());
        final long id = cursor.getLong(columnIndex);

        columnIndex = cursor.getColumnIndex(DownloadTable.LINK.getColumnName());
        final String link = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(DownloadTable.FILENAME.getColumnName());
        final String fileName = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex(DownloadTable.STATE.getColumnName());
        final int state = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(DownloadTable.REASON.getColumnName());
        final int reason = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex(DownloadTable.COUNTER.getColumnName());
        final int counter = cursor.getInt(columnIndex);

        // The stored state column already carries status, reason and counter, so the Download is
        // rebuilt from it alone. Priority is not stored, so every loaded download gets
        // Priority.LOW.
        download = new Download(Priority.LOW, id, link, fileName, state);

        return download;
    }

}
