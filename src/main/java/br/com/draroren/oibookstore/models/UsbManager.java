package br.com.draroren.oibookstore.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observable;

/**
 * Manages USB connection state and notify observer about connection state changes.
 * 
 */
public class UsbManager extends Observable {

	/**
	 * The single shared instance. finish() clears it, so the next getInstance() builds a fresh one
	 * that re-reads the initial state.
	 */
	private static final String TAG = "UsbManager";

    private static UsbManager INSTANCE;

    private Context mContext;
    private boolean mIsRegistered = false;
    /**
     * Any nonzero result from FileUtil.isExternalMediaAvailable() counts as connected when the
     * object is created.
     */
    private boolean mIsUsbConnected = FileUtil.isExternalMediaAvailable() != 0;

    private final Usb mUsb = new Usb();
    private final IntentFilter mFilter = new IntentFilter();


    /**
     * Get an instance of this class. Creates a new one if not exists or return the current instance
     * otherwise.
     * @return instance of this class
     */
	public static final synchronized UsbManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UsbManager();
        }
        return INSTANCE;
    }

	
    /**
     * Constructs the UsbManager.
     */
    private UsbManager() {
        // These are the only two actions Usb handles; any other action reaching it is logged as
        // unknown.
        mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    }

    /**
     * Initialize the instance of this class.
     * @param context context used to register the broadcast receiver
     */
    public synchronized void init(Context context) {
        // The receiver is registered once, and the context that registered it is kept for
        // finish(). Later calls do nothing.
        if (!mIsRegistered) {
            mContext = context;
            mIsRegistered = true;

            VLog.d(TAG, "Registering USB broadcast receiver.");
            mContext.registerReceiver(mUsb, mFilter);
        }
    }
    
    /**
     * Finish the instance of this class.
     */
    public synchronized void finish() {
        if (mIsRegistered) {
            // Observers are dropped only when the receiver was registered. A never-initialized
            // instance keeps them until it is discarded.
            deleteObservers();
            mIsRegistered = false;

            VLog.d(TAG, "Unregistering USB broadcast receiver.");
            mContext.unregisterReceiver(mUsb);
        }
        // Cleared even when nothing was registered.
        INSTANCE = null;
    }
    
    /**
	 * Indicates if USB is connected.
	 * @return <code>true</code> if is connected, <code>false</code> otherwise.
	 */
	public synchronized boolean isUsbConnected() {
		return mIsUsbConnected;
	}

	
	/**
	 * Sets USB connection state and notifies observers when it changes.
	 * @param isConnected <code>true</code> if USB is connected, <code>false</code> otherwise.
	 */
	public synchronized void setUsbState(boolean isConnected) {
		// Observers hear only real transitions. Repeated broadcasts with the same state are
		// ignored.
		if (mIsUsbConnected != isConnected) {
	        mIsUsbConnected = isConnected;

	        // Observable.notifyObservers does nothing unless the changed flag is set first.
	        setChanged();
	        notifyObservers(mIsUsbConnected);
	    }		
	}
	
	class Usb extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context ctx, Intent intent) {
			int status, plugged;
			
			final String action = intent.getAction();
	
	        // A power disconnect always means disconnected, whatever the last battery broadcast
	        // said.
	        if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
	            setUsbState(false);
	        }
	        else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
	            // A missing "plugged" extra reads as -1 and matches no case. AC or other sources
	            // leave the state untouched.
	            plugged = intent.getIntExtra("plugged", -1);
	
	            switch(plugged) {
	            case BatteryManager.BATTERY_PLUGGED_USB:
	
	                status = intent.getIntExtra("status", -1);
	                // Only charging or full over USB marks it connected. Other statuses never set
	                // it to false.
	                switch(status) {
	                case BatteryManager.BATTERY_STATUS_CHARGING:
	                case BatteryManager.BATTERY_STATUS_FULL:
	                    setUsbState(true);
	
	                    break;
	
	                default:
	                    break;
	                }
	            }
	        }
	        else {
	            Log.e(TAG, "DBG - Broadcast unknown notification!!!");
	        }
		}
	}

}
