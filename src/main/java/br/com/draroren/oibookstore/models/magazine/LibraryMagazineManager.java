package br.com.draroren.oibookstore.models.magazine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.DrarorenManager;
import br.com.draroren.oibookstore.models.book.BookFacade;
import br.com.draroren.oibookstore.models.book.LibraryBookManager;
import br.com.draroren.oibookstore.providers.BooksProvider;
import br.com.draroren.oibookstore.providers.table.RecommendedMagazineTable;
import br.com.draroren.oibookstore.providers.table.RecommendedMagazineTable.RecommendedMagazineInfo;
import br.com.draroren.oibookstore.util.FlurryUtils;
import br.com.draroren.oibookstore.util.Utils;

import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LibraryMagazineManager {

    private static final String TAG = "MagazineManager";
    private static final String PREFS_STATUS = "RecommendedMagazineStatusFile";
    private static final String PREFS_DATE = "lastRecommendedMagazinesUpdate";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, the freshness window used by isDBSyncedWithDraroren.
     */
    private static final int ONE_DAY_IN_MILLISECONDS = 86400000;
    private static LibraryMagazineManager INSTANCE = null;

    private final LibraryBookManager mLibrary;
    private final DrarorenManager mDraroren;
    private final LocalMagazineManager mMyMagazines;

    private List<Magazine> mRecommendationsMagazines = null;
    private List<Magazine> mEditions = null;

    /**
     * Lazy singleton. It is synchronized so that two threads cannot each build an instance.
     */
    public static synchronized LibraryMagazineManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LibraryMagazineManager();
        }
        return INSTANCE;
    }

    private LibraryMagazineManager() {
        mLibrary = LibraryBookManager.getInstance();
        mDraroren = DrarorenManager.getInstance();
        mMyMagazines = LocalMagazineManager.getInstance();
    }

    /**
     * Fills the in-memory list from the table. It stays null when the table is empty, which forces
     * a server load on the next store list request.
     */
    public void init(Context context) {
        loadRecommendedMagazinesFromDB(context);
    }

    /**
     * Only the in-memory list is emptied. Table rows and the sync timestamp are kept.
     */
    public void finish(Context context) {
        if (mRecommendationsMagazines != null && !mRecommendationsMagazines.isEmpty()) {
            mRecommendationsMagazines.clear();
        }
    }

    /**
     * Reloads the magazine list from the server when the local data is stale or missing and the network is
     * available; within a day of the last reload the stored list is given. Without network, a reload ends in
     * an error result.
     *
     * @return A Result holding the List with the {@link Magazine} objects
     */
    public final Result getMagazineStoreList(Context context, Comparator<? super LocalMagazine> comparator) {
        Result magazinesResult = Result.valueOf(1);

        // A null list reloads even inside the one-day window. Without network, the initial error
        // result is returned unchanged.
        if (!isDBSyncedWithDraroren(context) || mRecommendationsMagazines == null) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                loadMagazinesFromLibrary(context);
                // The timestamp is written after every reload attempt, including when the server
                // call did not succeed.
                updateDrarorenSyncTimestamp(context);

                // The content may still be null when the table was empty and the server returned
                // nothing.
                magazinesResult = new Result(0, mRecommendationsMagazines);
            }
        } else {
            magazinesResult = new Result(0, mRecommendationsMagazines);
        }
        if (magazinesResult.isSuccess() && magazinesResult.getContent() != null) {
            Collections.sort((List<LocalMagazine>) magazinesResult.getContent(), comparator);
        }

        return magazinesResult;
    }

    public final Result getMagazineEditionList(int categoryID) {
        Result magazinesResult = mDraroren.getMagazineEditionList(categoryID);

        // The editions listed last are kept: they hold the details of the edition rented next.
        if (magazinesResult.isSuccess() && magazinesResult.getContent() != null) {
            mEditions = (List<Magazine>) magazinesResult.getContent();
        }
        return magazinesResult;
    }

    /**
     * Rent the Magazine by its id, and try to add the magazine to the user's magazines
     *
     * @return a success Result if the magazine was rented and added, or an error Result otherwise
     */
    public final Result rentMagazine(Context context, int magazineID, boolean shouldSyncUp) {
        Result result = mDraroren.rentMagazine(magazineID);

        if (result.isSuccess() && result.getContent() != null) {
            // The server content is read as a list whose first entry is the link and whose second
            // is the password passed below, so it needs at least two entries.
            List<String> magazineInfo = (List<String>) result.getContent();
            Magazine magazine = getMagazine(context, magazineID);

            if (!shouldSyncUp && magazine != null) {
                // Analytics events are sent only when this is not a sync-up call.
                FlurryUtils.sendInfo("bougthBook",
                        new String[]{"bookID", String.valueOf(magazine.getId()), "name", magazine.getTitle()});
            }

            if (addMagazineToMyMagazines(context, magazine, BookFacade.TYPE.RENT, magazineInfo.get(0), magazineInfo.get(1))) {
                if (!shouldSyncUp) {
                    FlurryUtils.sendInfo("tryToBilled", new String[]{"worked", "YES"});
                }
                return Result.valueOf(0);
            }
        }
        return Result.valueOf(1);
    }

    /**
     * Add the magazine to "My Magazines" module from an {@link BookFacade.TYPE}
     */
    public boolean addMagazineToMyMagazines(Context context, Magazine magazine,
                                        BookFacade.TYPE operation, String link, String passwd) {
        boolean result = false;

        if (magazine == null) {
            return result;
        }

        mMyMagazines.saveMagazine(context, magazine, mDraroren.getToken(), passwd);
        mLibrary.addOperation(context, magazine.getId(), magazine.getFormat(), mDraroren.getToken(), operation, link);
        result = true;

        return result;
    }

    /**
     * get the Magazine and loads its details
     *
     * @return the magazine.
     */
    public Magazine getMagazine(Context context, int magazineID) {
        return getMagazineDetails(context, magazineID);
    }

    /**
     * The details of an edition come from the editions listed last.
     *
     * @param context    A reference to the Activity
     * @param magazineID id of the magazine to be retrieved
     * @return the listed edition with that id, or null when it was not listed.
     */
    public final Magazine getMagazineDetails(Context context, int magazineID) {
        if (mEditions != null) {
            for (Magazine edition : mEditions) {
                if (edition.getId() == magazineID) {
                    return edition;
                }
            }
        }
        return null;
    }


    private final void loadRecommendedMagazinesFromDB(Context context) {
        mRecommendationsMagazines = queryMagazineDB(context);
    }

    /**
     * Reconciles the in-memory list and the recommended table with the server list, touching only
     * rows that differ. Example: local {A, B} and remote {B, C} give common {B}; A is deleted, C
     * is inserted, and the list ends as {C, B}. When the server call fails, the list and table
     * stay as they are.
     */
    private final void loadMagazinesFromLibrary(Context context) {
        Result result = mDraroren.getMagazineStoreList();
        List<Magazine> toBeDownloaded = result.isSuccess() ? (List<Magazine>) result.getContent() : null;

        /**
         * CASE 1 - Both have elements. We must check which magazines are in the remote list, the local one or both.
         * CASE 2 - Remote List has elements while local DB is empty. Then just add all elements.
         */
        if (mRecommendationsMagazines != null && toBeDownloaded != null) {
            //check for same elements from both lists
            List<Magazine> magazinesInCommon = new ArrayList<>(mRecommendationsMagazines);
            // The copy keeps the intersection apart from the removals below. Matching uses
            // Magazine equality through retainAll and removeAll.
            magazinesInCommon.retainAll(toBeDownloaded);

            if (!magazinesInCommon.isEmpty()) {
                //here we found elements that are in both lists. Since they already exist in DB, we can remove them from download list
                //and leave them intact at DB
                toBeDownloaded.removeAll(magazinesInCommon);
                mRecommendationsMagazines.removeAll(magazinesInCommon);
            }

            if (!mRecommendationsMagazines.isEmpty()) {
                //We now have only the local elements that are NOT part of the remote list, so they sould be removed from DB
                deleteMagazineDB(context, mRecommendationsMagazines);
                mRecommendationsMagazines.clear();
            }

            if (!toBeDownloaded.isEmpty()) {
                //we now have remote elements that must be added to DB
                insertMagazineDB(context, toBeDownloaded);
                mRecommendationsMagazines.addAll(toBeDownloaded);
            }

            //Finally, re-add the intact local elements that are present ALSO at remote list and are saved in DB
            if (!magazinesInCommon.isEmpty()) {
                mRecommendationsMagazines.addAll(magazinesInCommon);
            }
        } else if (toBeDownloaded != null && !toBeDownloaded.isEmpty()) {
            insertMagazineDB(context, toBeDownloaded);
            mRecommendationsMagazines = new ArrayList<>();
            mRecommendationsMagazines.addAll(toBeDownloaded);
        }
    }

    /**
     * Insert the given recommended magazines to local database. The cover magazine as an image, is also converted into
     * a bytearray, making the DB operation a little longer.
     *
     * @param context A reference to the Activity
     */
    private void insertMagazineDB(Context context, List<Magazine> toBeInsertedBooks) {
        // An empty or null list returns early, so no empty bulk insert is made.
        if (toBeInsertedBooks == null || toBeInsertedBooks.size() == 0) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues[] values = new ContentValues[toBeInsertedBooks.size()];
        Magazine tmp = null;

        for (int index = 0; index < toBeInsertedBooks.size(); index++) {
            tmp = toBeInsertedBooks.get(index);
            VLog.d(TAG, "Saving at DB the following magazine: " + tmp.getTitle());

            ContentValues content = new ContentValues();
            content.put(RecommendedMagazineInfo.MAGAZINE_ID.getColumnName(), tmp.getId());
            content.put(RecommendedMagazineInfo.TITLE.getColumnName(), tmp.getTitle());
            content.put(RecommendedMagazineInfo.PUBLICATION_DATE.getColumnName(), tmp.getPublicationDate());
            // Each cover is loaded inside this loop, before any row is written.
            content.put(RecommendedMagazineInfo.COVER_IMG.getColumnName(), mDraroren.loadMagazineCoverImage(tmp));

            values[index] = content;
        }

        // All rows are written in a single bulkInsert call.
        cr.bulkInsert(BooksProvider.CONTENT_URI_RECOMMENDED_MAGAZINE, values);
    }

    /**
     * Queries the Recommended Magazine DB to retrieve all the stored magazines.
     *
     * @param context
     * @return A List of {@Magazine} if the database was filled, null otherwise.
     */
    private List<Magazine> queryMagazineDB(Context context) {
        // This stays null for a missing cursor or an empty table, never an empty list, and a null
        // list makes getMagazineStoreList reload from the server.
        List<Magazine> recommendationMagazines = null;
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(BooksProvider.CONTENT_URI_RECOMMENDED_MAGAZINE, RecommendedMagazineTable.ALL_FIELDS, null, null, null);

        if (cursor != null) {
            // Get the position of each item

            int idIdx = cursor.getColumnIndex(RecommendedMagazineInfo.MAGAZINE_ID.getColumnName());
            int titleIdx = cursor.getColumnIndex(RecommendedMagazineInfo.TITLE.getColumnName());
            int publicationDateIdx = cursor.getColumnIndex(RecommendedMagazineInfo.PUBLICATION_DATE.getColumnName());
            int coverImgIdx = cursor.getColumnIndex(RecommendedMagazineInfo.COVER_IMG.getColumnName());

            if (cursor.moveToFirst()) {
                recommendationMagazines = new ArrayList<>(cursor.getCount());
                do {
                    Magazine recommendation = new Magazine();
                    byte[] coverImageBuffer = null;

                    recommendation.setId(cursor.getInt(idIdx));
                    recommendation.setTitle(cursor.getString(titleIdx));
                    recommendation.setPublicationDate(cursor.getString(publicationDateIdx));

                    // A null blob leaves the magazine without a cover.
                    coverImageBuffer = cursor.getBlob(coverImgIdx);

                    if (coverImageBuffer != null) {
                        recommendation.setCoverImage(BitmapFactory.decodeByteArray(coverImageBuffer, 0, coverImageBuffer.length));
                    } else {
                        recommendation.setCoverImage(null);
                    }

                    recommendationMagazines.add(recommendation);

                } while (cursor.moveToNext());
            }

            cursor.close();
        } else {
            Log.e(TAG, "DBG - The Recommended DB is empty.");
        }

        return recommendationMagazines;
    }

    /**
     * Remove all the magazines present on the list from DB.
     *
     * @param context           Reference to the Activity
     * @param magazinesToRemove The magazines to be removed
     */
    private void deleteMagazineDB(Context context, List<Magazine> magazinesToRemove) {
        ContentResolver cr = context.getContentResolver();

        if (magazinesToRemove != null) {
            for (Magazine magazine : magazinesToRemove) {
                // Each row is deleted through the id appended to the content URI, which means one
                // provider call per magazine.
                Uri uri = Uri.withAppendedPath(BooksProvider.CONTENT_URI_RECOMMENDED_MAGAZINE, String.valueOf(magazine.getId()));
                cr.delete(uri, null, null);
            }
        }
    }

    /**
     * Attempts to retrieve the last updated date from SharedPrefereces and checks if it was updated in the last 24 hours
     *
     * @param context
     * @return true if information is still valid, false if it is old. In case SharedPreferences does not contain the date entry,
     * then it also returns false.
     */
    private boolean isDBSyncedWithDraroren(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        // A missing entry reads as 0, so the difference is the whole current time and the data
        // counts as stale. Example: saved at 1,000 with now at 86,401,000 gives exactly
        // 86,400,000, which is still valid; one more millisecond makes it stale.
        long lastUpdateDate = settings.getLong(PREFS_DATE, 0);
        long today = Utils.getCurrentDateInMillis();

        VLog.d(TAG, "DBG - Checking if last update: [" + lastUpdateDate + "] is equal to today: [" + today + "]");
        return (today - lastUpdateDate) <= ONE_DAY_IN_MILLISECONDS;
    }

    /**
     * Attempts to update the latest updated date that was fetched from Draroren Server in preferences file.
     *
     * @param context
     */
    private void updateDrarorenSyncTimestamp(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        long today = Utils.getCurrentDateInMillis();

        VLog.d(TAG, "DBG - Saving magazine date: " + today);

        editor.putLong(PREFS_DATE, today);
        // commit writes synchronously, so the new timestamp is stored before this returns.
        editor.commit();
    }
}
