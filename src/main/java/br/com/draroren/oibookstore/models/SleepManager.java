package br.com.draroren.oibookstore.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.draroren.corelibrary.util.VLog;

import java.util.Observable;
import java.util.Observer;

/**
 * Observers receive a Boolean: true when the screen turns on, false when it turns off. The
 * receiver stays registered while at least one observer is attached.
 */
public class SleepManager extends Observable {

    private static final String TAG = "SleepManager";

    private final Context mContext;

    private boolean mIsRegistered = false;

    private static SleepManager INSTANCE;

    private final SyncBroadcastReceiver mSyncBroadcastReceiver;

    /** The intent filter to use to receive some broadcast events */
    private final IntentFilter mFilter;

    /**
     * The first caller's context is kept for the singleton's life and used for every register and
     * unregister.
     */
    public static synchronized SleepManager getInstance(Context context) {
        if (SleepManager.INSTANCE == null) {
            SleepManager.INSTANCE = new SleepManager(context);
        }

        return SleepManager.INSTANCE;
    }

    private SleepManager(Context context) {
        // Save the context.
        mContext = context;

        // Creating the SyncBroadcastReceiver and IntentFilter.
        mSyncBroadcastReceiver = new SyncBroadcastReceiver();

        mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter.addAction(Intent.ACTION_SCREEN_ON);
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
        VLog.d(TAG, "Adding: [" + observer.getClass().getSimpleName() + "]");

        // The flag keeps the receiver from being registered twice when more observers are added.
        if (!mIsRegistered) {
            mIsRegistered = true;
            // Register the receiver.
            mContext.registerReceiver(mSyncBroadcastReceiver, mFilter);
        }
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);

        VLog.d(TAG, "Removing: [" + observer.getClass().getSimpleName() + "]");

        // If the count of observers reach 0, unregister the receiver.
        if (super.countObservers() == 0 && mIsRegistered) {
            // The last observer leaving unregisters the receiver, and the next addObserver
            // registers it again.
            VLog.d(TAG, "Unregister Receiver");
            mIsRegistered = false;
            mContext.unregisterReceiver(mSyncBroadcastReceiver);
        }
    }

    @Override
    public synchronized void deleteObservers() {
        super.deleteObservers();
        // Unregister the receiver.
        if (mIsRegistered) {
            mIsRegistered = false;
            mContext.unregisterReceiver(mSyncBroadcastReceiver);
        }
    }

    /**
     * A broadcast receiver that is notified when the screen is turned off or
     * on. It notifies the observers with true if the screen has just been
     * turned on, or false otherwise.
     */
    private class SyncBroadcastReceiver extends BroadcastReceiver {

        private static final String TAG = "SyncBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {

            VLog.d(TAG, "Receive intent");

            final String action = intent.getAction();

            // Intents with a null or empty action are ignored and do not notify anyone.
            if (TextUtils.isEmpty(action)) {
                VLog.d(TAG, "The action string is empty");
                return;
            }

            VLog.d(TAG, "Notifying observers");
            // Without setChanged, notifyObservers does nothing.
            setChanged();
            // The filter admits only SCREEN_ON and SCREEN_OFF, so any action other than SCREEN_ON
            // yields false.
            SleepManager.this.notifyObservers(Intent.ACTION_SCREEN_ON.equals(action));
        }
    }
}
