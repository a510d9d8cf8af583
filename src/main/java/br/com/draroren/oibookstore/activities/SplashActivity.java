package br.com.draroren.oibookstore.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;

import com.crittercism.app.Crittercism;
import com.distimo.sdk.DistimoSDK;
import com.flurry.android.FlurryAgent;
import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observable;
import java.util.Observer;

/**
 * Splash screen. Initializes the application and moves on to the next screen.
 */
public final class SplashActivity extends Activity implements Observer {

    private static final String TAG = "SplashActivity";

    /**
     * Message code handled by mCallback, posted with a 1000 ms delay by the retry button of the
     * DIALOG_ERROR dialog. It is a Handler message code, not a dialog id, so sharing the value 0
     * with DIALOG_ERROR causes no clash.
     */
    private static final int CHECK_AGAIN_REQUIREMENTS = 0;

    /**
     * Dialog ids go to showDialog and are matched in onCreateDialog, so each must differ from the
     * others, including DIALOG_ERROR and the negative ids.
     */
    private static final int DIALOG_UPDATE_MANDATORY_AVAILABLE = 1;
    private static final int DIALOG_UPDATE_OPTIONAL_AVAILABLE = 2;

    private static final int DIALOG_APP_DOWNLOAD_ERROR = 3;

    /**
     * The network error dialog ids are negative so they can never collide with the positive update
     * and download ids.
     */
    protected static final int DIALOG_ID_CONNECTION_ERROR = -1;

    protected static final int DIALOG_ID_SERVER_ERROR = -2;

    protected static final int DIALOG_ID_NETWORK_NOT_AVAILABLE = -3;

    private static final String CRITTERCISM_ID = "YOUR_CRITTERCISM_APP_ID";

    private static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";

    // Saved-state key for the current owner of the callback.
    private static final String KEY_CALLBACK_OWNER = "owner";

    // Saved-state key for the id of the command being handled.
    private static final String KEY_CALLBACK_ID = "id";

    /**
     * Saved-state key for the initialization error text. A null error is saved as an empty string.
     */
    private static final String KEY_INITIALIZATION_ERROR = "initialization_error";

    // Saved-state key for the update type.
    private static final String KEY_UPDATE_TYPE = "update_type";

    /**
     * This dialog builds its message from mError, so mError must be set before
     * showDialog(DIALOG_ERROR) is called.
     */
    private static final int DIALOG_ERROR = 0;

    // The callback queue responsible to handle all Controller CommandResult
    // callbacks.
    private static ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();

    /**
     * Only CHECK_AGAIN_REQUIREMENTS is handled here. Returning false for any other code lets the
     * Handler fall back to its own handleMessage.
     */
    private final Handler.Callback mCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            boolean handled = false;

            switch (msg.what) {
                case CHECK_AGAIN_REQUIREMENTS:
                    // User want to try again to check which requirements
                    // are missing.

                    checkRequiredItems();
                    handled = true;
                    break;
            }

            return handled;
        }
    };

    // Handler used by the dialog listeners and the result callbacks to run
    // work on the UI thread.
    private final Handler mHandler = new Handler(mCallback);

    /**
     * Last Result delivered by executionResult. It stays null until the first result arrives, and
     * the completion branch reads it to decide whether to show an error.
     */
    private Result mResponse;

    private final Controller mController;

    /**
     * Written by the NetworkManager observer and read in getLatestAppVersionInfo. It is volatile
     * so a write made on one thread is seen by another. It stays false until the first
     * notification, and the version check is skipped until then.
     */
    protected volatile boolean mIsNetworkAvailable;

    /**
     * Starts with owner -1, which isCallbackAvailable treats as "no command pending".
     */
    private final ResultHandler mResultHandler;

    private String mError;

    /**
     * Update state: 0 means no update, 1 optional, 2 mandatory. It is set in executionResult and
     * read when the version command completes.
     */
    private int mUpdateType;

    /**
     * Runs before onCreate, so the Controller singleton is obtained at construction time.
     */
    public SplashActivity() {
        // Get the Controller singleton instance.
        this.mController = Controller.getInstance();
        // Create the result handler to receive and handle all result callbacks
        // from the singleton Controller.
        this.mResultHandler = new ResultHandler(-1);
        // Error message shown when a error happens at initialization.
        this.mError = null;
    }

    /**
     * A fresh start either moves on or starts initialization. A recreated instance only restores
     * the pending command's owner and id and issues no new command.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Distimo SDK
        DistimoSDK.onCreate(this, "YOUR_DISTIMO_SDK_KEY");
        VLog.d(TAG, "onCreate");

        // Restoring the activity's previous state
        if (savedInstanceState == null) {

            // Crittercism SDK
            Crittercism.init(getApplicationContext(), CRITTERCISM_ID);

            VLog.d(TAG, "Starting Splash Screen.");
            // The queue has no handler until onResume installs mResultHandler, and the queue is
            // registered with the Controller only after that.
            mResultHandlerQueue.setCallback(null);
            mController.registerCallback(mResultHandlerQueue);
            // If an earlier run already initialized the Controller, initialization is skipped and
            // the app goes straight to the next screen.
            if (mController.isControllerReady()) {
                // The Controller singleton is ready and can be used.
                goToNextScreen();

            } else {
                initApplication();
            }

            mUpdateType = 0;

        } else {
            VLog.d(TAG, "Restarting Splash Screen.");

            // Restoring owner and id lets callbacks for a command issued before recreation still
            // pass the id == cmdId check.
            mResultHandler.setOwner(savedInstanceState.getInt(KEY_CALLBACK_OWNER));
            mResultHandler.setId(savedInstanceState.getLong(KEY_CALLBACK_ID));
            this.mError = savedInstanceState.getString(KEY_INITIALIZATION_ERROR);
            this.mUpdateType = savedInstanceState.getInt(KEY_UPDATE_TYPE);
        }
    }

    /**
     * Called by Android just before the activity becomes visible.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Initialize Flurry
        FlurryAgent.onStartSession(this, FLURRY_ID);
    }

    /**
     * Called by Android between onStart and onPause whenever the activity is in
     * the foreground.
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Activity receiving user input.
        VLog.d(TAG, "onResume");
        // The handler is attached only while this activity is resumed. onPause clears it, so
        // between onPause and onResume the queue has no handler.
        mResultHandlerQueue.setCallback(this.mResultHandler);

        // Add this class as one of all possible observers transferred from the
        // singleton NetworkManager class.
        NetworkManager.getInstance(getApplicationContext()).addObserver(this);
    }

    /**
     * Activity is partially obscured by another visual activity.
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        VLog.d(TAG, "onPause");
        // Reset attributes
        mResultHandlerQueue.setCallback(null);

        // Remove this class as one of all possible observers transferred from
        // the singleton NetworkManager class.
        NetworkManager.getInstance(getApplicationContext()).deleteObserver(this);
    }

    /**
     * Called by Android when the activity is no longer visible to the user.
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Finish the Flurry Session
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Store the current values for all attributes.
        outState.putInt(KEY_CALLBACK_OWNER, this.mResultHandler.getOwner());
        outState.putLong(KEY_CALLBACK_ID, this.mResultHandler.getId());
        // Null or empty errors are stored as "" so the key is always present on restore.
        outState.putString(KEY_INITIALIZATION_ERROR, TextUtils.isEmpty(mError) ? "" : mError.toString());
        outState.putInt(KEY_UPDATE_TYPE, this.mUpdateType);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        String title = null;
        String message = null;
        String positiveBtnStr = null;
        String negativeBtnStr = null;
        DialogInterface.OnClickListener positive = null;
        DialogInterface.OnClickListener negative = null;

        switch (id) {
            case DIALOG_ID_CONNECTION_ERROR:

                // Error while trying to connect to the server.
                message = res.getString(R.string.server_connection_error);

                positiveBtnStr = res.getString(R.string.btn_str_ok);
                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // removeDialog, rather than dismiss, makes the next showDialog with this
                        // id build a fresh dialog.
                        removeDialog(DIALOG_ID_CONNECTION_ERROR);
                    }
                };
                break;
            case DIALOG_ID_SERVER_ERROR:

                // Error while trying to communicate with the server.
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

            case DIALOG_UPDATE_MANDATORY_AVAILABLE:
                title = res.getString(R.string.update_title);
                message = res.getString(R.string.update_mandatory);

                positiveBtnStr = res.getString(R.string.btn_str_yes);
                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        goToGooglePlay();
                    }
                };

                negativeBtnStr = res.getString(R.string.btn_str_no);
                negative = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining an update, even a mandatory one, still moves on to the next
                        // screen.
                        dialog.cancel();
                        goToNextScreen();
                    }
                };
                break;

            case DIALOG_UPDATE_OPTIONAL_AVAILABLE:
                title = res.getString(R.string.update_title);
                message = res.getString(R.string.update_optional);

                positiveBtnStr = res.getString(R.string.btn_str_yes);
                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        goToGooglePlay();
                    }
                };

                negativeBtnStr = res.getString(R.string.btn_str_no);
                negative = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        goToNextScreen();
                    }
                };
                break;

            case DIALOG_APP_DOWNLOAD_ERROR:
                title = res.getString(R.string.app_download_title);
                message = res.getString(R.string.app_download_error);

                positiveBtnStr = res.getString(R.string.btn_str_exit);
                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        exitApplication();
                    }
                };
                break;

            case DIALOG_ERROR:
                title = res.getString(R.string.reader_config_title);
                // mError is dereferenced here, so it must be non-null whenever DIALOG_ERROR is
                // shown.
                message = this.mError.toString();

                positiveBtnStr = res.getString(R.string.btn_str_yes);
                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Retries through mHandler after 1000 ms, so the check runs again on the
                        // UI thread.
                        mHandler.sendEmptyMessageDelayed(CHECK_AGAIN_REQUIREMENTS, 1000L);
                    }
                };

                negativeBtnStr = res.getString(R.string.btn_str_no);
                negative = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        exitApplication();
                    }
                };
                break;

            default:
                // Should never reach here.
                return super.onCreateDialog(id);
        }

        Dialog dialog;
        if (title != null && message != null) {
            dialog = DialogUtil.showAlertDialog(this, title, message, positiveBtnStr, negativeBtnStr, positive,
                                                negative);
        } else {
            builder.setMessage(message);
            builder.setPositiveButton(positiveBtnStr, positive);
            builder.setNegativeButton(negativeBtnStr, negative);
            dialog = builder.create();
        }
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // BACK is swallowed so the user cannot leave the splash screen in the middle of
        // initialization.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Catches the key BACK not allowing default behavior.
            handled = true;

        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * The Controller is stopped before the activity finishes.
     */
    private void exitApplication() {

        // Stop any associated downloads working at the moment.
        mController.finish();

        // Close the app.
        finish();
    }

    /**
     * Owner and id are set before init is called, so results for this command match the handler's
     * id. The id comes from currentTimeMillis, so two commands issued in the same millisecond
     * would share an id.
     */
    private void initApplication() {
        VLog.d(TAG, "Running INIT_APPLICATION...");

        // Set the identifier to be used by the callback to handle any result
        // from the service.
        this.mResultHandler.setOwner(ResultHandler.INIT_APPLICATION);
        this.mResultHandler.setId(System.currentTimeMillis());
        this.mController.init(this.mResultHandler.getId(), getApplicationContext());
    }

    /**
     * Verify and guarantee that the following are already set to be used by the
     * application.<br>
     * <b>1)</b> Memory Card SD.<br>
     *
     */
    private void checkRequiredItems() {

        // Bitmask of missing requirements: 1 means no memory card, 2 means the card is read-only.
        // For example, 3 appends both messages, in that order.
        int pendencies = this.mController.checkAppRequiredItems(getApplicationContext());
        if (pendencies == 0) {
            goToNextScreen();

        } else {
            Resources res = getResources();
            StringBuilder stb = new StringBuilder();
            // Bit 1: no memory card.
            if ((pendencies & 1) > 0) {
                stb.append(res.getString(R.string.init_error_no_memory_card));
            }
            // Bit 2: memory card is read-only.
            if ((pendencies & 2) > 0) {
                stb.append(res.getString(R.string.init_error_memory_card_ro));
            }

            // Show Dialog with all necessary information to the user.
            this.mError = String.format(res.getString(R.string.init_error_try_again_question), stb.toString());
            // Built anew, so a retry names the fault found now.
            removeDialog(DIALOG_ERROR);
            showDialog(DIALOG_ERROR);
        }
    }

    private void getLatestAppVersionInfo() {

        // A request is sent only while the network is reported up and no other command is pending
        // (owner == -1).
        if (this.mIsNetworkAvailable && this.mResultHandler.isCallbackAvailable()) {
            VLog.d(TAG, "Getting app latest version.");

            // Set the identifier to be used by the callback to handle any result
            // from the service.
            this.mResultHandler.setOwner(ResultHandler.GET_LATEST_APP_VERSION);
            this.mResultHandler.setId(System.currentTimeMillis());
            this.mController.isUpdateRequired(this.mResultHandler.getId());
        }
    }

    private void goToGooglePlay() {
        String appName = getPackageName();
        try {
            // Tries the Play Store app's market: scheme first and falls back to the web page when
            // no activity can handle that scheme.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));

        } catch (ActivityNotFoundException badLink) {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                    + appName)));
        }
    }

    /**
     * The splash screen finishes itself after starting the next screen, so it is not kept in the
     * back stack. The transition is overridden after finish.
     */
    private void goToNextScreen() {
        Intent intent;
        // Test if there is a token registered for this device.
        if (TextUtils.isEmpty(this.mController.getToken())) {
              intent = new Intent(this, RecommendedBooksActivity.class);

        } else {
              intent = new Intent(this, RecommendedBooksActivity.class);

        }
        startActivity(intent);
        this.finish();
        this.overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }

    private void checkError() {

        // Status 2 shows the server error dialog and status 4 the connection error dialog. Any
        // other failed status shows nothing.
        switch (this.mResponse.getStatus()) {
            case 2:
                showDialog(DIALOG_ID_SERVER_ERROR);
                break;

            case 4:
                showDialog(DIALOG_ID_CONNECTION_ERROR);
                break;
        }
    }

    /**
     * Receiver of all Observable objects from the class NetworkManager.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Relies on NetworkManager passing a Boolean as data. Any other type throws
        // ClassCastException.
        if (observable instanceof NetworkManager) {
            // The NetworkManager has notified any networkOnOff change.
            this.mIsNetworkAvailable = (Boolean) data;
        }
    }

    /**
     * Inner class to handle all callback messages from the Controller
     * singleton. The results are handled on the UI thread through mHandler.
     * 
     */
    final class ResultHandler implements Callback {

        /**
         * Owner codes for commands issued by this activity. An owner of -1 means no command is
         * pending.
         */
        private static final int INIT_APPLICATION = 0x00;

        private static final int GET_LATEST_APP_VERSION = 0x01;

        private int owner;

        private long id;

        /**
         * An id of -1 means no command has been issued yet.
         */
        public ResultHandler(int callbackOwner) {
            this.owner = callbackOwner;
            this.id = -1L;
        }

        public int getOwner() {
            return owner;
        }

        public void setOwner(int callbackOwner) {
            this.owner = callbackOwner;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public boolean isCallbackAvailable() {
            return (this.owner == -1);
        }

        @Override
        public void executionProgress(final long cmdId, final int progress, final int status) {
            // Callbacks for other command ids are dropped before anything is posted.
            if (id == cmdId) {
                // The work runs on the UI thread. owner is read when the Runnable runs, not when
                // it is posted.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        VLog.d(TAG, "Owner: " + owner + " Progress: " + progress + " Status:" + status);
                        boolean itemsCheck = false;
                        boolean checkUpdate = false;
                        // Status 0: starting, status 2: complete.
                        switch (status) {
                            // A starting status needs no action for any owner.
                            case 0:
                                switch (owner) {
                                    case GET_LATEST_APP_VERSION:
                                        //$FALL-THROUGH$

                                    case INIT_APPLICATION:
                                        //$FALL-THROUGH$

                                    default:
                                        break;
                                }
                                break;

                            case 2:
                                switch (owner) {
                                    case INIT_APPLICATION:
                                        itemsCheck = true;
                                        break;

                                    case GET_LATEST_APP_VERSION:
                                        // This relies on executionResult for the same command
                                        // having already set mUpdateType. Both callbacks run on
                                        // mHandler in posting order.
                                        if (mUpdateType == 1) {
                                            showDialog(DIALOG_UPDATE_OPTIONAL_AVAILABLE);
                                        } else if (mUpdateType == 2) {
                                            showDialog(DIALOG_UPDATE_MANDATORY_AVAILABLE);
                                        } else {
                                            VLog.d(TAG, "Update not required.");
                                            goToNextScreen();
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                // Stop to handle all callbacks until another
                                // command is issue by this class.
                                ResultHandler.this.owner = -1;
                                ResultHandler.this.id = -1L;
                                // A failed response takes priority over the requirement check.
                                if (mResponse != null && !mResponse.isSuccess()) {
                                    checkError();
                                } else if (itemsCheck) {
                                    checkRequiredItems();
                                } else if (checkUpdate) {
                                    getLatestAppVersionInfo();
                                }
                                break;
                        }
                    }
                });
            }
        }

        @Override
        public void executionResult(final long cmdId, final Object obj) {
            if (id == cmdId) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Objects that are not a Result are ignored and leave mResponse unchanged.
                        if (obj instanceof Result) {
                            // Separate result and version info to be handled by
                            // the event loop.
                            mResponse = (Result) obj;
                            if (mResponse.isSuccess()) {
                                switch (owner) {
                                    case GET_LATEST_APP_VERSION:
                                        // Reset first so a missing or negative answer yields 0
                                        // rather than a stale value.
                                        mUpdateType = 0;

                                        Bundle updateType = (Bundle) mResponse.getContent();
                                        // 2: required update, 1: optional update.
                                        if (updateType != null && updateType.getBoolean("new_version")) {
                                            mUpdateType = updateType.getBoolean("required") ? 2
                                                    : 1;
                                        }
                                        break;

                                    default:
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
