/*
 * Collects and checks a phone number, sends it for sign-up and routes the user to the next screen
 * based on the reply. onCreate reads the intent extras and cancels at once unless the content type
 * is LIBRARY or NEWSSTAND. A subscribe tap checks the terms box and the number;
 * registerPhoneNumber then tags the ResultHandler with an owner and a time-based id and starts the
 * controller request. The handler is attached to the singleton queue only between onResume and
 * onPause. It drops replies whose id differs, stores the Result, and on the finished status opens
 * ValidSignActivity, FailSignActivity or AlreadySignActivity, whose results onActivityResult
 * passes back to this activity's caller.
 */
package br.com.draroren.oibookstore.activities.sign;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.BaseSherlockActivity;
import br.com.draroren.oibookstore.activities.Callback;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.activities.LoginActivity;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;
import br.com.draroren.oibookstore.util.FlurryUtils;

import com.draroren.corelibrary.util.DeviceUtil;
import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.VLog;

/**
 * Sign Activity, the user is to register
 */
public class NewSignActivity extends BaseSherlockActivity implements View.OnClickListener {

	private static final String TAG = NewSignActivity.class.getSimpleName();
	/**
	 * Intent extra keys shared with the child screens; IS_LOGIN_BUTTON_ENABLED and
	 * IS_LOGIN_ENABLED hold the same string, so both name one extra.
	 */
	public static final String IS_LOGGED = "isLogged";
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String CONTENT_ID = "contentId";
	public static final String CONTENT_TYPE = "contentType";
	public static final String CONTENT_CODE = "contentCode";
	public static final String IS_LOGIN_BUTTON_ENABLED = "isLoginEnabled";
	public static final String IS_RENEW_ACCOUNT = "isRenewAccount";
	public static final String IS_LOGIN_ENABLED = "isLoginEnabled";

	/**
	 * Dialog ids built by onCreateDialog; any other id goes to the base implementation.
	 */
	private static final int DIALOG_ID_EMPTY_PHONE = 1;
	private static final int DIALOG_ID_VEFIFY_NUMBER = 3;
	private static final int DIALOG_ID_ACCEPTY_UNCHECKED = 2;

	/**
	 * Request codes that onActivityResult uses to tell which child screen returned.
	 */
	private static final int REQUEST_NEXT_STEP = 201;
	private static final int REQUEST_GO_TO_TERM = 202;
	private static final int REQUEST_GO_TO_LOGIN = 203;
	private static final int REQUEST_INVALID_PHONE = 204;
	private static final int REQUEST_ALREADY_PHONE = 205;

	/**
	 * Shared queue singleton; onResume installs mResultHandler as its callback and onPause clears
	 * it, so the handler is attached only while this screen is in the foreground.
	 */
	private static ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();

	private RelativeLayout mLayout;
	private TextView mTextDescription;
	private Button mSubscribeBtn, mLoginBtn;
	private CheckBox mAcceptChk;
	private TextView mTermsLink;
	private EditText mPhoneNumberEdt;
	/**
	 * Defaults to -1 when the extra is missing; it is only forwarded to child screens and logged,
	 * never checked here.
	 */
	private int mContentId;
	private Account.Type mContentType;
	/**
	 * Starts as the intent extra, is replaced by the field text on each subscribe tap, and is
	 * forwarded to the next screens.
	 */
	private String mPhoneNumber;
	/**
	 * True when a non-empty phone number arrived in the intent; forwarded to ValidSignActivity.
	 */
	private boolean mIsLogged;
	private boolean mIsLoginEnabled;
	/**
	 * Content of a successful Result; goToNextStep only runs when this is non-empty.
	 */
	private String mCode;
	private boolean mIsRenewAccount;
	/**
	 * Content of a failed Result with status 7, read by checkError.
	 */
	private String mCodeError;
	Controller mController;
	Handler mHandler;
	ResultHandler mResultHandler;
	/**
	 * Id meaning no request is pending; restored after each finished command so late callbacks for
	 * the old id no longer match.
	 */
	final static long COMMAND_ID_NONE = -1;
	// Owner value meaning no command is currently running
	final static int CALLBACK_OWNER_ANY = -1;
	/**
	 * Last Result stored by executionResult; the finished-status branch reads it, so the result
	 * must arrive before the status-2 progress call.
	 */
	private Result mResponse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_sign);

		View mainLayout = findViewById(R.id.sign_new_content_layout);
		mainLayout.setBackgroundColor(getResources().getColor(R.color.white));

		mTextDescription = (TextView) findViewById(R.id.sign_new_description);
		mSubscribeBtn = (Button) findViewById(R.id.sign_new_subscribe);
		mLoginBtn = (Button) findViewById(R.id.sign_new_login);
		mAcceptChk = (CheckBox) findViewById(R.id.sign_new_accept_terms);
		mPhoneNumberEdt = (EditText) findViewById(R.id.sign_new_phone_number);
		mTermsLink = (TextView) findViewById(R.id.sign_new_terms_link);
		mLayout = (RelativeLayout) findViewById(R.id.activity_new_sign_layout);
		View dividerBar = findViewById(R.id.sign_new_divider_login);
		
		mHandler = new Handler();
		mResultHandler = new ResultHandler(CALLBACK_OWNER_ANY);
		mController = Controller.getInstance();
		mContentId = getIntent().getIntExtra(CONTENT_ID, -1);
		// Callers must pass CONTENT_TYPE: a missing extra yields null, and the equals call below
		// would then throw.
		mContentType = (Account.Type) getIntent().getSerializableExtra(CONTENT_TYPE);

		mPhoneNumber = getIntent().getStringExtra(PHONE_NUMBER);
		// Login stays available unless the caller passes false; renewing defaults to off.
		mIsLoginEnabled = getIntent().getBooleanExtra(IS_LOGIN_ENABLED, true);
		mIsRenewAccount = getIntent().getBooleanExtra(IS_RENEW_ACCOUNT, false);

		// Only library and newsstand content can be signed up here; any other type cancels and
		// closes the screen.
		if (mContentType.equals(Account.Type.LIBRARY) || mContentType.equals(Account.Type.NEWSSTAND)) {
			// A known number is shown read-only so only that number can be subscribed; with none,
			// the field stays editable for a new account.
			if (!TextUtils.isEmpty(mPhoneNumber)) {
				mPhoneNumberEdt.setText(mPhoneNumber);
				mPhoneNumberEdt.setEnabled(false);
				if (mIsRenewAccount){
					mTextDescription.setText(R.string.sign_new_description_renew);
					VLog.d(TAG, "is Renew account!!!!!");
				}
				mIsLogged = true;
			} else {
				VLog.d(TAG, "Is NEW ACCOOUNT!!! ");
				mPhoneNumberEdt.setEnabled(true);
				mIsLogged = false;
			}

			mSubscribeBtn.setOnClickListener(this);
			mLoginBtn.setOnClickListener(this);
			mTermsLink.setOnClickListener(this);
			
			mLoginBtn.setVisibility(mIsLoginEnabled ? View.VISIBLE : View.GONE);
			// The divider is hidden together with the login button so no lone separator remains.
			dividerBar.setVisibility(!mIsLoginEnabled ? View.GONE : View.VISIBLE);
			// Applies the renew text even when no phone number was passed.
			if (mIsRenewAccount)
				mTextDescription.setText(R.string.sign_new_description_renew);
			
		} else {
			VLog.d(TAG, "Invalid parameters: " + "mContentId:" + mContentId + ", " + "mContentType:" + mContentType);
			setResult(RESULT_CANCELED);
			finish();
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Logs an analytics event each time the screen starts, including returns from child
		// screens.
		FlurryUtils.sendInfo("sign_open");
	}

	@Override
	protected void onResume() {
		super.onResume();
		VLog.d(TAG, "onResume");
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
		// The keypad is closed before any tap is handled, including taps on ids the switch
		// ignores.
		DeviceUtil.hideKeypad(getApplicationContext(), mPhoneNumberEdt.getWindowToken());
		switch (v.getId()) {
		case R.id.sign_new_terms_link:
			goToTerms();
			break;
		case R.id.sign_new_subscribe:
			goToSubscribe();
			break;

		case R.id.sign_new_login:
			goToLogin();
			break;
		default:
			break;
		}
	}

	private void goToSubscribe() {
		
		// The field text is re-read on every tap, replacing any number from the intent.
		mPhoneNumber = mPhoneNumberEdt.getText().toString();
		
		// Checks run in order, so unaccepted terms win over a bad number. Only length is checked:
		// "123456789" (9 characters) shows the empty-phone dialog, while "1234567890" (10) goes on
		// to registration.
		if (!mAcceptChk.isChecked()) {
			showDialog(DIALOG_ID_ACCEPTY_UNCHECKED);
						
		} else if (TextUtils.isEmpty(mPhoneNumber) || mPhoneNumber.length() < 10) {
			showDialog(DIALOG_ID_EMPTY_PHONE);
						
		} else {
			// The request always uses Account.Type.LIBRARY, even when mContentType is NEWSSTAND.
			registerPhoneNumber(mPhoneNumber, Account.Type.LIBRARY);
		}	
	}

	private void goToTerms() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.sign_new_terms_link)));
		// REQUEST_GO_TO_TERM has no case in onActivityResult, so its return goes to the base
		// class.
		startActivityForResult(intent, REQUEST_GO_TO_TERM);
		overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
	}

	private void goToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// Extra telling LoginActivity it was opened from sign-up; its reply is handled under
		// REQUEST_GO_TO_LOGIN.
		intent.putExtra("isInitFromSign", true);
		startActivityForResult(intent, REQUEST_GO_TO_LOGIN);
		overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);

	}

	private void goToNextStep() {
		Intent intent = new Intent(this, ValidSignActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(CONTENT_ID, mContentId);
		intent.putExtra(CONTENT_TYPE, mContentType);
		intent.putExtra(CONTENT_CODE, mCode);
		intent.putExtra(PHONE_NUMBER, mPhoneNumber);
		intent.putExtra(IS_RENEW_ACCOUNT, mIsRenewAccount);
		intent.putExtra(IS_LOGGED, mIsLogged);
		// The form is hidden while a child screen runs; only the invalid-phone return shows it
		// again, since the other returns finish this activity.
		mLayout.setVisibility(View.INVISIBLE);
		startActivityForResult(intent, REQUEST_NEXT_STEP);
		overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
	}
	
	private void goToInvalidSign() {
		FlurryUtils.sendInfo("sign_invalid");
		Intent intent = new Intent(this, FailSignActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(CONTENT_ID, mContentId);
		intent.putExtra(CONTENT_TYPE, mContentType);
		intent.putExtra(PHONE_NUMBER, mPhoneNumber);
		mLayout.setVisibility(View.INVISIBLE);
		startActivityForResult(intent, REQUEST_INVALID_PHONE);
		overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
	}
	
	private void goToAlreadySign() {
		FlurryUtils.sendInfo("sign_already");
		Intent intent = new Intent(this, AlreadySignActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(CONTENT_ID, mContentId);
		intent.putExtra(CONTENT_TYPE, mContentType);
		intent.putExtra(PHONE_NUMBER, mPhoneNumber);
		mLayout.setVisibility(View.INVISIBLE);
		startActivityForResult(intent, REQUEST_ALREADY_PHONE);
		overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_NEXT_STEP:
			// The outcome of the sign-up chain is forwarded to the caller, and this screen closes
			// whatever the child returned.
			setResult(resultCode);
			finish();
			overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
			break;
		case REQUEST_GO_TO_LOGIN:
			// The login result is always forwarded, but the screen closes only on RESULT_OK, so a
			// cancelled login leaves the user on the form.
			setResult(resultCode);
			if (resultCode == RESULT_OK) {
				finish();
				overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
			}
			break;
		case REQUEST_ALREADY_PHONE:
			// Already registered: the caller gets RESULT_CANCELED and this screen closes.
			setResult(RESULT_CANCELED);
			finish();
			break;
		
		case REQUEST_INVALID_PHONE:
			// Invalid number: the form reappears so another number can be tried, and the cancelled
			// result reaches the caller only when the user leaves.
			setResult(RESULT_CANCELED);
			mLayout.setVisibility(View.VISIBLE);
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	
	private void registerPhoneNumber(String phoneNumber, Account.Type tp) {
		// A request starts only when the network flag from the base activity is set and the
		// handler is idle (owner equals CALLBACK_OWNER_ANY). A second tap while a request runs is
		// ignored without a message; a toast appears only when there is no network.
		if (mIsNetworkAvailable && mResultHandler.isCallbackAvailable()) {
			VLog.d(TAG, "Getting app latest version.");
			// Owner and id must be set before the controller call, because replies are matched by
			// id and routed by owner; the current time in milliseconds gives each request a new
			// id.
			mResultHandler.setOwner(ResultHandler.REGISTER_NUMBER);
			mResultHandler.setId(System.currentTimeMillis());
			
			mController.signupByPhoneNumber(mResultHandler.getId(), phoneNumber, tp);
			
		} else {
			if (!mIsNetworkAvailable) {
				Toast.makeText(getApplicationContext(), R.string.network_no_connection, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Resources res = getResources();
		String title = null, message = null;
		String positiveBtnStr = null, negativeBtnStr = null;
		DialogInterface.OnClickListener positive = null, negative = null;
		boolean isProgressDialog = false;
		Dialog dialog = null;

		// Title stays null for every dialog; alerts get a single OK button and no negative button.
		switch (id) {
		case DIALOG_ID_ACCEPTY_UNCHECKED:
			message = res.getString(R.string.sign_new_accept_unchecked);
			positiveBtnStr = res.getString(R.string.btn_str_ok);
			positive = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// removeDialog drops the cached instance, so the next showDialog builds it
					// afresh.
					removeDialog(DIALOG_ID_ACCEPTY_UNCHECKED);
				}
			};

			break;

		case DIALOG_ID_EMPTY_PHONE:
			message = res.getString(R.string.sign_new_phone_empty);
			positiveBtnStr = res.getString(R.string.btn_str_ok);
			positive = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_ID_EMPTY_PHONE);
				}
			};
			break;

		case DIALOG_ID_VEFIFY_NUMBER:
			message = res.getString(R.string.verify_number);
			// Progress dialog with no buttons; executionProgress dismisses it on the finished
			// status.
			isProgressDialog = true;

			break;

		default:
			// Unknown ids, including -1 and -2 from checkError, go to the base class.
			return super.onCreateDialog(id);
		}

		if (isProgressDialog) {
			dialog = DialogUtil.showProgressDialog(this, title, message);
		} else {
			dialog = DialogUtil.showAlertDialog(this, title, message, positiveBtnStr, negativeBtnStr, positive, negative);
		}

		return dialog;
	}
	
	
	// Maps the failed response status to the matching screen or dialog
	private void checkError(){
		// Statuses not listed here leave the user on the form with no message.
		switch (mResponse.getStatus()) {
		case 1:
			goToInvalidSign();
			
			break;
		case 2:
			showDialog(-2);
			
			break;
		case 4:
			showDialog(-1);
			
			break;
		case 7:
			// Relies on executionResult having stored mCodeError for this status-7 reply; any code
			// other than "015" is treated as an invalid number.
			if (!mCodeError.equals("015")) /*Already Registed*/
				goToInvalidSign();
			else
				goToAlreadySign();
			break;
		default:
			break;
		}
		
	}
	
	
	/**
	 * Callback bound to one request at a time: owner says which action runs (REGISTER_NUMBER, or
	 * CALLBACK_OWNER_ANY when idle) and id ties replies to that request. Both callback methods
	 * compare cmdId with id and post their work to mHandler, which was created in onCreate, so
	 * dialogs and navigation run on that thread.
	 */
	final class ResultHandler implements Callback {
		private final static int REGISTER_NUMBER = 0;
		private int owner;
		private long id;
		/**
		 * Set only in the finished branch; decides whether goToNextStep runs after owner and id
		 * are reset.
		 */
		private boolean isNext = false;

		public ResultHandler(int callbackOwner) {
			owner = callbackOwner;
			id = COMMAND_ID_NONE;
		}

		public int getOwner() {
			return owner;
		}

		public void setOwner(int callbackOwner) {
			VLog.d(TAG, "Setting owner to: [" + callbackOwner + "]");
			owner = callbackOwner;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public boolean isCallbackAvailable() {
			return owner == CALLBACK_OWNER_ANY;
		}

		@Override
		public void executionProgress(long cmdId, final int progress, final int status) {
			if (id == cmdId) {
				mHandler.post(new Runnable() {
					public void run() {
						VLog.d(TAG, "Owner: " + owner + " Progress: " + progress + " Status: " + status);

						switch (status) {
						case 0:
							// Command started
							switch (owner) {

							case REGISTER_NUMBER:
								showDialog(DIALOG_ID_VEFIFY_NUMBER);
								break;

							default:
								break;
							}
							break;

						case 2:
							// Command finished
							switch (owner) {
							case REGISTER_NUMBER:
								dismissDialog(DIALOG_ID_VEFIFY_NUMBER);
								VLog.d(TAG, "STATUS_DONE");

								// Going on needs both a successful Result and a non-empty code; a
								// success with empty content still goes to checkError, where its
								// status decides.
								if (mResponse.isSuccess() && !TextUtils.isEmpty(mCode)) {
									VLog.d(TAG, "STATUS_DONE, isSuccess");
									isNext = true;
								} else{
									VLog.d(TAG, "STATUS_DONE, fail");
									isNext = false;
									checkError();

								}
								
								break;

							default:
								break;
							}

							// Resetting owner and id frees the handler for a new request and stops
							// late callbacks for the old id from matching; it runs before
							// goToNextStep so the handler is idle when the next screen starts.
							owner = CALLBACK_OWNER_ANY;
							id = COMMAND_ID_NONE;
							
							if (isNext){
								goToNextStep();
							}
							break;

						default:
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
						// Objects that are not a Result are ignored, leaving any earlier mResponse
						// in place.
						if (obj instanceof Result) {
							mResponse = (Result) obj;
							
							switch (owner) {
							
							case REGISTER_NUMBER:
								if (mResponse.isSuccess()) {
									// The content of a successful reply must be a String, or this
									// cast throws.
									mCode = (String) mResponse.getContent();
									VLog.d(TAG, "executionResult, code:" + mCode);
								} else  {
									// Only status 7 stores an error code; for other failures
									// mCodeError keeps its previous value.
									if (mResponse.getStatus() == 7){
										mCodeError = (String) mResponse.getContent();
										VLog.d(TAG, "executionResult, error code:" + mCodeError);
									}
									
									
								}
								break;

							default:
								break;
							}
						}

					}
				});
			}
		}

	}

}
