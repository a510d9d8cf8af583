package br.com.draroren.oibookstore.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.util.MBooksConfig;

/**
 * Manages the application updates.
 * This class has the current application version, and some helper methods to 
 * store and retrieve the latest stored version of the application on the device.
 */
public final class UpdateManager {
    /** Constant tag. */
    private static final String TAG = "UpdateManager";
    
    /** Shared preference to store the application current version */
    private static final String UPDATE_INFO_SHARED_PREFENCE = "updateInfoSharedPreference";
    
    /** Instance of the singleton pattern */
    private static UpdateManager INSTANCE;
    
    /** Version codes keys and separator */
    public static final String VERSION_CODE_KEY       = "versionCode";
    public static final String VERSION_CODE_SEPARATOR = ".";
    public static final String VERSION_NAME_KEY       = "versionName";
    
    /** Values to check if an application needs an update */
    public static final int UPDATE_NOT_AVAILABLE       = 0;
    public static final int UPDATE_OPTIONAL_AVAILABLE  = 1;
    public static final int UPDATE_MANDATORY_AVAILABLE = 2;
    
    /** Informations about the current version of the application */
    private int mVersionCode;
    private String mVersionName;
    
    /**
     * Only way to get the instance of this class.
     * If the instance has not been initialized yet, it does it.
     * @return The singleton's instance.
     */
    public final static synchronized UpdateManager getInstance() {
        // The version fields stay at null and 0 until init is called.
        if (INSTANCE == null) {
            INSTANCE = new UpdateManager();
        }
        
        return INSTANCE;
    }
    
    /**
     * Initialize the version info of this application.
     * @param context Application context
     */
    public void init(Context context) {
        // Retrieve the actual version info
        final Bundle testVersion = getApplicationVersion(context);
        // This expects the package info to be readable. Otherwise getApplicationVersion returns
        // null and this call fails.
        mVersionName = testVersion.getString(VERSION_NAME_KEY);
        mVersionCode = testVersion.getInt(VERSION_CODE_KEY);        
    }
    
    /**
     * Returns the current application version name.
     * @return Version name of the current application.
     */
    public String getCurrentVersionName() {
        // This is null until init has run.
        return mVersionName;
    }
    
    /**
     * Retrieve the stored version on the shared preference.
     * @param context Application context
     * @return Last version stored in a bundle object.
     */
    public Bundle getStoredVersion(Context context) {
        // Create the bundle
        final Bundle actualVersion = new Bundle();
        
        // Retrieve from the shared preferences
        final SharedPreferences pref = context.getSharedPreferences(UPDATE_INFO_SHARED_PREFENCE, Context.MODE_PRIVATE);
        // With nothing stored, the defaults are "" and 0. storeVersion never writes those values,
        // so they mean no version has been stored yet.
        actualVersion.putString(VERSION_NAME_KEY, pref.getString(VERSION_NAME_KEY, ""));
        actualVersion.putInt(VERSION_CODE_KEY, pref.getInt(VERSION_CODE_KEY, 0));
        
        return actualVersion;
    }
    
    /**
     * Store a new version on the shared preference.
     * @param context Application context
     * @param versionName Version name to be stored
     * @param versionCode Version code to be stored
     */
    public void storeVersion(Context context, String versionName, int versionCode) {
        // Verify the parameters
        if ((versionCode > 0) && (!TextUtils.isEmpty(versionName))) {
            // Opens the default shared preference
            SharedPreferences mPrefs = context.getSharedPreferences(UPDATE_INFO_SHARED_PREFENCE, Context.MODE_PRIVATE);
            // This is reached only with a code above 0 and a non-empty name. For example, ("1.2",
            // 0) is rejected and nothing is written.
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            
            // Data to be stored
            prefsEditor.putString(VERSION_NAME_KEY, versionName);
            prefsEditor.putInt(VERSION_CODE_KEY, versionCode);            

            // commit writes synchronously before returning, and its boolean result is not checked.
            prefsEditor.commit();
        } else {
            Log.e(TAG, "DBG - Invalid version info.");
        }
    }
    
    /**
     * Reads the current application version info.
     * 
     * @param context Application context
     * @return Bundle with the information about the application installed. If something 
     * goes wrong it returns null.
     */
    public Bundle getApplicationVersion(Context context) {
        Bundle appVersion = null;
        final PackageManager packageManager = context.getPackageManager();
        try {
            // Flags of 0 return the basic package info, which includes versionCode and
            // versionName.
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            
            //check null 
            if (packageInfo != null) {                
                appVersion = new Bundle();
                appVersion.putInt(VERSION_CODE_KEY, packageInfo.versionCode);
                // versionName is stored as given and may be null.
                appVersion.putString(VERSION_NAME_KEY, packageInfo.versionName);
                
                if (MBooksConfig.Logging) {
                    Log.d(TAG, "DBG - Application info from PackageManager: VersionName:[" + packageInfo.versionName +"] VersionCode:[" + packageInfo.versionCode + "]");
                }
            }            
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "DBG - getCurrentApplicationVersion could not determine the application's vesion");
        }
        
        return appVersion;
    }      
    
    /**
     * Verify whether the given application version is newer than the current one.
     * If the version names differ, it returns false.
     * 
     * @param context Application context
     * @param versionName Application version name
     * @param versionCode Application version code
     * @return true if the version names match and the given version code is greater
     * than the current one, false otherwise.
     */
    public boolean isUpdateRequired(Context context, String versionName, int versionCode) {
        // Worked example with the current version "2.0" and code 15: ("2.0", 16) returns true,
        // ("2.0", 15) returns false, and ("2.1", 20) returns false because the names differ.
        boolean result = false;
        if (!TextUtils.isEmpty(versionName)) {
            // Before init, mVersionName is null, so this comparison is false and every check logs
            // incompatibility.
            if (versionName.equals(mVersionName)) {
                // Compare version codes
                if (mVersionCode < versionCode) {
                    result = true;
                }
            } else {
                Log.e(TAG, "DBG - The versions are incompatible.");
            }
        } else {
            Log.e(TAG, "DBG - Invalid version being checked.");                    
        }               
        
        return result;
    }
}
