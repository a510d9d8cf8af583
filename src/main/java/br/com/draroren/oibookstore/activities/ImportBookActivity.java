package br.com.draroren.oibookstore.activities;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;
import br.com.draroren.oibookstore.util.MBooksConfig;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;
import java.util.List;

public final class ImportBookActivity extends BaseSherlockActivity implements View.OnClickListener {

	/**
	 * String representing the TAG of this activity
	 */
	private static final String TAG = "ImportBookActivity";

	/**
	 * Constant that represents the output <i>bundle</i> parameter of this activity being used with
	 * <i>getInt/setInt</i> methods to store/retrieve some kind of operation the activity still performing
	 * and so not complete yet
	 */
	private static final String CURRENT_CALLBACK_OWNER = "callbackOwner";

	/**
	 * Constant that represents the output <i>bundle</i> parameter of this activity being used with
	 * <i>getLong/setLong</i> methods to store/retrieve some number used as an Id. It is useful when
	 * associated with <code>CURRENT_CALLBACK_OWNER</code> These items will allow
	 * controlling the actions retrieved during the <code>onResume</code> method from this activity
	 */
	private static final String CURRENT_CALLBACK_ID = "callbackId";

	/**
	 * Constant that represents the output <i>bundle</i> parameter of this activity being used with
	 * <i>getStringArray/putStringArray</i> methods to store/retrieve the list of book files
	 */
	private static final String CURRENT_FILE_LIST = "fileList";

	/**
	 * ListView to display the information about the available books
	 */
	private ListView mListOfFiles;

	/**
	 * Button object allowing the user to indicate the desired the file(s)
	 */
	private Button mBtnImport;

	/**
	 * Button object allowing the user to cancel the current operation
	 */
	private Button mBtnCancel;

	/**
	 * TextView to display any indications (for example: The display may have a message indicating an error to the user).
	 */
	private TextView mMessage;

	/**
	 * ResultHandler which receives the information from the background worker thread. Operations are queued and
	 * executed asynchronously.
	 */
	private final ResultHandler mResultHandler = new ResultHandler(-1);

	/**
	 * The controller which interacts with the application business logic
	 */
	private final Controller mController = Controller.getInstance();

	/**
	 * The singleton responsible for storing the ResultHandler used to handle the asynchronous communication with the
	 * application
	 */
	private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();

	/**
	 * Handler used to make interface updates
	 */
	private final Handler mHandler = new Handler();

	/**
	 * contains the list of book files
	 */
	private String[] mListOfBookFiles;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.import_book_files);

		mListOfFiles = (ListView) findViewById(R.id.list_of_files);

		mMessage = (TextView) findViewById(R.id.txtv_message);

		mBtnImport = (Button) findViewById(R.id.btn_import);
		mBtnImport.setOnClickListener(this);

		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(this);

		mListOfFiles.setItemsCanFocus(false);

		// If there is no bundle, than it's the first call, so get the list of files for selection
		if (savedInstanceState == null) {
			// Initializing the result handler before calling the background task
			mResultHandlerQueue.setCallback(null);
			// Clears any handler left registered before the list request starts. onResume
			// registers this activity's handler afterwards.
			getAvailableFiles();
		} // Re-obtaining object's state
		else {
			// Setting the callback
			mResultHandler.setOwner(savedInstanceState.getInt(CURRENT_CALLBACK_OWNER));
			// The restored owner and id let a command started before recreation still pass the id
			// check in the new handler.
			mResultHandler.setId(savedInstanceState.getLong(CURRENT_CALLBACK_ID));

			// Updating the UI with saved data
			mListOfBookFiles = savedInstanceState.getStringArray(CURRENT_FILE_LIST);
			// The array is null when state was saved before the list arrived. In that case the
			// list is not requested again.
			if (mListOfBookFiles != null) {
				showOptions();
			}
		}
	}

	@Override
	protected void onResume() {
		// The handler is registered only while the activity is resumed and is removed in onPause,
		// so results are delivered to it only while it is in the foreground.
		super.onResume();

		// Registering the callback object
		mResultHandlerQueue.setCallback(mResultHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();

		VLog.d(TAG, "onPause");

		// Decoupling the callback from the activity
		mResultHandlerQueue.setCallback(null);
	}

	/**
	 * Callback method trigged to saves the current activity's state.
	 * It is useful for example when the user change its device's orientation.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		VLog.d(TAG, "Calling < onSaveInstanceState > from " + TAG);

		// Saving the callback related information
		outState.putInt(CURRENT_CALLBACK_OWNER, mResultHandler.getOwner());
		// The id is saved with the owner so the recreated handler accepts results of the command
		// already running.
		outState.putLong(CURRENT_CALLBACK_ID, mResultHandler.getId());

		// Saving UI data/info related information
		outState.putStringArray(CURRENT_FILE_LIST, mListOfBookFiles);
	}

	/**
	 * Callback method used to handle the click action occurrences on this activity visual components.
	 */
	@Override
	public void onClick(final View view) {

		switch (view.getId()) {

		case R.id.btn_import:

			final List<Integer> selectedIndexes = getCheckedItemsIndex();
			// At least one checked row is needed. Otherwise the error is shown and no dialog
			// opens.
			if (selectedIndexes.size() > 0) {
				final Resources res = getResources();
				final String title = res.getString(R.string.import_book_dialog_title);
				final String message = String.format(res.getString(R.string.import_book_confirmation), getItemsAsString());
				final String positiveBtnStr = res.getString(R.string.btn_str_ok);
				final String negativeBtnStr = res.getString(R.string.btn_str_cancel);

				final DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int which) {
						// The import is started and the activity finishes at once. The
						// IMPORT_FILES result branch does nothing, so completion is never awaited
						// here.
						importFiles(selectedIndexes);
						dialog.dismiss();
						finish();

						// Fading transition between the activities
						overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
					}
				};

				final DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int which) {
						dialog.cancel();
					}
				};

				showAlertDialog(title, message, positiveBtnStr, negativeBtnStr, positive, negative).show();
			} else {
				showError(R.string.no_selection_error, 0);
			}
			break;

		case R.id.btn_cancel:
			finish();

			// Fading transition between the activities
			overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
			break;

		}
	}

	/**
	 * Business/Helper method used to obtain the indexes of the items the user has selected
	 * 
	 * @return The indexes of the items the user has selected
	 */
	private List<Integer> getCheckedItemsIndex() {
		final ArrayList<Integer> result = new ArrayList<Integer>();

		// The array may hold unchecked positions with value false, so each entry's value is
		// tested, not just its key.
		final SparseBooleanArray checkedItems = mListOfFiles.getCheckedItemPositions();
		if (checkedItems != null) {
			final int checkedItemsCount = checkedItems.size();
			if (checkedItemsCount > 0) {
				for (int i = 0; i < checkedItemsCount; i++) {
					if (checkedItems.valueAt(i)) {
						result.add(Integer.valueOf(checkedItems.keyAt(i)));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Business/Helper method used to build a flat <code>String</code> representing the selected items
	 * 
	 * @return The content of the selected items
	 */
	private String getItemsAsString() {
		String result = null;
		// This is called only after getCheckedItemsIndex found a checked row, so checkedItems is
		// not null here. It returns null when nothing is checked.
		final SparseBooleanArray checkedItems = mListOfFiles.getCheckedItemPositions();

		final int checkedItemsCount = checkedItems.size();
		if (checkedItemsCount > 0) {
			VLog.d(TAG, "The current size is:" + checkedItemsCount);
			final StringBuilder strBuilder = new StringBuilder();
			for (int i = 0; i < checkedItemsCount; i++) {
				if (checkedItems.valueAt(i)) {
					// Keys are list positions. They index mListOfBookFiles because the adapter is
					// built from that array.
					strBuilder.append(mListOfBookFiles[checkedItems.keyAt(i)] + "\n");
				}
			}

			result = strBuilder.toString();
		}

		return result;
	}

	/**
	 * Business/Helper method used to request the list of book files available for importing.
	 */
	private void getAvailableFiles() {
		// When the check returns 2, no list request is sent and the import button stays disabled.
		if (FileUtil.isExternalMediaAvailable() == 2) {
			showError(R.string.no_sdcard);
		} else {
			mResultHandler.setOwner(ResultHandler.GET_LIST_OF_FILES);
			// A timestamp id differs from earlier requests' ids, so late results of a superseded
			// command fail the id check.
			mResultHandler.setId(System.currentTimeMillis());
			mController.getListOfFiles(mResultHandler.getId());
		}
	}

	/**
	 * Business/Helper method used to import the selected files.
	 * 
	 * @param index The indexes selected by the user
	 */
	private void importFiles(final List<Integer> index) {
		mResultHandler.setOwner(ResultHandler.IMPORT_FILES);
		mResultHandler.setId(System.currentTimeMillis());
		mController.importFiles(mResultHandler.getId(), index);
	}

	/**
	 * Business/Helper method used to make visible the options containing the available files
	 */
	private void showOptions() {
		// Rows are multiple-choice items in the same order as mListOfBookFiles.
		mListOfFiles.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_multiple_choice,
				mListOfBookFiles));
		mListOfFiles.setVisibility(View.VISIBLE);
	}

	/**
	 * Business/Helper method used to disable the Import button and make the TextView<br/>
	 * (the object responsible for displaying the <u>errors</u>) into a <u>visible</u> state.
	 * 
	 * @param messageId The id of the message which must be displayed
	 */
	private void showError(final int messageId) {
		// Import stays disabled after any error shown through this method.
		mBtnImport.setEnabled(false);
		final Resources res = getResources();
		mMessage.setText(res.getString(messageId));
		mMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * Handler object that receives intermediate results from a background worker thread
	 */
	final class ResultHandler implements Callback {

		/**
		 * Indicates that the handler current owner is doing an <code>getListOfFiles</code> operation
		 */
		private static final int GET_LIST_OF_FILES = 1;

		/**
		 * Indicates that the handler current owner is doing an <code>importFiles</code> operation
		 */
		private static final int IMPORT_FILES = 2;

		/**
		 * Stores which operation is inquiring the background task
		 */
		private int owner;

		/**
		 * The internal id of the current executing command
		 */
		private long id;

		/**
		 * The constructor of <code>ResultHandler</code> class. It specifies that the owner is going to use an valid
		 * id ( from <code>ResultHandler</code> constants) or an invalid id (<code>-1</code>)
		 * 
		 * @param owner The owner
		 */
		public ResultHandler(final int owner) {
			this.owner = owner;
			id = -1;
		}

		/**
		 * Gets the current callback owner
		 * 
		 * @return The current callback owner
		 */
		public int getOwner() {
			return owner;
		}

		/**
		 * Sets a new owner for the callback
		 * 
		 * @param owner The new owner for the callback
		 */
		public void setOwner(final int owner) {
			if (MBooksConfig.Logging) {
				Log.d(TAG, "DBG - Setting owner to: [" + owner + "]");
			}
			this.owner = owner;
		}

		/**
		 * Gets the id of the current executing command
		 * 
		 * @return The id of the current executing command
		 */
		public long getId() {
			return id;
		}

		/**
		 * Sets the id of the current executing command
		 * 
		 * @param id The id of the current executing command
		 */
		public void setId(final long id) {
			this.id = id;
		}

		/**
		 * Verifies if the current callback is available for being used
		 * 
		 * @return <code>true</code> if the current callback is available for being used or <code>false</code> if
		 *         is not
		 */
		public boolean isCallbackAvailable() {
			// -1 is the idle owner, set by the constructor and again when a command completes.
			return owner == -1;
		}

		/**
		 * Notifies about the progress of an ongoing process
		 */
		@Override
		public void executionProgress(final long cmdId, final int progress, final int status) {

			if (MBooksConfig.Logging) {
				Log.d(TAG, "DBG - Owner: " + owner + " Progress: " + progress //
						+ " Status: " + status + " CmdID: " + cmdId + " CurrentID: " + id);
			}

			// Callbacks whose command id differs from the current one are dropped. Work is posted
			// to mHandler so views are changed on the thread that created the activity.
			if (id == cmdId) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {

						// Verifying if the callback owner and the
						// executing command are the expected ones
						switch (status) {
						// Status 2 ends the command. Other statuses only pass through the log.
						case 2:

							// Verifying if the execution is the listing of files
							if (owner == GET_LIST_OF_FILES) {
								// A null or empty list at this point shows the error instead of an
								// empty list.
								if (mListOfBookFiles == null || mListOfBookFiles.length == 0) {
									showError(R.string.no_book_to_import);
								} else {
									showOptions();
								}
							}

							// Resetting the owner
							owner = -1;
							id = -1;
							break;

						default:
						}
					}
				});
			}
		}

		/**
		 * Notifies the completion of ongoing process
		 */
		@Override
		public void executionResult(final long cmdId, final Object obj) {

			// The runnable reads owner when it runs, not when it is posted.
			if (id == cmdId) {

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Objects that are not a Result are ignored.
						if (obj instanceof Result) {
							final Result result = (Result) obj;
							switch (owner) {
							case GET_LIST_OF_FILES:
								if (result.isSuccess()) {
									mListOfBookFiles = (String[]) result.getContent();
								} else {
									// Displaying the proper error message
									if (result.getStatus() == 4) {
										showDialog(-1);
									} else if (result.getStatus() == 2) {
										showDialog(-2);
									}
								}
								break;
							case IMPORT_FILES:
								break;

							}
						}
					}
				});
			}
		}
	}
}
