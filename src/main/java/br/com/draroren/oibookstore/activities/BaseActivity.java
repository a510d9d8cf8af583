/*
 * Base for FragmentActivity screens that need the Controller, analytics and network state.
 * onCreate relaunches the app through its launch intent when the Controller is not ready, and
 * onStart and onStop open and close a Flurry session. onResume and onPause add and remove this
 * activity as a NetworkManager observer, and update copies each notification into
 * mIsNetworkAvailable for subclasses to read. onCreateDialog builds the three shared error alerts,
 * and the show helpers build alert, progress and selection dialogs for subclasses.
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
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.util.MBooksConfig;

import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.NetworkUtil;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseActivity extends FragmentActivity implements Observer {
	private static final String TAG = "BaseActivity";

	public static final String CURRENT_CALLBACK_OWNER = "callbackOwner";
	public static final String CURRENT_CALLBACK_ID = "callbackId";
	/* Dialogs */
	protected static final int DIALOG_ID_CONNECTION_ERROR = -1;
	protected static final int DIALOG_ID_SERVER_ERROR = -2;
	protected static final int DIALOG_ID_NETWORK_NOT_AVAILABLE = -3;
	private static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
	/**
	 * Volatile because update may run on the thread NetworkManager notifies from rather than the
	 * UI thread.
	 */
	protected volatile boolean mIsNetworkAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Seeded here and re-read on each resume. Later changes arrive only while the activity is
		// resumed, since the observer is added in onResume and removed in onPause.
		mIsNetworkAvailable = NetworkUtil
				.isNetworkAvailable(getApplicationContext());

		// verify if controller is instantiated and ready to execute.
		Controller controller = Controller.getInstance();
		// finish() only schedules the close, so onCreate still returns normally here and subclass
		// code after super.onCreate keeps running.
		if (!controller.isControllerReady()) {
			if (MBooksConfig.Logging)
				Log.d(TAG, "DBG - Resuming APP.");

			/* Reset application to force system recovery. */
			Intent i = getBaseContext()
					.getPackageManager()
					.getLaunchIntentForPackage(
							getBaseContext().getPackageName());
			// With CLEAR_TOP, when the launch activity is already in the task, the activities
			// above it are closed instead of a new copy being stacked on top.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, FLURRY_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume and returns without waiting for the publish to finish.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.facebook_app_id));
		NetworkManager networkMgr = NetworkManager.getInstance(getApplicationContext());
		networkMgr.addObserver(this);
		// Read after addObserver, so no change can fall between the read and the registration.
		mIsNetworkAvailable = NetworkUtil
				.isNetworkAvailable(getApplicationContext());
	}

	@Override 
	protected void onPause() {
		super.onPause();
		
		NetworkManager networkMgr = NetworkManager.getInstance(getApplicationContext());
		// Once removed, NetworkManager no longer holds this activity and update stops running
		// while it is paused.
		networkMgr.deleteObserver(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Resources res = getResources();
		// The title, negative label and negative listener stay null for all three error ids.
		String title = null;
		String message = null;
		String positiveBtnStr = null;
		String negativeBtnStr = null;
		DialogInterface.OnClickListener positive = null;
		DialogInterface.OnClickListener negative = null;

		// Handles only the three negative ids declared above; any other id goes to the superclass.
		switch (id) {
		case DIALOG_ID_CONNECTION_ERROR:
			message = res.getString(R.string.server_connection_error);
			positiveBtnStr = res.getString(R.string.btn_str_ok);
			positive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// removeDialog drops the managed dialog instead of only hiding it, so the next
					// showDialog with this id builds a fresh one here.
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
		// resId names a string resource; duration is a Toast length such as Toast.LENGTH_SHORT.
		Toast toast = Toast.makeText(getApplicationContext(), resId, duration);

		toast.show();
	}

	protected Dialog showAlertDialog(String title, String message,
			String positiveBtnStr, String negativeBtnStr,
			DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Not cancelable, so the back key and taps outside leave it open; only a button, or a
		// dismiss from the caller, closes it.
		builder.setTitle(title).setMessage(message).setCancelable(false);
		// A button is added only when its listener is non-null; with both null the dialog has no
		// buttons and the caller must dismiss it.
		if (positive != null)
			builder.setPositiveButton(positiveBtnStr, positive);
		if (negative != null)
			builder.setNegativeButton(negativeBtnStr, negative);

		return builder.create();
	}

	protected Dialog showProgressDialog(Context context, String title,
			String text) {
		ProgressDialog dialog;

		// Indeterminate and not cancelable, and already on screen when returned.
		dialog = ProgressDialog.show(context, title, text, true, false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;

				/* Disable search and menu keys */
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_MENU:
					// Returning true consumes search and menu; any other key returns false and
					// gets the default handling.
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
		// The listener's which argument is the index of the tapped entry in items.
		builder.setItems(items, listener);

		return builder.create();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof NetworkManager) {
			// Expects a non-null Boolean, as the value is unboxed.
			mIsNetworkAvailable = ((Boolean) data).booleanValue();
		}
	}
}
