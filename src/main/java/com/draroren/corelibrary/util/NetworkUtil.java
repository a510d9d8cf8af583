/*
 * Reports on device connectivity for a given Context by reading the system ConnectivityManager and
 * the global settings. It can say whether any active network is connected, whether airplane mode
 * is on, and whether the mobile or Wi-Fi network in particular is both available and connected.
 * Every method is static and keeps no state, so it looks up the service again on each call. The
 * mobile and Wi-Fi checks also write a debug line through VLog when they find a connection.
 */
package com.draroren.corelibrary.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context paramContext) {

        boolean isAvailble = false;

        ConnectivityManager cm = (ConnectivityManager) paramContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing service or no active network both leave the result false instead of throwing.
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                // A network can be active while still connecting, so isConnected decides the
                // answer.
                isAvailble = networkInfo.isConnected();
            }
        }
        return isAvailble;
    }
    /**
     * check if plane mode in On or Off
     *
     * @return PlaneModeIsON
     */
    public static boolean isPlaneModeON(Context pContext) {
        // Check whether the device is in airplane mode
        int airplaneMode = Settings.System.getInt(pContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
        // The setting is read as an int that defaults to 0 when absent, so only the exact value 1
        // counts as on.
        return (airplaneMode == 1);
    }

    /**
     * check if the mobilInternet available
     * 
     * @param pContext
     * @return the status of mobil
     */
    public static boolean isConnectionMobile(Context pContext) {
        boolean mobileConnectionState = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) pContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfoMob = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // All three checks must pass, since getNetworkInfo gives null when the device has no
        // network of that type.
        if ((netInfoMob != null) && (netInfoMob.isAvailable())
                && (netInfoMob.isConnected())) {
            mobileConnectionState = true;
            VLog.d(NetworkUtil.class.getSimpleName(),
                    "Found Mobile Internet Network");
        }
        return mobileConnectionState;
    }

    /**
     * check if wifi Internet Available
     * 
     * @param pContext
     * @return status if WiFi
     */
    public static boolean isConnectionWiFi(Context pContext) {
        boolean wifiConnectionState = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) pContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfoWiFi = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Same rule as the mobile check, applied to the Wi-Fi network.
        if ((netInfoWiFi != null) && (netInfoWiFi.isAvailable())
                && (netInfoWiFi.isConnected())) {
            wifiConnectionState = true;
            VLog.d(NetworkUtil.class.getSimpleName(),
                    "Found WIFI Internet Network");
        }
        return wifiConnectionState;

    }
}
