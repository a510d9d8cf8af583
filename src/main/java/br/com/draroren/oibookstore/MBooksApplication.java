/*
 * Sets up process-wide services when the app starts and keeps a small amount of global state for
 * the screens. onCreate configures the shared image loader so that stub, empty and failed images
 * all show the coringa drawable, and initialises the rating and book-config singletons. It also
 * seeds the network flag and registers this object as an observer of NetworkManager, SleepManager
 * and Account; onTerminate removes those three registrations and finishes the Controller. update
 * routes each notification by the type of its source, and the first-run flag, last user and last
 * token live in the private AppState preferences file.
 */
package br.com.draroren.oibookstore;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.SleepManager;
import br.com.draroren.oibookstore.models.book.BookConfigContext;
import br.com.draroren.oibookstore.util.Utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.manager.RattingAppManager;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observable;
import java.util.Observer;

public class MBooksApplication extends Application implements Observer {
	private static final String TAG = "MBooksApplication";
	/**
	 * Preferences file read and written by every state getter and setter below; the three keys
	 * that follow name its entries.
	 */
	private static final String APP_STATE = "AppState";
	private static final String APP_STATE_KEY_EXECUTION = "AppExecutionState";
	private static final String APP_STATE_LAST_LOGGED_USER = "LastLoggedUser";
	private static final String APP_STATE_LAST_LOGGED_TOKEN = "LastLoggedToken";
	/**
	 * Volatile because update writes it from whatever thread NetworkManager notifies on, while
	 * screens read it through isNetworkAvailable.
	 */
	private volatile boolean mIsNetworkAvailable;
	/**
	 * Raised by a SleepManager notification of false and lowered by the first isSyncNeeded call
	 * that finds it raised.
	 */
	private volatile boolean mIsSyncNeeded;
	private Controller mController;

	@Override
	public void onCreate() {
		super.onCreate();

		/*
		 * Initialize global components.
		 */
		mController = Controller.getInstance();

		// Configure the image loader to display the stub image.
		DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.coringa).showImageForEmptyUri(R.drawable.coringa)
				.showImageOnFail(R.drawable.coringa).cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();

		// Three loader threads, a memory cache of 3 * 1024 * 1024 = 3,145,728 bytes, and a disc
		// cache capped at 50 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(mOptions)
				.threadPoolSize(3).memoryCacheSize(3 * 1024 * 1024)
				.discCacheFileCount(50).build();

		// initialize and config ImageLoader instance
		ImageLoader.getInstance().init(config);
		
		RattingAppManager.getInstance().init(getApplicationContext());
		
		BookConfigContext.getInstance().init(getApplicationContext());

		/* Initialize network status. */
		mIsNetworkAvailable = NetworkUtil
				.isNetworkAvailable(getApplicationContext());
		// The flag is read before registering, so it already holds a value before NetworkManager
		// sends its first notification.
		NetworkManager networkMgr = NetworkManager.getInstance(getApplicationContext());
		networkMgr.addObserver(this);

		/* Initialize synchronization flag for UI. */
		mIsSyncNeeded = false;
		SleepManager sleepMgr = SleepManager.getInstance(getApplicationContext());
		// SleepManager notifications reach update, where only a false value sets the sync flag.
		sleepMgr.addObserver(this);

		/* Setup observer for Account changes (login events) */
		Account accObj = Account.getInstance();
		// Account notifications whose data is a String[] carry the login token at index 1; see
		// update.
		accObj.addObserver(this);
	}

	/*
	 * Application termination.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();

		NetworkManager networkMgr = NetworkManager.getInstance(getApplicationContext());
		networkMgr.deleteObserver(this);
		
		SleepManager sleepMgr = SleepManager.getInstance(getApplicationContext());
		sleepMgr.deleteObserver(this);
		
		Account accObj = Account.getInstance();
		accObj.deleteObserver(this);
		
		// The Controller is finished last, once no observer can call back into this object.
		mController.finish();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof NetworkManager) {
			// Expects a non-null Boolean, since the value is unboxed for setNetworkAvailable.
			setNetworkAvailable((Boolean) data);
		} else if (observable instanceof SleepManager) {
			// Only an explicit false raises the flag; true or null leave it as it was, so a raised
			// flag stays up until isSyncNeeded reads it.
			if (data != null && (Boolean) data == false) {
				VLog.d(TAG,"Enabling sync flag.");
				mIsSyncNeeded = true;
			}
		} else if (observable instanceof Account && data instanceof String[]) {
			// Only element 1 is kept, so the array needs at least two entries; Account
			// notifications with other data are ignored.
			setLastLoggedToken(((String[]) data)[1]);
		}
	}

	public boolean isNetworkAvailable() {
		return mIsNetworkAvailable;
	}

	/* Returns whether the application is being executed for the first time. */
	public boolean isFirstTimeAppExecution() {
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE);
		// Defaults to true while the key is absent, so a fresh install reports a first run until
		// updateExecutionState stores false.
		return settings.getBoolean(APP_STATE_KEY_EXECUTION, true);
	}

	public void updateExecutionState() {
		// Hands false for the same key and file that isFirstTimeAppExecution reads.
		Utils.commitPrefChanges(getApplicationContext(), APP_STATE,
				APP_STATE_KEY_EXECUTION, false);
	}

	/*
	 * Returns the last logged user stored in the application state.
	 */
	public String getLastLoggedUser() {
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE);
		// Null when no user has been stored yet.
		return settings.getString(APP_STATE_LAST_LOGGED_USER, null);
	}

	public void setLastLoggedUser(String user) {
		Utils.commitPrefChanges(getApplicationContext(), APP_STATE,
				APP_STATE_LAST_LOGGED_USER, user);
	}

	/*
	 * Returns the last logged token stored in the application state.
	 */
	public String getLastLoggedToken() {
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE);
		// Null until a token is stored, either by a caller or by an Account notification handled
		// in update.
		return settings.getString(APP_STATE_LAST_LOGGED_TOKEN, null);
	}

	public void setLastLoggedToken(String user) {
		Utils.commitPrefChanges(getApplicationContext(), APP_STATE,
				APP_STATE_LAST_LOGGED_TOKEN, user);
	}

	/*
	 * Returns synchronization flag. When true, the flag is reset, so the next
	 * call returns false unless it is enabled again.
	 */
	public boolean isSyncNeeded() {
		boolean result = mIsSyncNeeded;

		if (result)
			mIsSyncNeeded = false;

		return result;
	}

	/**
	 * Called only from update, for NetworkManager notifications.
	 */
	private void setNetworkAvailable(boolean mIsNetworkAvailable) {
		this.mIsNetworkAvailable = mIsNetworkAvailable;
	}
}
