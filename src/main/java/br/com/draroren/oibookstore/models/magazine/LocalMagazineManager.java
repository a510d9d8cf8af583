package br.com.draroren.oibookstore.models.magazine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.models.Downloader;
import br.com.draroren.oibookstore.providers.BooksProvider;
import br.com.draroren.oibookstore.providers.table.MagazineTable;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;

public class LocalMagazineManager extends Observable {

    private static final String TAG = "MyBookCollectionManager";
    private static LocalMagazineManager INSTANCE = null;

    private final List<LocalMagazine> mMyMagazines = new ArrayList<>();
    private boolean mEmbeddedMagazineLoaded = false;

    public static synchronized LocalMagazineManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LocalMagazineManager();
        }
        return INSTANCE;
    }


    private LocalMagazineManager() {

    }

    public void init(Context context) {
        // The embedded magazine is loaded before the collection so that it sits at index 0, which
        // getMyMagazineCollection(false) removes when one was loaded.
        loadEmbeddedMagazine(context);
        loadMyMagazineCollection(context);
    }

    public void finish() {
        if (mMyMagazines != null && !mMyMagazines.isEmpty()) {
            mMyMagazines.clear();
        }
        // Clearing INSTANCE means the next getInstance builds a new, empty manager that needs init
        // again.
        INSTANCE = null;
    }

    /**
     * Saves the magazine to the collection of the given user and notifies the observers.
     *
     * @param magazine
     */
    public synchronized void saveMagazine(Context context, Magazine magazine, String userID, String password) {
        // The path is where DownloadManager writes the edition ("<id>.zip") and the timestamp is
        // the current time. Observers are notified even when the insert failed.
        final String path = String.format(Downloader.DOWNLOADED_BOOK_FILE_PATH, FileUtil.getExternalMediaAppPath(context))
                + "/" + magazine.getId() + ".zip";
        saveMagazine(context, new LocalMagazine(magazine, path, Calendar.getInstance().getTimeInMillis(), userID, password));

        notifyChange(null);
    }

    /**
     * Insert the collectionMagazine on DataBase and adds it to the collection when the insert succeeds.
     *
     * @param context  reference to the Activity
     * @param newMagazine the Magazine to be added
     */
    private synchronized void saveMagazine(Context context, LocalMagazine newMagazine) {
        ContentResolver cr = context.getContentResolver();

        //adds the new book
        if (newMagazine != null) {
            Uri newMagazineUri = cr.insert(BooksProvider.CONTENT_URI_MY_MAGAZINES, newMagazine.getContentValues());

            // The in-memory list grows only when the provider returned a row URI, keeping it in
            // step with the table.
            if (newMagazineUri != null) {
                mMyMagazines.add(newMagazine);
            }
        }
    }

    /**
     * Removes the collectionMagazine from DataBase. If the {@LocalMagazine} does not have an entry, then it should
     * do nothing.
     *
     * @param context  reference to the Activity
     * @param collectionMagazine the Magazine to be deleted
     * @param isSync
     */
    public synchronized boolean removeMagazine(Context context, LocalMagazine collectionMagazine, boolean isSync) {
        boolean result = false;
        ContentResolver cr = context.getContentResolver();

        if (collectionMagazine == null) {
            Log.e(TAG, "DBG - Passing an null reference to be removed from my magazine collection.");
        } else {
            // The file is removed only for availability 32, and before the row is deleted.
            if (collectionMagazine.getAvailability() == 32) {
                VLog.d(TAG, "DBG - Deleting book:[" + collectionMagazine.getTitle() + "] from my collection.");

                //delete the file from memory if the book is Available
                deleteMagazineFile(collectionMagazine);
            }

            // The selection arguments are owner and then id, in that order.
            int numDeletedRows = cr.delete(BooksProvider.CONTENT_URI_MY_MAGAZINES,
                    MagazineTable.SELECTION_MAGAZINE_BY_ID, new String[] {collectionMagazine.getOwner(), String.valueOf(collectionMagazine.getId())});

            if (numDeletedRows > 0) {
                result = true;
            } else {
                result = false;
            }
            // The result is true only when a row was deleted and the object was found in the list
            // by equals. Observers are notified only then.
            result &= mMyMagazines.remove(collectionMagazine);
            if (result) {
                notifyChange(null);
            }
        }
        return result;
    }

    /**
     * return a list of {@LocalMagazine} in collection
     * @param shouldIncludeEmbeeded
     */
    public synchronized List<LocalMagazine> getMyMagazineCollection(boolean shouldIncludeEmbeeded) {
        // A copy is returned, so callers can change it without touching the collection.
        List<LocalMagazine> result = new ArrayList<>(mMyMagazines);

        if (!shouldIncludeEmbeeded && mEmbeddedMagazineLoaded && result != null && !result.isEmpty()) {
            // Excluding the embedded magazine drops element 0, which relies on it having been
            // added first.
            result.remove(0);
        }

        return result;
    }

    /**
     * Loads the magazine collection from the database.
     *
     * @param context reference of the activity to be used for retrieving the book collection
     */
    public void loadMyMagazineCollection(Context context) {
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(BooksProvider.CONTENT_URI_MY_MAGAZINES, MagazineTable.SQL_SELECT_MAGAZINE, null, null, null);

        if (cursor != null) {
            // Move to the beginning of the table if there is anything
            if (cursor.moveToFirst()) {
                VLog.d(TAG, "DBG - Loading my magazine collection.");
                // Get the position of each item

                int idIdx = cursor.getColumnIndex(MagazineTable.MagazineInfo.MAGAZINE_ID.getColumnName());
                int ownerIdx = cursor.getColumnIndex(MagazineTable.MagazineInfo.OWNER.getColumnName());
                int passwordIdx = cursor.getColumnIndex(MagazineTable.MagazineInfo.PASSWORD.getColumnName());
                int coverImgIdx = cursor.getColumnIndex(MagazineTable.MagazineInfo.COVER_IMG_PATH.getColumnName());
                int titleIdx = cursor.getColumnIndex(MagazineTable.MagazineInfo.NAME.getColumnName());
                int publicationDateIdx = cursor.getColumnIndex(MagazineTable.MagazineInfo.PUBLICATION_DATE.getColumnName());
                int downloadTimestampIdx = cursor.getColumnIndex(MagazineTable.MagazineInfo.DOWNLOAD_TIMESTAMP.getColumnName());
                int magazineContentLocalPathIdx = cursor.getColumnIndex(MagazineTable.MagazineInfo.MAGAZINE_PATH.getColumnName());

                byte[] coverImageBuffer = null;

                // Rows are appended to the existing list, which is not cleared first.
                do {
                    LocalMagazine magazine = new LocalMagazine();

                    magazine.setId(cursor.getInt(idIdx));
                    magazine.setOwner(cursor.getString(ownerIdx));
                    magazine.setPassword(cursor.getString(passwordIdx));

                    magazine.setTitle(cursor.getString(titleIdx));
                    magazine.setPublicationDate(cursor.getString(publicationDateIdx));
                    magazine.setDownloadTimeStamp(cursor.getLong(downloadTimestampIdx));
                    magazine.setContentLocalPath(cursor.getString(magazineContentLocalPathIdx));

                    coverImageBuffer = cursor.getBlob(coverImgIdx);

                    if (coverImageBuffer != null) {
                        magazine.setCoverImage(BitmapFactory.decodeByteArray(coverImageBuffer, 0, coverImageBuffer.length));
                    } else {
                        magazine.setCoverImage(null);
                    }

                    mMyMagazines.add(magazine);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * No embedded magazine is loaded.
     */
    private void loadEmbeddedMagazine(Context context) {
    }

    /**
     * Retrieves the {@LocalMagazine} from requested magazine ID
     *
     * @param magazineID the magazine ID
     * @return the LocalMagazine object requested from collection
     */
    public synchronized LocalMagazine getMagazineFromCollection(int magazineID) {
        LocalMagazine result = null;
        if (mMyMagazines != null) {
            for (LocalMagazine magazine : mMyMagazines) {
                if (magazineID == magazine.getId()) {
                    result = magazine;
                    break;
                }

            }
        }

        return result;
    }

    public synchronized int getRentedMagazines() {
        int result = 0;

        for (LocalMagazine magazine : mMyMagazines) {
            // Counts acquisition type 1 with bit 0x10 or 0x20 set in availability. Example: 32 &
            // 0x30 = 32 counts, and 64 & 0x30 = 0 does not.
            if (magazine.getAcquisitionType() == 1 &&
                    (magazine.getAvailability() & 0x30) > 0) {
                result++;
            }
        }

        VLog.d(TAG, "DBG - The number of available rented magazines: " + result);
        return result;
    }

    /**
     * Update the Magazine information in the database. Observers are always notified; the magazine itself is
     * passed to them only when it is in the available state.
     *
     * @param context  reference to the Activity
     * @param magazine the {@LocalMagazine} model that will be updated
     * @return if number of updated rows is greater than 0
     */
    public synchronized boolean update(Context context, LocalMagazine magazine) {
        int result = 0;
        ContentResolver cr = context.getContentResolver();
        VLog.d(TAG, "DBG - Lets now update magazine info.");

        if (magazine == null) {
            Log.e(TAG, "DBG - Trying to update an empty magazine.");
        } else {
            result = cr.update(BooksProvider.CONTENT_URI_MY_MAGAZINES, magazine.getContentValues(), MagazineTable.SELECTION_MAGAZINE_BY_ID,
                    new String[]{magazine.getOwner(), String.valueOf(magazine.getId())});

            // Observers are notified even when no row was updated. The magazine itself is passed
            // only for availability 32.
            notifyChange(magazine.getAvailability() == 32 ? magazine : null);
        }
        return result > 0;
    }

    /**
     * On success, sets this magazine's local path, marks it available and updates the database. On failure, the
     * magazine is removed from the collection.
     *
     * @param context      reference to the Activity
     * @param status
     * @param magazineID   id of the magazine that was downloaded to refresh list
     * @param magazineFilePath path to the magazine file
     */
    public synchronized void setDownloadStatus(Context context, boolean status, int magazineID, String magazineFilePath) {
        // This calls other synchronized methods on the same instance. Java monitors are reentrant,
        // so this does not block.
        LocalMagazine magazine = getMagazineFromCollection(magazineID);
        if (magazine != null) {
            if (status) {
                VLog.d(TAG, "Updating book state to AVAILABLE");
                // The file path goes into the content local path, which deleteMagazineFile later
                // reads, and into the magazine path, which is what the row saves.
                magazine.setContentLocalPath(magazineFilePath);
                magazine.setMagazinePath(magazineFilePath);
                magazine.setAvailability(32);
                update(context, magazine);
            } else {
                removeMagazine(context, magazine, false);
            }
        } else {
            Log.e(TAG, "DBG - The download status could not be persisted because magazine was not found in collection.");
        }
    }

    /**
     * Deletes the magazine file from memory. Magazine must have a valid path, otherwise method does nothing.
     *
     * @param collectionMagazine the object whose porperty mcontentLocalPath contains path to the magazine on memory;
     */
    private void deleteMagazineFile(LocalMagazine collectionMagazine) {
        if (!TextUtils.isEmpty(collectionMagazine.getContentLocalPath())) {
            VLog.d(TAG, "Removing file:[" + collectionMagazine.getContentLocalPath() + "].");
            FileUtil.deleteFile(new File(collectionMagazine.getContentLocalPath()));
        }
    }

    /**
     * Marks the collection as changed and notifies the observers.
     *
     * @param magazine the Magazine model that should be specifically notified. It is set to null when
     *               it is not desired to notify separate Magazines.
     */
    private void notifyChange(LocalMagazine magazine) {
        // setChanged is required because Observable.notifyObservers does nothing unless the
        // changed flag is set, and it clears that flag afterwards.
        setChanged();
        notifyObservers(magazine);
    }

}
