/*
 * Keeps the download records in a SQLite database and exposes them through a content provider with
 * one collection uri. The database file is opened lazily through the helper, and the table is
 * built from the column descriptions of DownloadTable on first creation. Every method first checks
 * the uri with match, then runs the call on the table and, for writes, notifies the content
 * resolver so cursors watching the uri can reload.
 */
package com.draroren.corelibrary.manager.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Keeps the downloads of the {@link DownloadManager} in the table {@link DownloadTable} of its own
 * database. It serves the uri {@link #CONTENT_URI_DOWNLOAD} (all rows, filtered by the selection);
 * an insert answers that uri followed by the new row id.
 */
public class DownloadProvider extends ContentProvider {

    private static final String TAG = "DownloadProvider";

    public static final String AUTHORITY = "com.draroren.corelibrary.manager.download.downloadprovider";

    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI_DOWNLOAD = Uri.withAppendedPath(CONTENT_URI, DownloadTable.DOWNLOAD_TABLE);

    private static final String CONTENT_TYPE_DOWNLOADS = "vnd.android.cursor.dir/com.draroren.corelibrary.download";

    // Database definitions.
    private static final String DATABASE_NAME = "downloads.db";
    /**
     * A higher value makes SQLiteOpenHelper call onUpgrade, which leaves the existing table
     * unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    // UriMatcher states
    private static final int DOWNLOADS = 1;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only the bare table path is registered, with no id pattern, so a uri with a row id
        // appended does not match it.
        uriMatcher.addURI(AUTHORITY, DownloadTable.DOWNLOAD_TABLE, DOWNLOADS);
    }

    private DBHelper mHelper;

    /**
     * Opens, creates and upgrades the database file.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "DBG - Database being created.");
            // Runs only when the database file does not exist yet; later openings keep the
            // existing table.
            db.execSQL(getCreationSQL(DownloadTable.values()));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version exists so far.
        }
    }

    /**
     * Joins "name type" for every entry and appends the first entry's constraint; e.g. columns _id
     * INTEGER and url TEXT with constraint UNIQUE(url) on table t give "CREATE TABLE t ( _id
     * INTEGER, url TEXT, UNIQUE(url) )". The table name and constraint come from index 0, so the
     * array must not be empty.
     */
    private static String getCreationSQL(TableInfo[] tableInfo) {
        StringBuilder creation = new StringBuilder();
        for (TableInfo info : tableInfo) {
            if (creation.length() > 0) {
                creation.append(", ");
            }
            creation.append(info.getColumnName() + " " + info.getColumnType());
        }
        String tableConstraint = tableInfo[0].getTableConstraint();
        if (!TextUtils.isEmpty(tableConstraint)) {
            creation.append(", " + tableConstraint);
        }
        return "CREATE TABLE " + tableInfo[0].getTableName() + " ( " + creation.toString() + " )";
    }

    /**
     * Rejects any uri other than {@link #CONTENT_URI_DOWNLOAD}.
     */
    private static void match(Uri uri) {
        if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Could not match the URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // No database is opened here; the file is created or opened on the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        match(uri);
        return CONTENT_TYPE_DOWNLOADS;
    }

    /**
     * @return the uri of the new row, or null if it could not be inserted.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // SQLiteDatabase.insert answers -1 when the row is refused, for example by a table
        // constraint.
        long rowId = db.insert(DownloadTable.DOWNLOAD_TABLE, null, values);
        Uri rowUri = null;
        if (rowId != -1) {
            rowUri = ContentUris.withAppendedId(CONTENT_URI_DOWNLOAD, rowId);
            // The row uri has the collection uri as its prefix, so observers registered on the
            // collection with descendants are told too.
            getContext().getContentResolver().notifyChange(rowUri, null);
        } else {
            Log.e(TAG, "Could not insert the download: " + values);
        }
        return rowUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        match(uri);
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor = db.query(DownloadTable.DOWNLOAD_TABLE, projection, selection, selectionArgs, null, null,
                sortOrder);
        // Ties the cursor to the queried uri, so the notifyChange calls of insert, update and
        // delete tell its observers that the data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = db.update(DownloadTable.DOWNLOAD_TABLE, values, selection, selectionArgs);
        // Notifies even when no row matched the selection.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = db.delete(DownloadTable.DOWNLOAD_TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
