/*
 * Screen that checks a code the user types against a hashed code passed in the launching intent,
 * then runs a chain of asynchronous controller calls: confirm signup, register the device, and
 * sync books. One ResultHandler is registered with the shared ResultHandlerQueue while the
 * activity is resumed. Each request stamps the handler with an owner step and a millisecond id,
 * and only callbacks carrying that id are handled, posted to the main thread. A status-0 progress
 * event shows a dialog for the current step. A status-2 event closes it, marks the handler idle
 * and starts the next step, using the Result last stored by executionResult.
 */
package br.com.draroren.oibookstore.activities.sign;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.BaseSherlockActivity;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;
import br.com.draroren.oibookstore.util.FlurryUtils;
import br.com.draroren.oibookstore.util.Utils;

import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.VLog;

public class ValidSignActivity extends BaseSherlockActivity implements View.OnClickListener{
	private static final String TAG = "ValidSignActivity";

	private static final int DIALOG_SIGNUP_PROGRESS = 1;
	private static final int DIALOG_SIGNUP_SUCCESSFULLY = 2;
	private static final int DIALOG_EMPTY_PASSWORD = 3;
	private static final int DIALOG_PASSWORD_INVALID = 4;
	private static final int DIALOG_SIGNUP_FAIL = 5;
	private static final int DIALOG_RESEND_PASSWORD = 6;
	private static final int DIALOG_REGISTERING_DEVICE = 7;
	private static final int DIALOG_SYNCHRONIZING_DEVICE = 8;

	/**
	 * The queue is static and shared, so it holds one callback at a time; onResume installs this
	 * screen's handler and onPause clears it.
	 */
	private static ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();
	Controller mController;
	Handler mHandler;
	ResultHandler mResultHandler;
	private Result mResponse;

	private boolean mIsRenewAccount;
	private int mContentId;
	private String mPhoneNumber;
	private String mCode;
	private Account.Type mContentType;
	private Button mCompleteBtn;
	private EditText mPasswordEdt;
    private Button mResendCodeBtn;
	/**
	 * Becomes true only when a REGISTERING_DEVICE request returns a successful Result. After a
	 * status-2 event it decides whether returnResult runs.
	 */
	private boolean mDeviceRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_valid_sign);
		View llLayout = findViewById(R.id.valid_sign_layout);
		llLayout.setBackgroundColor(getResources().getColor(R.color.white));
		VLog.d(TAG, "onCreate");
		mHandler = new Handler();
		// An owner of -1 marks the handler idle, so isCallbackAvailable is true before the first
		// request.
		mResultHandler = new ResultHandler(-1);
		mController = Controller.getInstance();

		mContentId = getIntent().getIntExtra("contentId", -1);
		mContentType = (Account.Type) getIntent().getSerializableExtra("contentType");
		mPhoneNumber = getIntent().getStringExtra("phoneNumber");
		mCode = getIntent().getStringExtra("contentCode");

		mIsRenewAccount = getIntent().getBooleanExtra("isRenewAccount", false);
		// The screen finishes with result 0 unless the type is LIBRARY or NEWSSTAND and both the
		// phone number and the code are non-empty. In that case the buttons never get listeners.
		if((!Account.Type.LIBRARY.equals(mContentType) && !Account.Type.NEWSSTAND.equals(mContentType)) || TextUtils.isEmpty(mPhoneNumber) || TextUtils.isEmpty(mCode)){
			VLog.d(TAG, "Passei por aqui, finalizar por informação invalida: mContentId:" +mContentId+ ", mContentType:" +mContentType);
			setResult(0);
			finish();

		} else {
			mCompleteBtn = (Button) findViewById(R.id.sign_valid_complete);
			mPasswordEdt = (EditText) findViewById(R.id.sign_valid_password);
			mResendCodeBtn = (Button) findViewById(R.id.sign_valid_resend_password);
			mCompleteBtn.setOnClickListener(this);
			mResendCodeBtn.setOnClickListener(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryUtils.sendInfo("sign_validation");
	}

	@Override
	protected void onResume() {
		super.onResume();

		VLog.d(TAG, "onResume");
		// Requests check isCallbackAvailable on this same handler, so the owner and id it carries
		// survive a pause and resume.
		mResultHandlerQueue.setCallback(mResultHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		VLog.d(TAG, "onPause");
		mResultHandlerQueue.setCallback(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_valid_complete:
			verifySignup();
			break;
		case R.id.sign_valid_resend_password:
			// Passes Account.Type.LIBRARY, not mContentType; confirmRegisterPhoneNumber is called
			// the same way.
			registerPhoneNumber(mPhoneNumber, Account.Type.LIBRARY);
			break;
		default:
			break;
		}
	}

	private void verifySignup() {
		String code = mPasswordEdt.getText().toString();
		// After trimming, input made only of spaces counts as empty and shows
		// DIALOG_EMPTY_PASSWORD.
		code = code.trim();
		if (!TextUtils.isEmpty(code)) {
			// check md5
			String codeMd5 = Utils.encode(Utils.Algorithm.MD5, code);
			// mCode holds a hash, so the typed code is hashed before comparing. On a match the
			// stored hash, not the typed text, is sent as the password.
			if (codeMd5.equals(mCode)) {
				VLog.d(TAG, "Confirmed password, send to server.");
				confirmRegisterPhoneNumber(mPhoneNumber, Account.Type.LIBRARY, mCode);
			} else {
				showDialog(DIALOG_PASSWORD_INVALID);
			}
		} else {
			showDialog(DIALOG_EMPTY_PASSWORD);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Resources res = getResources();
		String title = null;
		String msg = null;
		String positiveBtnStr = null;
		DialogInterface.OnClickListener positive = null;
		String negativeBtnStr = null;
		DialogInterface.OnClickListener negative = null;
		boolean isProgressDialog = false;
		// Progress ids build a button-less progress dialog. The other ids build an alert with one
		// OK button; title and negative button stay null.
		switch (id) {
		case DIALOG_SIGNUP_PROGRESS:
			msg = res.getString(R.string.finishing_signup);
			isProgressDialog = true;
			break;
		case DIALOG_SIGNUP_SUCCESSFULLY:
			msg = res.getString(R.string.sign_valid_successfully);
			positiveBtnStr = res.getString(R.string.btn_str_ok);
			positive = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FlurryUtils.sendInfo("sign_ok");
					// -1 equals Activity.RESULT_OK, so the caller sees success only after the user
					// confirms this dialog.
					ValidSignActivity.this.setResult(-1);
					finish();
				}
			};
			break;
		case DIALOG_EMPTY_PASSWORD:
			msg = res.getString(R.string.sign_valid_empty_password);
			positiveBtnStr = res.getString(R.string.btn_str_ok);
			positive = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// removeDialog drops the cached instance, so the next showDialog with this id
					// builds a fresh one.
					removeDialog(DIALOG_EMPTY_PASSWORD);
				}
			};
			break;
		case DIALOG_PASSWORD_INVALID:
			msg = res.getString(R.string.sign_valid_password_invalid);
			positiveBtnStr = res.getString(R.string.btn_str_ok);
			positive = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_PASSWORD_INVALID);
				}
			};
			break;
		case DIALOG_SIGNUP_FAIL:
			msg = res.getString(R.string.sign_valid_fail);
			positiveBtnStr = res.getString(R.string.btn_str_ok);
			positive = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 0 equals Activity.RESULT_CANCELED, but the activity is not finished, so the
					// user can retry or resend.
					ValidSignActivity.this
							.setResult(0);
					removeDialog(DIALOG_SIGNUP_FAIL);
				}
			};
			break;
		case DIALOG_RESEND_PASSWORD:
			msg = res.getString(R.string.resend_password);
			isProgressDialog = true;
			break;
		case DIALOG_REGISTERING_DEVICE:
			msg = res.getString(R.string.registering_device);
			isProgressDialog = true;
			break;
		case DIALOG_SYNCHRONIZING_DEVICE:
			msg = res.getString(R.string.synchronizing_device);
			isProgressDialog = true;
			break;
		default:
			return super.onCreateDialog(id);
		}
		if (isProgressDialog) {
			return DialogUtil.showProgressDialog(this, title, msg);
		}
		return DialogUtil.showAlertDialog(this, title, msg, positiveBtnStr,
				negativeBtnStr, positive, negative);
	}

	private void checkError() {
		// Status 2 shows the inherited server-error dialog and 4 the connection-error dialog. Any
		// other status shows nothing.
		switch (mResponse.getStatus()) {
		case 2:
			showDialog(DIALOG_ID_SERVER_ERROR);
			break;
		case 4:
			showDialog(DIALOG_ID_CONNECTION_ERROR);
			break;
		default:
			break;
		}
	}

	private void returnResult() {
		// Success continues with the book sync; failure shows the signup-failed dialog.
		if (mResponse.isSuccess()) {
			syncMyBooks();
		} else {
			showDialog(DIALOG_SIGNUP_FAIL);
		}
	}

	/*
	 * Controller Call Methods
	 */

	private void registerPhoneNumber(String phoneNumber, Account.Type tp) {
		// When offline, or while another request is still pending, the call does nothing and no
		// dialog appears.
		if (mIsNetworkAvailable && mResultHandler.isCallbackAvailable()) {
			VLog.d(TAG, "Get new code.");
			mResultHandler.setOwner(ResultHandler.RESEND_REGISTER);
			// The current time in milliseconds becomes the request id. Late callbacks for an
			// earlier request carry an older id and are ignored.
			mResultHandler.setId(System.currentTimeMillis());
			mController.signupByPhoneNumber(mResultHandler.getId(),phoneNumber, tp);
		}
	}

	private void confirmRegisterPhoneNumber(String phoneNumber, Account.Type tp, String password) {
		if (mIsNetworkAvailable && mResultHandler.isCallbackAvailable()) {
			VLog.d(TAG, "Confirm register phone number.");
			mResultHandler.setOwner(ResultHandler.FINISH_REGISTER);
			mResultHandler.setId(System.currentTimeMillis());
			mController.confirmSignupByPhoneNumber(mResultHandler.getId(), phoneNumber, tp, password);
		}
	}

	  private void registerDevice() {
	    if (mIsNetworkAvailable && mResultHandler.isCallbackAvailable()) {
	      VLog.d(TAG, "DBG - Calling syncMyBooks()");
	      mResultHandler.setOwner(ResultHandler.REGISTERING_DEVICE);
	      mResultHandler.setId(System.currentTimeMillis());
	      mController.registerUser(mResultHandler.getId());
	    }
	  }

	public void syncMyBooks() {
		// Without a network the sync is skipped and the success dialog appears at once.
		if (mIsNetworkAvailable) {
			if (mResultHandler.isCallbackAvailable()) {
				VLog.d(TAG, "DBG - Calling syncMyBooks()");
				mResultHandler.setOwner(ResultHandler.SYNC_MY_BOOKS);
				mResultHandler.setId(System.currentTimeMillis());
				mController.syncMyBooksAndMagazine(mResultHandler.getId());
			} else {
				VLog.d(TAG, "The handler is not available to call syncMyBooks()");
			}
		} else {
			showDialog(this.DIALOG_SIGNUP_SUCCESSFULLY);
		}
	}

	/**
	 * Tracks the one pending controller request through owner, the step that started it, and id,
	 * the request's timestamp. It turns progress events into dialogs and the next step in the
	 * chain.
	 */
	final class ResultHandler implements br.com.draroren.oibookstore.activities.Callback {

		private static final int RESEND_REGISTER = 0;
		private static final int FINISH_REGISTER = 1;
		private static final int REGISTERING_DEVICE = 2;
		private static final int SYNC_MY_BOOKS = 3;

		private int owner;
		private long id;

		/**
		 * Initializes the callback instance.
		 *
		 * @param callbackOwner
		 *            the owner of this instance
		 */
		public ResultHandler(int callbackOwner) {
			owner = callbackOwner;
			id = -1;
		}

		public int getOwner() {
			return owner;
		}
		public void setOwner(int o){
			VLog.d(TAG, "Setting owner to: ["+o+"]" );
			owner = o;
		}
		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public boolean isCallbackAvailable() {
			// -1 is set at construction and again after every status-2 event.
			return owner == -1;
		}

		@Override
		public void executionProgress(long cmdId, final int progress, final int status) {
			// Events whose id differs from the pending request are dropped.
			if (id == cmdId) {
				// Controller callbacks may arrive off the main thread, and dialogs must be shown
				// on it, hence the post to mHandler.
				mHandler.post(new Runnable() {
					public void run() {
						boolean syncMyBooks = false;
						boolean finishRegister = false;
						VLog.d(TAG, "Owner: "+owner+" Progress: "+progress+" Status: "+status);

						switch (status) {
						case 0:
							switch (owner) {
							case RESEND_REGISTER:
								showDialog(DIALOG_RESEND_PASSWORD);
								break;
							case FINISH_REGISTER:
								showDialog(DIALOG_SIGNUP_PROGRESS);
								break;
							case SYNC_MY_BOOKS:
								break;
							case REGISTERING_DEVICE:
								VLog.d(TAG, "Show dialog REGISTERING");
								showDialog(DIALOG_REGISTERING_DEVICE);
								break;
							default:
								break;
							}
							break;
						case 2:
							switch (owner) {
							case RESEND_REGISTER:
								// dismissDialog keeps the dialog cached, unlike the removeDialog
								// calls used by the other steps.
								dismissDialog(DIALOG_RESEND_PASSWORD);
								//We only should check error when the send code is failed
								if(!mResponse.isSuccess() && !TextUtils.isEmpty(mCode)){
									checkError();
								}
								break;
							case FINISH_REGISTER:
								removeDialog(DIALOG_SIGNUP_PROGRESS);
								if (mResponse.isSuccess()) {
									finishRegister = true;
								} else {
									showDialog(DIALOG_SIGNUP_FAIL);
								}
								break;
							case REGISTERING_DEVICE:
								VLog.d(TAG,"Dismissing dialog REGISTERING");
								removeDialog(DIALOG_REGISTERING_DEVICE);
								if (!mDeviceRegistered) {
									showDialog(DIALOG_SIGNUP_FAIL);
								}
								break;
							case SYNC_MY_BOOKS:
								removeDialog(DIALOG_SYNCHRONIZING_DEVICE);
								syncMyBooks = true;
								break;
							}
							// Resetting before the next step matters: registerDevice and
							// syncMyBooks run only when owner is -1. Without the reset, the chain
							// would stop here.
							owner = -1;
							id = -1;
							// Example: FINISH_REGISTER with a successful Result starts
							// registerDevice. The device step's success result sets
							// mDeviceRegistered, so its status-2 event calls returnResult, which
							// calls syncMyBooks. That sync's status-2 event then shows the success
							// dialog.
							if (finishRegister) {
								registerDevice();
							}
							if(syncMyBooks){
								showDialog(DIALOG_SIGNUP_SUCCESSFULLY);
							}
							else if(mDeviceRegistered) {
								returnResult();
							}
							break;
						}						
					}
				});
			}
		}

		@Override
		public void executionResult(long cmdId, final Object obj) {
			if (id == cmdId) {
				mHandler.post(new Runnable() {
					public void run() {
						if (obj instanceof Result) {
							mResponse = (Result) obj;
							if (mResponse.isSuccess()) {
								switch (owner) {
								case RESEND_REGISTER:
									VLog.d(TAG, "Last code:" +mCode);
									// The Result content replaces mCode, so the next verifySignup
									// compares against the newly sent code.
									mCode = (String) mResponse.getContent();
									VLog.d(TAG, "Actual code:" +mCode);
									break;
								case REGISTERING_DEVICE:
									mDeviceRegistered = true;
									break;
								}
							}
						}
					}
				});
			}
		}
	}
}
