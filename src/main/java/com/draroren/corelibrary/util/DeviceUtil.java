package com.draroren.corelibrary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.UUID;

/**
 * Information about the device and the application installed on it.
 */
public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    /** Preference file and key of the device id made when the system has none. */
    private static final String DEVICE_PREFERENCES_FILENAME = "device_preferences";
    private static final String DEVICE_ID = "device_id";

    /**
     * Gets the device identifier: the system's ANDROID_ID, or, when the system has none, an id made
     * once and kept in the preferences, so the same device always answers the same id.
     * 
     * @param context
     *            the context.
     * @return the device id.
     */
    public static synchronized String getDeviveID(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFERENCES_FILENAME,
                    Context.MODE_PRIVATE);
            deviceId = prefs.getString(DEVICE_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString(DEVICE_ID, deviceId).commit();
            }
        }
        return deviceId;
    }

    /**
     * @param context
     *            the context.
     * @return true if the screen is large or extra large.
     */
    public static boolean isScreenLarge(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Gets the serial number of the SIM card.
     * 
     * @param context
     *            the context.
     * @return the serial number, or an empty string when there is no SIM or no permission to read
     *         it.
     */
    public static String getSIMSerial(Context context) {
        String serial = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                serial = tm.getSimSerialNumber();
            } catch (SecurityException se) {
                Log.e(TAG, "No permission to read the SIM serial number.", se);
            }
        }
        return (serial == null) ? "" : serial;
    }

    /**
     * Hides the soft keyboard shown for the given window.
     * 
     * @param context
     *            the context.
     * @param windowToken
     *            the token of the window that has the keyboard (View.getWindowToken()).
     */
    public static void hideKeypad(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * @param context
     *            the context.
     * @return the application's version name, or an empty string if it cannot be read.
     */
    public static String getApplicationVersion(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(TAG, "Could not read the application version.", nnfe);
        }
        return version;
    }

    /**
     * @param context
     *            the context.
     * @return the default display of the device.
     */
    public static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * @return the SDK version of the Android system (Build.VERSION.SDK_INT).
     */
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }
}
