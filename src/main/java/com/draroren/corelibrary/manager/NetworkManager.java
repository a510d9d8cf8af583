package com.draroren.corelibrary.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observable;
import java.util.Observer;

/**
 * Watches the data connection. On every connectivity change the observers receive a Boolean
 * (never null): true when a network is available, false otherwise. The receiver stays registered
 * while at least one observer is attached.
 */
public class NetworkManager extends Observable {

    private static final String TAG = "NetworkManager";

    private static NetworkManager INSTANCE;

    private final Context mContext;

    private final NetworkBroadcastReceiver mNetworkBroadcastReceiver;

    /** The intent filter for the connectivity change broadcasts. */
    private final IntentFilter mFilter;

    private boolean mIsRegistered = false;

    /**
     * The application context of the first caller is kept for the singleton's life and used for
     * every register and unregister.
     */
    public static synchronized NetworkManager getInstance(Context context) {
        if (NetworkManager.INSTANCE == null) {
            NetworkManager.INSTANCE = new NetworkManager(context.getApplicationContext());
        }

        return NetworkManager.INSTANCE;
    }

    private NetworkManager(Context context) {
        mContext = context;

        mNetworkBroadcastReceiver = new NetworkBroadcastReceiver();

        mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public synchronized void addObserver(Observer observer) {
        super.addObserver(observer);
        VLog.d(TAG, "Adding: [" + observer.getClass().getSimpleName() + "]");

        // The first observer registers the receiver.
        if (!mIsRegistered) {
            mIsRegistered = true;
            mContext.registerReceiver(mNetworkBroadcastReceiver, mFilter);
        }
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
        VLog.d(TAG, "Removing: [" + observer.getClass().getSimpleName() + "]");

        // The last observer leaving unregisters the receiver.
        if (super.countObservers() == 0 && mIsRegistered) {
            VLog.d(TAG, "Unregister Receiver");
            mIsRegistered = false;
            mContext.unregisterReceiver(mNetworkBroadcastReceiver);
        }
    }

    /**
     * A broadcast receiver that is notified when the connectivity changes. It notifies the
     * observers with the current network availability.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(mContext);
            VLog.d(TAG, "Connectivity changed, network available: " + isNetworkAvailable);

            // Without setChanged, notifyObservers does nothing.
            setChanged();
            NetworkManager.this.notifyObservers(Boolean.valueOf(isNetworkAvailable));
        }
    }
}
