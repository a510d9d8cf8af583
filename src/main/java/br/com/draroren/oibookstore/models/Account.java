package br.com.draroren.oibookstore.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.MBooksApplication;
import br.com.draroren.oibookstore.providers.BooksProvider;
import br.com.draroren.oibookstore.util.Utils;

import com.draroren.corelibrary.util.VLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * This class contains all local information in the client that is related with
 * the user account, like username, tokens and per-type account information.
 * <p>
 * All the functions in this class are synchronized to avoid concurrency
 * conflicts when the data is accessed from several threads.
 * 
 */
public final class Account extends Observable {

    private static final String TAG = "Account";

    /**
     * This enum holds all types of information that the client holds about the
     * user account.
     */
    public enum Type {
        /**
         * Type names are stored in the DB as text and parsed back with valueOf, so renaming a
         * constant makes saved rows fail to load.
         */
        LIBRARY(205), NEWSSTAND(207);

        private final int channel;

        private Type(int channel) {
            this.channel = channel;
        }

        public int getChannel() {
            return channel;
        }
    }

    /**
     * State names are persisted as text and read back with valueOf, so renaming or removing a
     * constant breaks loading stored rows.
     */
    public enum State {
        DOWNLOADS_AVAILABLE, INVALID, NUM_MAX_DOWNLOADS_REACHED, SERVER_ERROR, USER_UNREGISTERED, USER_CANCELED, NUM_MAX_WEEK_DOWNLOADS_REACHED
    }

    /**
     * Per-type account data. Each accessor locks this Info, so a single call is atomic, but a
     * sequence of calls is not.
     */
    public static class Info {
        private long mLastSync;
        private long mGoodThru;
        private int mRentsInWeek;
        private int mRentsLimit;
        private int mRentsWeekAvailable;
        private boolean mSignature;
        private boolean mPlaneModeAccess;
        private boolean mRegistered;

        private State mState;

        public Info() {
            clear();
        }

        /**
         * Restores the values of a fresh instance: zeros, false flags and USER_UNREGISTERED. It
         * runs from the constructor and from Account.reset().
         */
        public final synchronized void clear() {
            mLastSync = 0;
            mGoodThru = 0;
            mRentsInWeek = 0;
            mRentsLimit = 0;
            mRentsWeekAvailable = 0;
            mSignature = false;
            mPlaneModeAccess = false;
            mRegistered = false;

            mState = State.USER_UNREGISTERED;
        }

        public final synchronized void setRegistered(boolean registered) {
            mRegistered = registered;
        }

        public final synchronized boolean isRegistered() {
            return mRegistered;
        }

        public final synchronized long getLastSync() {
            return mLastSync;
        }

        public final synchronized void setLastSync(long lastSync) {
            mLastSync = lastSync;
        }

        public final synchronized long getGoodThru() {
            return mGoodThru;
        }

        public final synchronized void setGoodThru(long goodThru) {
            mGoodThru = goodThru;
        }

        /**
         * A goodThru of 0 means there is no end date, so it never counts as expired. Any other
         * value is in milliseconds; for example, goodThru 1000 with the current time at 2000
         * counts as expired.
         */
        public final synchronized boolean isSignatureExpired() {
            return mGoodThru > 0 && mGoodThru < Utils.getCurrentDateInMillis();
        }

        public final synchronized int getRentsInWeek() {
            return mRentsInWeek;
        }

        public final synchronized void setRentsInWeek(int rentsInWeek) {
            mRentsInWeek = rentsInWeek;
        }

        /**
         * This count lives only in memory and is never written to or read from the DB. Only
         * isWeekRentAvailable reads it.
         */
        public final synchronized void setRentsInWeekAvailable(int rentsInWeekAvailable) {
            mRentsWeekAvailable = rentsInWeekAvailable;
        }

        /**
         * The count is capped at the limit. With a limit of 3 and 3 rents, this call does nothing.
         */
        public final synchronized void increaseRentsInWeek() {
            if (mRentsInWeek < mRentsLimit) {
                mRentsInWeek++;
            }
        }

        /**
         * The count never goes below zero.
         */
        public final synchronized void decreaseRentsInWeek() {
            if (mRentsInWeek > 0) {
                mRentsInWeek--;
            }
        }

        /**
         * With a limit of 0, a rent is never available.
         */
        public final synchronized boolean isRentAvailable() {
            return mRentsInWeek < mRentsLimit;
        }

        public final synchronized boolean isWeekRentAvailable() {
            return mRentsWeekAvailable > 0;
        }

        public final synchronized int getRentsLimit() {
            return mRentsLimit;
        }

        public final synchronized void setRentsLimit(int rentsLimit) {
            mRentsLimit = rentsLimit;
        }

        public final synchronized boolean isSignatureValid() {
            return mSignature;
        }

        public final synchronized void setSignature(boolean signature) {
            mSignature = signature;
        }

        public final synchronized boolean isPlaneModeAccess() {
            return mPlaneModeAccess;
        }

        public final synchronized void setPlaneModeAccess(boolean planeModeAccess) {
            mPlaneModeAccess = planeModeAccess;
        }

        public final synchronized State getAccountState() {
            return mState;
        }

        public final synchronized void setAccountState(State state) {
            mState = state;
        }
    }

    private static Account INSTANCE = null;

    private final Map<Type, Info> mInfos;
    /**
     * Both are null after reset. mToken is the key for every user and account row in the DB.
     */
    private String mToken;
    private String mUser;

    /**
     * Private constructor that will initialize the map of account information.
     */
    private Account() {
        // One Info per Type is created up front, so getInfo returns null only for a null type.
        mInfos = new HashMap<Type, Info>(Type.values().length);

        for (Type type : Type.values()) {
            mInfos.put(type, new Info());
        }
    }

    /**
     * The instance is created lazily. The lock on the class ensures concurrent first calls build
     * only one instance.
     */
    public static synchronized Account getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Account();
        }

        return INSTANCE;
    }

    /**
     * Initializes the class, loading the user and account information of the
     * last logged user from the DB.
     * 
     * @param context
     *            The context where the class is being initialized (ex:
     *            activity, service, etc.)
     */
    public void init(Context context) {
        // Get the last user logged
        MBooksApplication app = (MBooksApplication) context.getApplicationContext();
        // The application context must be an MBooksApplication, or the cast throws
        // ClassCastException.
        String token = app.getLastLoggedToken();
        // Only whether a token exists is logged, never the token itself.
        VLog.d(TAG, "Last user logged: [" + (TextUtils.isEmpty(token) ? "none" : "***") + "]");
        // With no stored token, nothing is loaded and the current in-memory state stays as it is.
        if (!TextUtils.isEmpty(token)) {
            loadUserInfoFromDB(context, token);
            loadAccountsInfoFromDB(context, token);
        }
    }

    /**
     * Indicates that the class is being finished and it can empty all the
     * structures.
     */
    public void finish() {
        reset();
    }

    /**
     * Each Info is cleared in place rather than replaced, so references obtained earlier through
     * getInfo see the reset values. Observers are not notified.
     */
    public final synchronized void reset() {
        mToken = null;
        mUser = null;

        for (Info info : mInfos.values()) {
            info.clear();
        }
    }

    public final synchronized void setAccount(String user, String token) {
        mUser = user;
        mToken = token;

        // Without setChanged, Observable drops the notification. Observers run while this lock is
        // held and receive the array {user, token} in that order.
        setChanged();
        notifyObservers(new String[] { mUser, mToken });
    }

    public final synchronized String getToken() {
        return mToken;
    }

    public final synchronized String getUser() {
        return mUser;
    }

    public final synchronized Info getInfo(Type type) {
        return mInfos.get(type);
    }

    /**
     * Returns if the account is logged or not
     * 
     * @return true, if account is logged.<br>
     *         false, if account is not logged.
     */
    public final synchronized boolean isLogged() {
        // An empty token counts as logged out, the same as null.
        return !TextUtils.isEmpty(mToken);
    }

    /**
     * Retrieves the information about the account for a specific user. It
     * sets/loads the user information if available.
     * 
     * @param context
     *            Context execution.
     * @param token
     *            Users token for this application.
     * @return <code>true</code> if the user information was loaded,
     *         <code>false</code> otherwise.
     */
    public boolean loadUserInfoFromDB(Context context, String token) {
        boolean result = false;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(BooksProvider.CONTENT_URI_USER_INFO, BooksProvider.SQL_SELECT_ALL_USER_INFO,
                BooksProvider.SELECT_USER_OWNER, new String[] { token }, null);
        if (cursor != null) {

            final int idxAccountToken = cursor.getColumnIndex(BooksProvider.UserInfo.OWNER.getColumnName());
            final int idxAccountUser = cursor.getColumnIndex(BooksProvider.UserInfo.USER.getColumnName());

            // Only the first row matching the token is used.
            if (cursor.moveToFirst()) {
                VLog.d(TAG, "DBG - There is an account aready registered for this device.");
                synchronized (this) {
                    setAccount(cursor.getString(idxAccountUser), cursor.getString(idxAccountToken));
                    result = true;
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Retrieves the account information for a specific user. This method will
     * only update the current type if the information is available in the DB.
     * 
     * @param context
     *            Context execution.
     * @param token
     *            User's token for this application.
     * @return always <code>false</code>.
     */
    public boolean loadAccountsInfoFromDB(Context context, String token) {
        boolean result = false;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(BooksProvider.CONTENT_URI_ACCOUNT_INFO, BooksProvider.SQL_SELECT_ACCOUNT_INFO,
                BooksProvider.SELECT_ACCOUNTS_BY_TOKEN, new String[] { token }, null);
        if (cursor != null) {
            final int idxAccountType = cursor.getColumnIndex(BooksProvider.AccountInfo.ACCOUNT_TYPE
                    .getColumnName());
            final int idxSign = cursor.getColumnIndex(BooksProvider.AccountInfo.ACCOUNT_SIGNATURE.getColumnName());
            final int idxLastSync = cursor
                    .getColumnIndex(BooksProvider.AccountInfo.ACCOUNT_LAST_SYNC.getColumnName());
            final int idxRentsInWeek = cursor.getColumnIndex(BooksProvider.AccountInfo.RENTS_IN_WEEK.getColumnName());
            final int idxMaxRents = cursor.getColumnIndex(BooksProvider.AccountInfo.MAX_RENTS_PER_SLOT.getColumnName());
            final int idxGoodThru = cursor.getColumnIndex(BooksProvider.AccountInfo.GOOD_THRU.getColumnName());
            final int idxState = cursor.getColumnIndex(BooksProvider.AccountInfo.STATE.getColumnName());
            final int idxPlane = cursor.getColumnIndex(BooksProvider.AccountInfo.PLANE_MODE_ACCESS.getColumnName());

            // Each row overwrites the Info for its type, and types with no row keep their current
            // values. The lock covers the whole loop, so other synchronized calls never see a
            // partly loaded set.
            if (cursor.moveToFirst()) {
                synchronized (this) {
                    do {
                        // valueOf throws IllegalArgumentException for a stored name that no longer
                        // matches a constant.
                        final Type type = Type.valueOf(cursor.getString(idxAccountType));
                        final Info info = getInfo(type);

                        // Flags are read back as integers, and only 1 counts as true.
                        info.setSignature(cursor.getInt(idxSign) == 1);
                        info.setLastSync(cursor.getLong(idxLastSync));
                        info.setRentsInWeek(cursor.getInt(idxRentsInWeek));
                        info.setRentsLimit(cursor.getInt(idxMaxRents));
                        info.setGoodThru(cursor.getLong(idxGoodThru));
                        info.setAccountState(State.valueOf(cursor.getString(idxState)));
                        info.setPlaneModeAccess(cursor.getInt(idxPlane) == 1);
                        VLog.d(TAG, "On load account info state:" + info.getAccountState().name());
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * This method checks if an user information is already in the DB.
     * 
     * @param context
     *            Context execution.
     * @return <code>true</code> if the user information exists in the DB,
     *         <code>false</code> otherwise.
     */
    private synchronized boolean exists(Context context) {
        // This reads mToken, so setAccount or a load must come first.
        boolean exist = false;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(BooksProvider.CONTENT_URI_USER_INFO, BooksProvider.SQL_SELECT_ALL_USER_INFO,
                BooksProvider.SELECT_USER_OWNER, new String[] { mToken }, null);
        if (cursor != null) {
            exist = cursor.moveToFirst();
            cursor.close();
        }
        return exist;
    }

    /**
     * This method saves the current user information in the DB if it does not
     * exist.
     * 
     * @param context
     *            Context execution.
     */
    public synchronized void saveUserInfoToDB(Context context) {
        // A row is inserted only when none exists for the token. An existing row is never updated,
        // so a changed user name is not saved.
        if (!exists(context)) {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            VLog.d(TAG, "DBG - Saving User Info to DB.");
            cv.put(BooksProvider.UserInfo.OWNER.getColumnName(), mToken);
            cv.put(BooksProvider.UserInfo.USER.getColumnName(), mUser);
            cr.insert(BooksProvider.CONTENT_URI_USER_INFO, cv);
        }
    }

    /**
     * This method saves one of the accounts for the current user in the DB,
     * updating it if it already exists or inserting it otherwise.
     * 
     * @param context
     *            Context execution.
     * @param type
     *            Account type.
     */
    public synchronized void saveAccountInfoToDB(Context context, Type type) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        Info info = getInfo(type);

        // Rows are keyed by token plus type name. The select below decides between an update and
        // an insert.
        cv.put(BooksProvider.AccountInfo.OWNER.getColumnName(), mToken);
        cv.put(BooksProvider.AccountInfo.ACCOUNT_TYPE.getColumnName(), type.name());
        // These boolean values are read back on load as getInt(...) == 1.
        cv.put(BooksProvider.AccountInfo.ACCOUNT_SIGNATURE.getColumnName(), info.isSignatureValid());
        cv.put(BooksProvider.AccountInfo.ACCOUNT_LAST_SYNC.getColumnName(), info.getLastSync());
        cv.put(BooksProvider.AccountInfo.RENTS_IN_WEEK.getColumnName(), info.getRentsInWeek());
        cv.put(BooksProvider.AccountInfo.MAX_RENTS_PER_SLOT.getColumnName(), info.getRentsLimit());
        cv.put(BooksProvider.AccountInfo.PLANE_MODE_ACCESS.getColumnName(), info.isPlaneModeAccess());
        cv.put(BooksProvider.AccountInfo.GOOD_THRU.getColumnName(), info.getGoodThru());
        cv.put(BooksProvider.AccountInfo.STATE.getColumnName(), info.getAccountState().name());
        VLog.d(TAG, "On save account info state:" + info.getAccountState().name());
        Cursor cursor = cr.query(BooksProvider.CONTENT_URI_ACCOUNT_INFO, BooksProvider.SQL_SELECT_ACCOUNT_INFO,
                BooksProvider.SELECT_ACCOUNTS_OWNER, new String[] { mToken, type.name() }, null);

        // If the query returns null, nothing is written.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                VLog.d(TAG, "DBG - Updating UserInfo table.");
                int updated = cr.update(BooksProvider.CONTENT_URI_ACCOUNT_INFO, cv,
                        BooksProvider.SELECT_ACCOUNTS_OWNER, new String[] { mToken, type.name() });
                if (updated == 0) {
                    Log.e(TAG, "DBG - The user info account was not updated.");
                } else {
                    VLog.d(TAG, "Account info updated with success.");
                }
            } else {
                Uri uri = cr.insert(BooksProvider.CONTENT_URI_ACCOUNT_INFO, cv);
                if (uri == null) {
                    Log.e(TAG, "Error inserting new account info.");
                } else {
                    VLog.d(TAG, "Account info inserted with success.");
                }
            }
            cursor.close();
        }
    }

    /**
     * This method updates the user account state in the DB.
     * 
     * @param context
     *            Context execution.
     * @param type
     *            Account type.
     */
    public synchronized void updateAccountInfoToDB(Context context, Type type) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        Info info = getInfo(type);

        cv.put(BooksProvider.AccountInfo.STATE.getColumnName(), info.getAccountState().name());
        VLog.d(TAG, "DBG - Updating UserInfo table.");
        // Only the state column is written and no row is ever inserted. Without an existing row
        // for the token and type, nothing changes and an error is logged.
        int updated = cr.update(BooksProvider.CONTENT_URI_ACCOUNT_INFO, cv, BooksProvider.SELECT_ACCOUNTS_OWNER,
                new String[] { mToken, type.name() });
        if (updated == 0) {
            Log.e(TAG, "DBG - The user info account was not updated.");
        } else {
            VLog.d(TAG, "Account info updated with success.");
        }
    }
}
