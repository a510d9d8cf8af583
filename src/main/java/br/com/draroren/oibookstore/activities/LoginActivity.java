/*
 * Runs the sign-in screen. It validates the typed email and password, sends login or
 * password-reset requests to the shared Controller, and after a successful login walks a fixed
 * chain of follow-up requests before opening the recommended-books screen. Each request is tagged
 * with an owner code and a timestamp id held in one ResultHandler. The Controller's callbacks are
 * matched against that id and posted to the main thread, and a finished request resets the handler
 * and calls goToNextState. The chain runs login, account-state check, device registration and
 * library sync, then navigation, each step starting only after the previous one reports
 * completion; a loader separately looks up the phone number stored for the SIM serial.
 */
package br.com.draroren.oibookstore.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.sign.NewSignActivity;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;
import br.com.draroren.oibookstore.providers.BooksProvider;

import com.draroren.corelibrary.util.DeviceUtil;
import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.VLog;

/**
 * Only one request can be in flight at a time, because every dispatch method refuses to start
 * unless mResultHandler reports no owner.
 */
public class LoginActivity extends BaseSherlockActivity {

    /**
     * Intent extra read in onCreate; when true the screen hides the register button and reports
     * its outcome to the caller through setResult.
     */
    public static final String IS_INIT_FROM_SIGN = "isInitFromSign";
    private static final String TAG = "LoginActivity";
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; ids 0, 2-5, 9 and 10 are
     * alerts with an OK button, while 1, 6, 7 and 8 are progress dialogs that the result handler
     * closes.
     */
    private static final int DIALOG_ID_WITHOUT_CONNECTION = 0;
    private static final int DIALOG_ID_LOADING = 1;
    private static final int DIALOG_ID_INVALID_EMAIL_OR_PASSWORD = 2;
    private static final int DIALOG_ID_INVALID_EMAIL = 3;
    private static final int DIALOG_RESET_PASSWORD_SUCESSFULLY = 4;
    private static final int DIALOG_RESET_PASSWORD_ERROR = 5;
    private static final int DIALOG_REGISTERING_DEVICE = 6;
    private static final int DIALOG_SYNCHRONIZING_DEVICE = 7;
    private static final int DIALOG_CHECKING_ACCOUNT = 8;
    private static final int DIALOG_ACCOUNT_INVALID = 9;
    private static final int DIALOG_ACCOUNT_UNREGISTERED = 10;
    private static final int REQUEST_NEW_SIGNUP = 201;
    /**
     * The only loader id handled by onCreateLoader; CHIP_SERIAL is the bundle key that carries the
     * SIM serial into it.
     */
    private static final int LOADER_PHONE_NUMBER_INFO = 0;
    private static final String CHIP_SERIAL = "chipSerial";
    /**
     * Steps of the post-login chain dispatched by goToNextState; with the +1 chaining the values
     * are 0, 1, 2, 3 and 4, and STATE_NONE matches no case there, so it ends the chain.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_USER_REGISTERING = 1;
    private static final int STATE_USER_SYNC = STATE_USER_REGISTERING + 1;
    private static final int STATE_USER_SYNC_DONE = STATE_USER_SYNC + 1;
    private static final int STATE_CHECKING_ACCOUNT = STATE_USER_SYNC_DONE + 1;
    private static final String LINK_TO_REGISTER = "https://m.bookstore.example:7443?os=a";
    /**
     * Format template that appends an info query parameter through %s.
     */
    private static final String LINK_TO_REGISTER_PLUS_PHONE = LINK_TO_REGISTER + "&info=%s";

    private static final char[] HTTP_REQUEST_PARAM_KEY = new char[] { 'P', 'L', 'A', 'C',
            'E', 'H', 'O', 'L', 'D', 'E', 'R' };
    /**
     * Single shared queue registered with the Controller; this activity attaches its handler to it
     * only between onResume and onPause.
     */
    private static ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();
    private EditText mEditEmail;
    private EditText mEditPassword;
    private Button mBtnRegister;
    private Button mBtnLogin;
    private Button mBtnResetPasswd;
    private String mEmail;
    private String mPassword;
    private Result mResponse;
    private String mToken;
    Handler mHandler;
    Controller mController;
    ResultHandler mResultHandler;
    /**
     * Set from the intent in onCreate and checked again in startNextActivity.
     */
    private boolean isInitFromSign;
    /**
     * Filled asynchronously by onLoadFinished; stays null when no row matches the SIM serial.
     */
    private String mPhoneNumber;
    /**
     * Set true by a successful device-registration result and read when that request completes to
     * decide whether sync follows.
     */
    private boolean mDeviceRegistered;
    private boolean mPasswordReset;

    private final LoaderManager.LoaderCallbacks<Cursor> mLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Returns null when the id is unknown or the bundle carries an empty SIM serial; otherwise
        // it builds a query on the phone-info table for rows whose serial column equals that
        // serial.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            VLog.d(TAG, "onCreateLoader");
            Loader<Cursor> loader = null;
            switch (id) {
                case LOADER_PHONE_NUMBER_INFO:
                    if (!TextUtils.isEmpty(bundle.getString(CHIP_SERIAL))) {
                        loader = new CursorLoader(getApplicationContext(),
                                BooksProvider.CONTENT_URI_PHONE_INFO,
                                BooksProvider.PHONE_INFO_DESC,
                                BooksProvider.PhoneInfo.SERIAL.getColumnName() + "=?",
                                new String[] { bundle.getString(CHIP_SERIAL) }, null);
                    }
                    break;
            }
            return loader;
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        // Reads only the first row; a null or empty cursor leaves mPhoneNumber unchanged, and
        // getColumnIndexOrThrow throws if the result lacks the number column.
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            VLog.d(TAG, "onLoadFinished");
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(BooksProvider.PhoneInfo.NUMBER.getColumnName());
                mPhoneNumber = cursor.getString(columnIndex);
                VLog.d(TAG, "Phone number found!!!");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        VLog.d(TAG, "onCreate");
        isInitFromSign = getIntent().getBooleanExtra(IS_INIT_FROM_SIGN, false);
        mHandler = new Handler();
        // Owner -1 marks the handler idle; isCallbackAvailable tests for exactly that value.
        mResultHandler = new ResultHandler(-1);
        mController = Controller.getInstance();
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(mClickListener);
        mBtnRegister = (Button) findViewById(R.id.btn_register);
        mBtnRegister.setOnClickListener(mClickListener);
        if (isInitFromSign){
            mBtnRegister.setVisibility(View.GONE);
            // Result 0 equals RESULT_CANCELED, so a caller that opened this from sign-up sees a
            // cancel unless startNextActivity later replaces it with RESULT_OK.
            setResult(0);
        } else {
            mBtnRegister.setVisibility(View.VISIBLE);
        }
        mBtnResetPasswd = (Button) findViewById(R.id.btn_forgot_password);
        // Html.fromHtml lets the forgot-password string resource carry HTML markup.
        mBtnResetPasswd.setText(Html.fromHtml(getString(R.string.forgot_password)));
        mBtnResetPasswd.setOnClickListener(mClickListener);
        mEditEmail = (EditText) findViewById(R.id.edit_email);
        mEditPassword = (EditText) findViewById(R.id.edit_password);
        // Enter or D-pad center on the password field submits the login.
        mEditPassword.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events act, so one press submits once instead of on both down and
                // up; returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            loginClicked();
                            return true;
                    }
                }
                return false;
            }
        });

        // On a fresh start the queue's callback is cleared and the queue is registered with the
        // Controller. After recreation the saved owner and id are restored instead, so callbacks
        // for a request sent by the previous instance still match this handler.
        if (savedInstanceState == null) {
            VLog.d(TAG, "Starting LoginActivity");
            mResultHandlerQueue.setCallback(null);
            mController.registerCallback(mResultHandlerQueue);
        } else {
            VLog.d(TAG, "Orientation change, lets get back the modules previously stored...");
            mResultHandler.setOwner(savedInstanceState.getInt("callbackOwner"));
            mResultHandler.setId(savedInstanceState.getLong("callbackId"));
        }
        // The SIM serial travels as a loader argument; initLoader reuses an existing loader with
        // the same id when the activity is recreated.
        Bundle args = new Bundle();
        args.putString(CHIP_SERIAL, DeviceUtil.getSIMSerial(getApplicationContext()));
        getSupportLoaderManager().initLoader(LOADER_PHONE_NUMBER_INFO, args, mLoader);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VLog.d(TAG, "onResume");
        // Results reach mResultHandler only while the activity is resumed; onPause detaches it
        // again.
        mResultHandlerQueue.setCallback(mResultHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VLog.d(TAG, "onPause");
        mResultHandlerQueue.setCallback(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving owner and id keeps a pending request claimed across recreation, so
        // isCallbackAvailable stays false until its completion arrives.
        outState.putInt("callbackOwner", mResultHandler.getOwner());
        outState.putLong("callbackId", mResultHandler.getId());
    }

    @Override
    public void onBackPressed() {
        // The fade transition is applied after the default back handling.
        super.onBackPressed();
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Resources res = getResources();
        String strTitle = null;
        String strMessage = null;
        String positiveButton = null;
        String negativeButton = null;
        DialogInterface.OnClickListener positiveCallback = null;
        DialogInterface.OnClickListener negativeCallback = null;
        boolean isProgress = false;

        switch (id) {
            case DIALOG_ID_WITHOUT_CONNECTION:
                strMessage = res.getString(R.string.network_disabled);
                positiveButton = res.getString(R.string.btn_str_ok);
                positiveCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_ID_WITHOUT_CONNECTION);
                    }
                };
                break;
            case DIALOG_ID_LOADING:
                strMessage = res.getString(R.string.loading);
                // Progress dialogs get no button; executionProgress removes them when status 2
                // arrives.
                isProgress = true;
                break;
            case DIALOG_ID_INVALID_EMAIL_OR_PASSWORD:
                strMessage = res.getString(R.string.invalid_email_password);
                positiveButton = res.getString(R.string.btn_str_ok);
                positiveCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_ID_INVALID_EMAIL_OR_PASSWORD);
                    }
                };
                break;
            case DIALOG_ID_INVALID_EMAIL:
                strMessage = res.getString(R.string.invalid_email_reset_password);
                positiveButton = res.getString(R.string.btn_str_ok);
                positiveCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_ID_INVALID_EMAIL);
                    }
                };
                break;
            case DIALOG_RESET_PASSWORD_SUCESSFULLY:
                strMessage = res.getString(R.string.reset_password);
                positiveButton = res.getString(R.string.btn_str_ok);
                positiveCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_RESET_PASSWORD_SUCESSFULLY);
                    }
                };
                break;
            case DIALOG_RESET_PASSWORD_ERROR:
                strMessage = res.getString(R.string.reset_password_error);
                positiveButton = res.getString(R.string.btn_str_ok);
                positiveCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_RESET_PASSWORD_ERROR);
                    }
                };
                break;
            case DIALOG_REGISTERING_DEVICE:
                strMessage = res.getString(R.string.registering_device);
                isProgress = true;
                break;
            case DIALOG_SYNCHRONIZING_DEVICE:
                strMessage = res.getString(R.string.synchronizing_device);
                isProgress = true;
                break;
            case DIALOG_CHECKING_ACCOUNT:
                strMessage = res.getString(R.string.checking_account_state);
                isProgress = true;
                break;
            case DIALOG_ACCOUNT_INVALID:
                strMessage = res.getString(R.string.account_state_invalid);
                positiveButton = res.getString(R.string.btn_str_ok);
                positiveCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the captured final id, which here equals DIALOG_ACCOUNT_INVALID.
                        removeDialog(id);
                    }
                };
                break;
            case DIALOG_ACCOUNT_UNREGISTERED:
                strMessage = res.getString(R.string.account_state_unregistered);
                positiveButton = res.getString(R.string.btn_str_ok);
                positiveCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(id);
                    }
                };
                break;
            default:
                return super.onCreateDialog(id);
        }
        return isProgress ? DialogUtil.showProgressDialog(this, strTitle, strMessage)
                : DialogUtil.showAlertDialog(this, strTitle, strMessage, positiveButton,
                        negativeButton, positiveCallback, negativeCallback);
    }

    /**
     * Claims the handler with owner LOGIN and a timestamp id, then passes that id to the
     * Controller so its callbacks can be matched; if another request still owns the handler, the
     * call is dropped after logging.
     */
    private void login(String name, String pass) {
        if (mResultHandler.isCallbackAvailable()) {
            VLog.d(TAG, "Calling login()");
            mResultHandler.setOwner(ResultHandler.LOGIN);
            mResultHandler.setId(System.currentTimeMillis());
            mController.login(mResultHandler.getId(), name, pass);
        } else {
            VLog.d(TAG, "The handler is not available to call login()");
        }
    }

    /**
     * Same claim-then-dispatch pattern as login, with owner RESET_PASSOWRD; the outcome dialog is
     * chosen when status 2 arrives.
     */
    private void resetPassword(String name) {
        if (mResultHandler.isCallbackAvailable()) {
            VLog.d(TAG, "Calling resetPassword()");
            mResultHandler.setOwner(ResultHandler.RESET_PASSOWRD);
            mResultHandler.setId(System.currentTimeMillis());
            mController.resetPassword(mResultHandler.getId(), name);
        } else {
            VLog.d(TAG, "The handler is not available to call getCourses()");
        }
    }

    /**
     * Third step of the chain. It does nothing when no token is held, skips the sync and navigates
     * directly when there is no network, and only logs when the handler is busy, which leaves the
     * chain stopped.
     */
    public void syncMyBooks() {
        if (!TextUtils.isEmpty(mToken)) {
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
                startNextActivity();
            }
        }
    }

    /**
     * Second step of the chain; when the handler is busy it returns silently and the chain stops
     * here.
     */
    private void registerDevice() {
        if (mResultHandler.isCallbackAvailable()) {
            VLog.d(TAG, "DBG - Calling syncMyBooks()");
            mResultHandler.setOwner(ResultHandler.REGISTERING_DEVICE);
            mResultHandler.setId(System.currentTimeMillis());
            mController.registerUser(mResultHandler.getId());
        }
    }

    /**
     * Navigates only when a token exists. FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * RecommendedBooksActivity to the top and finishes the activities above it, and this activity
     * finishes itself as well.
     */
    private void startNextActivity() {
        if (mToken != null) {
          if (isInitFromSign) {
              setResult(RESULT_OK);
          }
          Intent i = new Intent(this, RecommendedBooksActivity.class);
          i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(i);
          overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
          finish();
        }
    }

    /**
     * First step after login; it requests the library account status, which executionResult stores
     * in mAccountStatus.
     */
    private void checkAccountState() {
        if (mResultHandler.isCallbackAvailable()) {
            VLog.d(TAG, "DBG - Calling checkAccountState()");
            mResultHandler.setOwner(ResultHandler.CHECKING_ACCOUNT);
            mResultHandler.setId(System.currentTimeMillis());
            mController.getRentAccountStatus(mResultHandler.getId(), Account.Type.LIBRARY);
        }
    }

    /**
     * Maps a state to its dispatch method. For example, after a login that returns a token,
     * nextState 4 calls checkAccountState; its completion yields 1 and registerDevice; a
     * successful registration yields 2 and syncMyBooks; sync completion yields 3 and navigation.
     */
    private void goToNextState(int state) {
        switch (state) {
            case STATE_CHECKING_ACCOUNT:
                checkAccountState();
                break;
            case STATE_USER_REGISTERING:
                registerDevice();
                break;
            case STATE_USER_SYNC:
                syncMyBooks();
                break;
            case STATE_USER_SYNC_DONE:
                startNextActivity();
                break;
        }
    }

    /**
     * Routes the three buttons by view id; any other id is ignored.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_login:
                    loginClicked();
                    break;
                case R.id.btn_register:
                    registerClicked();
                    break;
                case R.id.btn_forgot_password:
                    forgotClicked();
                    break;
            }
        }
    };

    /**
     * Reads the email without trimming. An empty field shakes instead of sending, and without
     * network the no-connection dialog is shown.
     */
    private void forgotClicked() {
        mEmail = mEditEmail.getText().toString();
        DeviceUtil.hideKeypad(getApplicationContext(), mEditEmail.getWindowToken());
        if (TextUtils.isEmpty(mEmail)) {
            mEditEmail.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        } else {
            if (mIsNetworkAvailable) {
                resetPassword(mEmail);
            } else {
                showDialog(DIALOG_ID_WITHOUT_CONNECTION);
            }
        }
    }

    private void loginClicked() {
        mEmail = mEditEmail.getText().toString();
        mPassword = mEditPassword.getText().toString();
        DeviceUtil.hideKeypad(getApplicationContext(), mEditEmail.getWindowToken());
        // Trimming comes before the empty check, so fields holding only spaces count as empty and
        // both fields shake.
        mEmail = mEmail.trim();
        mPassword = mPassword.trim();
        if (!TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(mPassword)) {
            if (mIsNetworkAvailable) {
                login(mEmail, mPassword);
            } else {
                showDialog(DIALOG_ID_WITHOUT_CONNECTION);
            }
        } else {
            mEditEmail.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            mEditPassword.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        }
    }

    /**
     * Opens sign-up for the library account type with login disabled there; the answer comes back
     * in onActivityResult under REQUEST_NEW_SIGNUP.
     */
    private void registerClicked() {
        Intent intent = new Intent(this, NewSignActivity.class);
        intent.putExtra("contentType", Account.Type.LIBRARY);
        intent.putExtra("isLoginEnabled", false);
        startActivityForResult(intent, REQUEST_NEW_SIGNUP);
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       switch (requestCode) {
           case REQUEST_NEW_SIGNUP:
               // A successful sign-up skips the login chain: the token is taken from the
               // Controller and the next screen opens at once.
               if (resultCode == RESULT_OK) {
                   mToken = mController.getToken();
                   startNextActivity();
               }
           break;

           default:
               super.onActivityResult(requestCode, resultCode, data);
       }
    }

    /**
     * Receives Controller callbacks for the single request in flight. owner is the request kind
     * and id the timestamp sent with it, both -1 when idle; nextState is the chain step chosen
     * when the request completes.
     */
    final class ResultHandler implements Callback {

        private static final int LOGIN = 0;
        private static final int SYNC_MY_BOOKS = 1;
        private static final int RESET_PASSOWRD = 2;
        private static final int REGISTERING_DEVICE = 3;
        private static final int CHECKING_ACCOUNT = 5;
        private long id;
        private int owner;
        private int nextState;
        private Account.State mAccountStatus;

        public ResultHandler(int owner) {
            this.owner = owner;
            this.id = -1;
            this.nextState = STATE_NONE;
        }

        public int getOwner() {
            return owner;
        }

        public void setOwner(int owner) {
            VLog.d(TAG, "Setting owner to: [" + owner + "]");
            this.owner = owner;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        /**
         * True only when owner is -1, which holds before any request and after a status 2
         * completion resets it.
         */
        public boolean isCallbackAvailable() {
            return owner == -1;
        }

        @Override
        public void executionProgress(long id, final int progress, final int status) {
            // Callbacks whose id differs from the current request are ignored. The work is posted
            // to mHandler, which was created on the main thread in onCreate, so dialogs and fields
            // are touched on the UI thread.
            if (this.id == id) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VLog.d(TAG, "Owner: " + owner + " Progress: " + progress + " Status: "
                                + status);
                        // Status 0 opens the owner's progress dialog and status 2 closes it and
                        // picks the next step; any other status only logs.
                        switch (status) {
                            case 0:
                                switch (owner) {
                                    case LOGIN:
                                    case RESET_PASSOWRD:
                                        VLog.d(TAG, "Show dialog LOADING");
                                        showDialog(DIALOG_ID_LOADING);
                                        break;
                                    case SYNC_MY_BOOKS:
                                        VLog.d(TAG, "Show dialog SYNCHRONIZING");
                                        showDialog(DIALOG_SYNCHRONIZING_DEVICE);
                                        break;
                                    case REGISTERING_DEVICE:
                                        VLog.d(TAG, "Show dialog REGISTERING");
                                        showDialog(DIALOG_REGISTERING_DEVICE);
                                        break;
                                    case CHECKING_ACCOUNT:
                                        VLog.d(TAG, "Verifying the account state.");
                                        showDialog(DIALOG_CHECKING_ACCOUNT);
                                        break;
                                }
                                break;

                            case 2:
                                switch (owner) {
                                    case LOGIN:
                                        VLog.d(TAG, "Dismissing dialog LOADING");
                                        removeDialog(DIALOG_ID_LOADING);
                                        // Relies on executionResult having stored mResponse before
                                        // this completion; both are posted to the same handler, so
                                        // they run in posting order. A success with an empty token
                                        // is treated as wrong credentials.
                                        if (mResponse.isSuccess()) {
                                            if (!TextUtils.isEmpty(mToken)) {
                                                nextState = STATE_CHECKING_ACCOUNT;
                                            } else {
                                                nextState = STATE_NONE;
                                                showDialog(DIALOG_ID_INVALID_EMAIL_OR_PASSWORD);
                                            }
                                        } else {
                                            nextState = STATE_NONE;
                                            checkError();
                                        }
                                        break;
                                    case SYNC_MY_BOOKS:
                                        VLog.d(TAG, "Dismissing dialog SYNCHRONIZING");
                                        removeDialog(DIALOG_SYNCHRONIZING_DEVICE);
                                        nextState = STATE_USER_SYNC_DONE;
                                        break;
                                    case RESET_PASSOWRD:
                                        VLog.d(TAG, "Dismissing dialog LOADING");
                                        removeDialog(DIALOG_ID_LOADING);
                                        if (mResponse.isSuccess()) {
                                            // mPasswordReset is set true only by a successful
                                            // reset result in executionResult, and that flag picks
                                            // between the success and error dialogs.
                                            showDialog(mPasswordReset ? DIALOG_RESET_PASSWORD_SUCESSFULLY
                                                    : DIALOG_RESET_PASSWORD_ERROR);
                                            nextState = STATE_NONE;
                                        } else {
                                            // A failed reset whose content equals
                                            // USER_UNREGISTERED gets its own dialog; other
                                            // failures go to checkError.
                                            if (mResponse.getContent() != null
                                                    && mResponse.getContent().equals(
                                                            Account.State.USER_UNREGISTERED)) {
                                                nextState = STATE_NONE;
                                                showDialog(DIALOG_ACCOUNT_UNREGISTERED);
                                            } else {
                                                nextState = STATE_NONE;
                                                checkError();
                                            }
                                        }
                                        break;
                                    case REGISTERING_DEVICE:
                                        VLog.d(TAG, "Dismissing dialog REGISTERING");
                                        removeDialog(DIALOG_REGISTERING_DEVICE);
                                        // Sync follows only when a successful registration result
                                        // has set mDeviceRegistered.
                                        nextState = mDeviceRegistered ? STATE_USER_SYNC : STATE_NONE;
                                        break;
                                    case CHECKING_ACCOUNT:
                                        VLog.d(TAG, "Dismissing account state checking dialog.");
                                        removeDialog(DIALOG_CHECKING_ACCOUNT);
                                        // Registration follows regardless of the account state
                                        // stored in mAccountStatus.
                                        nextState = STATE_USER_REGISTERING;
                                        break;

                                }
                                // The handler is freed before goToNextState because every dispatch
                                // method checks isCallbackAvailable; without this reset the next
                                // step would be refused.
                                owner = -1;
                                ResultHandler.this.id = -1;
                                goToNextState(nextState);
                                break;
                        }
                    }
                });
            }
        }

        /**
         * Stores the Result and, on success, copies its content into the field for the current
         * owner; objects that are not a Result are ignored. A failed Result leaves those fields as
         * they were but still replaces mResponse, which the status 2 branch reads.
         */
        @Override
        public void executionResult(long id, final Object obj) {
            if (this.id == id) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (obj instanceof Result) {
                            mResponse = (Result) obj;
                            if (mResponse.isSuccess()) {
                                switch (owner) {
                                    case LOGIN:
                                        mToken = (String) mResponse.getContent();
                                        break;
                                    case RESET_PASSOWRD:
                                        mPasswordReset = true;
                                        break;
                                    case REGISTERING_DEVICE:
                                        mDeviceRegistered = true;
                                        break;
                                    case CHECKING_ACCOUNT:
                                        mAccountStatus = (Account.State) mResponse.getContent();
                                        break;
                                }
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * Maps the response status to a dialog id: status 2 shows id -2 and status 4 shows id -1, both
     * reaching the superclass through the default branch of onCreateDialog; any other status shows
     * nothing.
     */
    private void checkError() {
        switch (mResponse.getStatus()) {
            case 2:
                showDialog(-2);
                break;
            case 4:
                showDialog(-1);
                break;
        }

    }
}
