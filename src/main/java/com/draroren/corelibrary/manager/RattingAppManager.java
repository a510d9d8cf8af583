package com.draroren.corelibrary.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.draroren.corelibrary.util.DateUtil;
import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Date;

/**
 * This class must be used to control rating the app.
 */
public class RattingAppManager {

    /**
     * Tracks three stored values: whether rating is settled, a counter of checked entries, and the
     * start time of the waiting period.
     */
    private static final String TAG = "RattingAppManager";

    /** Ratting time days **/
    private static final int COMMENT_DAYS_VALUE = 5; // 5 days

    /** Runs before showing the ratting dialog **/
    private static final int COMMENT_COUNT_VALUE = 11;

    private static final String SHARED_NAME = "rattingAppShared";
    private static final String SHARED_IS_COMMENT = "sharedIsComment";
    private static final String SHARED_COUNT_COMMENT = "sharedCount";
    private static final String SHARED_TIME_COMMENT = "sharedTime";

    /**
     * Lazily created singleton. init(Context) must run before any other method, because
     * mSharedPreferences is null until then.
     */
    private static RattingAppManager INSTANCE;

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    /**
     * Get the instance of this class.
     * 
     * @return Return the instance of this class.
     */
    public static synchronized RattingAppManager getInstance() {
        VLog.d(TAG, "Call get instance.");
        if (INSTANCE == null) {
            INSTANCE = new RattingAppManager();
        }
        return INSTANCE;
    }

    // Constructor
    private RattingAppManager() {
    }

    /**
     * Start the shared necessary to avoid problems with a new install.
     * 
     * @param context
     *            The context to start the manager;
     */
    public void init(Context context) {
        VLog.d(TAG, "Call init.");

        this.mContext = context;
        this.mSharedPreferences = mContext.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);

        // Initialize only the first time
        if (getTimeComment() == -1) {
            VLog.d(TAG, "Start ratting time");
            setTimeComment(new Date().getTime());
        }
    }

    private synchronized boolean isComment() {
        return mSharedPreferences.getBoolean(SHARED_IS_COMMENT, false);
    }

    private synchronized void incrementCountComment() {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        // Read and write happen under the instance lock so concurrent increments through this
        // manager are not lost.
        edit.putLong(SHARED_COUNT_COMMENT, (getCountComment() + 1));
        // apply() exists from API 9 and writes to disk asynchronously. Older versions fall back to
        // the synchronous commit().
        if (Build.VERSION.SDK_INT >= 9) {
            edit.apply();
        } else {
            edit.commit();
        }
    }

    private synchronized void resetCountComment() {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putLong(SHARED_COUNT_COMMENT, 0);
        if (Build.VERSION.SDK_INT >= 9) {
            edit.apply();
        } else {
            edit.commit();
        }
    }

    private synchronized long getCountComment() {
        return mSharedPreferences.getLong(SHARED_COUNT_COMMENT, 0);
    }

    private synchronized void setIsComment() {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(SHARED_IS_COMMENT, true);
        if (Build.VERSION.SDK_INT >= 9) {
            edit.apply();
        } else {
            edit.commit();
        }
    }

    /**
     * Set the time from which the ratting days are counted.
     * 
     * @param timeComment
     *            The new time.
     */
    public synchronized void setTimeComment(long timeComment) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putLong(SHARED_TIME_COMMENT, timeComment);
        if (Build.VERSION.SDK_INT >= 9) {
            edit.apply();
        } else {
            edit.commit();
        }
    }

    /**
     * Get the time from which the ratting days are counted.
     * 
     * @return Return the stored time, or -1 if it was never set.
     */
    public synchronized long getTimeComment() {
        return mSharedPreferences.getLong(SHARED_TIME_COMMENT, -1);
    }

    /**
     * Check if the app needs to be evaluated. This call must be used on each
     * entry in the screen chosen to control the rating.
     * 
     * @return Return true if the rating window could be shown, false
     *         otherwise.
     * */
    public boolean isShowRatting() {
        VLog.d(TAG, "Init date ratting: " + DateUtil.convertDateToString(new Date(getTimeComment()))
                + ", count ratting: " + getCountComment());

        // The comment is already done
        if (this.isComment())
            return false;

        // Count this entry
        this.incrementCountComment();

        // Days since the first time it is asked to rate
        long startDate = getTimeComment();
        long daysSince = DateUtil.getDaysDiference(new Date(startDate), new Date());

        // Check the timer and counters is greater than predefined constants
        if ((daysSince >= COMMENT_DAYS_VALUE && getCountComment() >= COMMENT_COUNT_VALUE)) {
            return true;
        }
        return false;
    }

    /**
     * Check the action of positive button. That is, send the user to Play
     * Store.
     * 
     * @param activity
     *            The current activity to access the package name.
     * */
    public void positiveButtonClicked(Activity activity) {
        VLog.d(TAG, "Positive button clicked, send the user to Play Store.");

        // Without an activity or package name, nothing is stored, so the dialog can appear again.
        if (activity == null || TextUtils.isEmpty(activity.getApplicationContext().getPackageName())) {
            Log.e(TAG, "Activity ou package name is null");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format("market://details?id=%s", activity.getApplicationContext()
                .getPackageName())));
        try {
            activity.startActivity(intent);
            // The rated flag is stored once the store is opened.
            this.setIsComment();
            this.resetCountComment();
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app can open the store link", e);
        }
    }

    /**
     * Check the action of neutral button. That is, alert the user again.
     * */
    public void neutralButtonClicked() {
        VLog.d(TAG, "Neutral button clicked, alert user again follow the parameters.");

        // Restarts both limits: a new 5-day period and a counter from zero.
        this.setTimeComment(new Date().getTime());
        this.resetCountComment();
    }

    /**
     * Check the action of negative button. That is, never again alert the user.
     * */
    public void negativeButtonClicked() {
        VLog.d(TAG, "Negative button clicked, never again alert the user.");

        // Sets the flag for good. The counter reset does not matter afterwards, because
        // isShowRatting returns before counting.
        this.setIsComment();
        this.resetCountComment();
    }

    /**
     * Generate the ratting dialog.
     * 
     * @param activity
     *            The activity to manager call the dialog and go to Play
     *            Store.
     * @return The ratting dialog.
     */
    public Dialog generateRattingDialog(final Activity activity, String title, String message,
            String positiveButton, String neutralButton, String negativeButton) {
        // Set the positive button
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                positiveButtonClicked(activity);
            }
        };

        // Set the negative button
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                negativeButtonClicked();
            }
        };

        // Set the neutral button
        DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                neutralButtonClicked();
            }
        };

        // Each button calls the matching *ButtonClicked method, which updates the stored state.
        return DialogUtil.createDialogWithNeutral(activity, title, message, null, positiveButton,
                negativeButton, neutralButton, positiveListener, negativeListener, neutralListener,
                false);
    }
}
