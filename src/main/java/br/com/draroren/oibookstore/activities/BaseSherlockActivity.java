/*
 * Base for SherlockFragmentActivity screens, following the same pattern as BaseActivity and
 * logging each lifecycle callback through VLog. onCreate relaunches the app when the Controller is
 * not ready, and onStart and onStop bracket a Flurry session. onResume and onPause register and
 * unregister this activity with NetworkManager, whose notifications update copies into
 * mIsNetworkAvailable. onCreateDialog builds the three shared error alerts by negative id, and the
 * show helpers build alert, progress and selection dialogs for subclasses.
 */
package br.com.draroren.oibookstore.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import br.com.draroren.oibookstore.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observable;
import java.util.Observer;

public class BaseSherlockActivity extends SherlockFragmentActivity implements Observer {
	/**
	 * Taken from the runtime class, so log lines carry the concrete subclass's simple name rather
	 * than BaseSherlockActivity.
	 */
	private final String TAG = getClass().getSimpleName();

	public static final String CURRENT_CALLBACK_OWNER = "callbackOwner";
	public static final String CURRENT_CALLBACK_ID = "callbackId";

	/* Dialogs */
	protected static final int DIALOG_ID_CONNECTION_ERROR = -1;
	protected static final int DIALOG_ID_SERVER_ERROR = -2;
	protected static final int DIALOG_ID_NETWORK_NOT_AVAILABLE = -3;
	private static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";

	/**
	 * Volatile because update may write it from the notifying thread while the UI thread reads it.
	 */
	protected volatile boolean mIsNetworkAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VLog.d(TAG, "onCreate");

		mIsNetworkAvailable = NetworkUtil
				.isNetworkAvailable(getApplicationContext());
		// verify if controller is instantiated and ready to execute.
		Controller controller = Controller.getInstance();
		// When not ready, the package's launch intent is started and this activity finished;
		// onCreate still returns normally, so subclass code after super.onCreate keeps running.
		if (!controller.isControllerReady()) {
			VLog.d(TAG, "DBG - Resuming APP.");

			/* Reset application to force system recovery. */
			Intent i = getBaseContext()
					.getPackageManager()
					.getLaunchIntentForPackage(
							getBaseContext().getPackageName());
			// CLEAR_TOP closes the activities above the launch activity when it is already in the
			// task, rather than stacking another copy.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		VLog.d(TAG, "onStart");

		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, FLURRY_ID);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		VLog.d(TAG, "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		VLog.d(TAG, "onResume");

		/* Observe network changes. */
		NetworkManager networkMgr = NetworkManager.getInstance(getApplicationContext());
		// Removed again in onPause, so updates reach only the resumed activity. Changes made while
		// paused are caught by reading the state again here.
		networkMgr.addObserver(this);
		// Read after addObserver, so no change can slip between this read and the registration.
		mIsNetworkAvailable = NetworkUtil
				.isNetworkAvailable(getApplicationContext());

		/* Publish the app install to Facebook. */
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.facebook_app_id));
	}

	@Override
	protected void onPause() {
		super.onPause();
		VLog.d(TAG, "onPause");
		
		NetworkManager networkMgr = NetworkManager.getInstance(getApplicationContext());
		// After removal NetworkManager holds no reference to this activity, and a paused activity
		// gets no updates.
		networkMgr.deleteObserver(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		VLog.d(TAG, "onStop");

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		VLog.d(TAG, "onDestroy");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Resources res = getResources();
		// The title, negative label and negative listener stay null for all three ids.
		String title = null;
		String message = null;
		String positiveBtnStr = null;
		String negativeBtnStr = null;
		DialogInterface.OnClickListener positive = null;
		DialogInterface.OnClickListener negative = null;

		// Only ids -1 to -3 are built here; every other id is passed to the superclass.
		switch (id) {
		case DIALOG_ID_CONNECTION_ERROR:
			message = res.getString(R.string.server_connection_error);
			positiveBtnStr = res.getString(R.string.btn_str_ok);
			positive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// removeDialog discards the cached dialog, so the next showDialog for this id
					// runs onCreateDialog again.
					removeDialog(DIALOG_ID_CONNECTION_ERROR);
				}
			};
			break;
		case DIALOG_ID_SERVER_ERROR:
			message = res.getString(R.string.server_unavailable_error);
			positiveBtnStr = res.getString(R.string.btn_str_ok);
			positive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_ID_SERVER_ERROR);
				}
			};
			break;
		case DIALOG_ID_NETWORK_NOT_AVAILABLE:
			message = res.getString(R.string.network_disabled);
			positiveBtnStr = res.getString(R.string.btn_str_ok);
			positive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_ID_NETWORK_NOT_AVAILABLE);
				}
			};
			break;
		default:
			return super.onCreateDialog(id);
		}

		return DialogUtil.showAlertDialog(this, title, message, positiveBtnStr,
				negativeBtnStr, positive, negative);
	}

	/*
	 * Dialogs
	 */
	protected void showError(int resId, int duration) {
		// resId is a string resource id; duration is a Toast length such as Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(getApplicationContext(), resId, duration);

		toast.show();
	}

	protected Dialog showAlertDialog(String title, String message,
			String positiveBtnStr, String negativeBtnStr,
			DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Not cancelable, so back and taps outside do not close it.
		builder.setTitle(title).setMessage(message).setCancelable(false);
		// Each button appears only with a non-null listener, so two null listeners give a dialog
		// that closes only when the caller dismisses it.
		if (positive != null)
			builder.setPositiveButton(positiveBtnStr, positive);
		if (negative != null)
			builder.setNegativeButton(negativeBtnStr, negative);

		return builder.create();
	}

	protected Dialog showProgressDialog(Context context, String title,
			String text) {
		ProgressDialog dialog;

		// The two flags make it indeterminate and not cancelable; it is already on screen when
		// returned.
		dialog = ProgressDialog.show(context, title, text, true, false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;

				/* Disable search and menu keys */
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_MENU:
					// Consuming search and menu keeps them from acting while the dialog shows;
					// other keys return false for default handling.
					result = true;
				}

				return result;
			}
		});

		return dialog;
	}

	protected Dialog showSelectionDialog(String title, String[] items,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// The items are listed in order, and the listener receives the tapped item's index as
		// which.
		builder.setItems(items, listener);

		return builder.create();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof NetworkManager) {
			// Unboxed, so the data must be a non-null Boolean.
			mIsNetworkAvailable = (Boolean) data;
		}
	}
}
