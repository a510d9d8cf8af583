package br.com.draroren.oibookstore.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.sign.NewSignActivity;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Facade;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;
import br.com.draroren.oibookstore.models.UsbManager;
import br.com.draroren.oibookstore.models.book.LibraryBook;
import br.com.draroren.oibookstore.util.FlurryUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;

/**
 * Activity to control the books detail screen.
 */
public final class BookDescriptionActivity extends BaseSherlockActivity implements View.OnClickListener {

    final static String TAG = "BookDescriptionActivity";

    /**
     * Bundle keys for the handler state and account status saved across recreation.
     */
    private static final String CURRENT_CALLBACK_OWNER = "callbackOwner";

    private static final String CURRENT_CALLBACK_ID = "callbackId";

    private static final String ACCOUNT_STATUS = "accountStatus";

    /**
     * Used both as intent extra keys and as saved-state keys.
     */
    public static final String BOOK_NAME = "bookName";

    public static final String BOOK_ID = "bookId";

    final static int DIALOG_ID_GETTING_BOOK_DETAILS = 0;

    final static int DIALOG_ID_RENTING_BOOK = 2;

    final static int DIALOG_ID_RENT_NO_CREDIT = 3;

    final static int DIALOG_ID_USB_CONNECTED = 4;

    final static int DIALOG_ID_NOT_ENOUGH_SPACE_ON_SDCARD = 5;

    final static int DIALOG_ID_SERVER_ERROR = 6;

    final static int DIALOG_ID_CHECKING_ACCOUNT = 7;

    final static int DIALOG_ID_ACCOUNT_CANCELED = 8;

    final static int DIALOG_ID_ACCOUNT_INVALID = 9;

    final static int DIALOG_ID_ACCOUNT_USER_UNREGISTERED = 10;

    final static int DIALOG_ID_DOWNLOAD_AVAILABLE = 11;

    final static int DIALOG_ID_NUM_MAX_DOWNLOAD_REACHED = 12;

    final static int DIALOG_ID_NUM_MAX_LOAN_WEEK = 13;

    final static int DIALOG_REGISTERING_DEVICE = 14;

    final static int DIALOG_ID_BOOK_ALREDY_OWNED = 15;

    /**
     * Request code for both the new and the renew sign-up screens, handled in onActivityResult.
     */
    private static final int REQUEST_NEW_SIGNUP = 201;

    /**
     * Queue through which the controller delivers results to the current callback.
     */
    private static ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();

    /**
     * Auxiliary handler used to call UI code from another thread. Every UI
     * related call from a callback method needs to be done execution inside a
     * runnable object passed as argument to the {@link android.os.Handler} method post.
     */
    Handler mHandler;

    /**
     * Handler used to receive the commands result from the controller layer.
     */
    ResultHandler mResultHandler;

    /**
     * The controller used to communicate with the model layer.
     */
    Controller mController;

    /**
     * Layout container that shows all book details.
     */
    View mBookInfo;

    /**
     * Layout container that shows the book's synopsis.
     */
    View mSinopse;

    /**
     * Reference to the action bar component.
     */
    private ActionBar mActionBar;

    /**
     * Text view component that displays the free book indicator text if
     * available.
     */
    TextView mFreeBookIndicator;

    /**
     * Text view component that displays the book's title.
     */
    TextView mTxtvTitle;

    /**
     * Text view component that displays the book's author.
     */
    TextView mTxtvAuthor;

    /**
     * Text view component that displays the book's publisher.
     */
    TextView mTxtvPublisher;

    /**
     * Text view component that displays the book's description.
     */
    TextView mTxtvDescription;

    /**
     * Image view component that displays the book's cover image.
     */
    ImageView mImgvBookCover;

    /**
     * Button component that the user can use to rent the current selected book.
     */
    Button mBtnRent;

    /**
     * Reference to the current book being shown by the application.
     */
    LibraryBook mCurrentBook;

    /**
     * The library account status.
     */
    Account.State mAccountStatus;

    /**
     * Indicates if there was a orientation layout change
     */
    boolean mOrientationChanged;

    private int mBookId;

    private String mBookName;

    private Result mResponse;

    /**
     * Handler used to receive the commands result from the controller layer.
     * Since the Controller is a long-running objects followed by this implementation of callback
     * there is a problem that arises when a call is made by the activity and the control of
     * application goes to the Controller. If the user performs a orientation layout change(portrait to landscape
     * or vice-versa), the activity will be destroyed and the callback owner won't have the reference
     * to the current running activity anymore.
     * 
     * The controller behaves in a very similar way to a Service/Thread, it is running on background
     * independent of any Activity instance. In this way, this callback handler is very similar to a
     * Broadcast Receiver; it carries an identifier in order to know if there is any response for the
     * activity or not, in this way the activity doesn't have to keep track of every call made to the controller.
     */
    private final class ResultHandler implements Callback {

        /** The current call owner. */
        private int owner;

        /** The id of the current running command. */
        private long id;

        /** Register user constant defining the owner. */
        static final int REGISTER_DEVICE = 3;

        /** Checking account status constant defining the owner. */
        static final int CHECKING_ACCOUNT_STATUS = 2;

        /** Rent book constant defining the owner. */
        static final int RENT_BOOK = 1;

        /** Detail book constant defining the owner. */
        static final int DETAIL_BOOK = 0;

        /**
         * Builds a new instance of the callback.
         *
         * @param callbackOwner the current callback owner
         */
        public ResultHandler(int callbackOwner) {
            owner = callbackOwner;
            // -1 matches no real command id, since those are System.currentTimeMillis() values.
            id = -1;
        }

        /**
         * Defines the callback current owner.
         *
         * @param callbackOwner A integer value who defines the current call owner.
         */
        public void setOwner(int callbackOwner) {
            owner = callbackOwner;
        }

        /**
         * Gets the current owner.
         *
         * @return A integer value who defines the current call owner.
         */
        public int getOwner() {
            return owner;
        }

        /**
         * Gets the current running command id.
         *
         * @return A long value representing the current running command id.
         */
        public long getId() {
            return id;
        }

        /**
         * Sets the id of a command.
         *
         * @param id A long value representing a command id to be executed.
         */
        public void setId(long id) {
            this.id = id;
        }

        /**
         * This method validates if the current controller call is available or
         * not.
         *
         * @return true if is available, false if not.
         */
        public boolean isCallbackAvailable() {
            // owner -1 marks the handler idle. Every start method checks this, so only one
            // controller command is tracked at a time, and a new one is refused until the finished
            // progress resets owner.
            return owner == -1;
        }

        /*
         * (non-Javadoc)
         * @see
         * br.com.draroren.oibookstore.activities.Callback#executionProgress
         * (long, int, int)
         */
        @Override
        public void executionProgress(long cmdId, final int progress, final int status) {
            // Validate the current command id.
            if (id == cmdId) {
                // Post the runnable to handler, in order to avoid control
                // problems according which thread is being used.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Runs on the thread of mHandler, created in onCreate on the main thread,
                        // so dialogs and views can be touched here.
                        VLog.d(BookDescriptionActivity.TAG, "Owner: " + owner + " Progress: " + progress
                                + " Status:" + status);

                        // Validate the status progress.
                        switch (status) {
                            // Only status 0 (started) and 2 (finished) are acted on; any other
                            // status is only logged.
                            case 0:
                                // Started: according to the current call owner, a
                                // progress dialog is shown.
                                switch (owner) {
                                    case DETAIL_BOOK:
                                        VLog.d(BookDescriptionActivity.TAG, "Showing DIALOG_ID_GETTING_BOOK_DETAILS.");
                                        showDialog(DIALOG_ID_GETTING_BOOK_DETAILS);
                                        break;
                                    case RENT_BOOK:
                                        showDialog(DIALOG_ID_RENTING_BOOK);
                                        break;
                                    case CHECKING_ACCOUNT_STATUS:
                                        showDialog(DIALOG_ID_CHECKING_ACCOUNT);
                                        break;
                                    case REGISTER_DEVICE:
                                        showDialog(DIALOG_REGISTERING_DEVICE);
                                        break;

                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                // if the call has finished, dismiss all the
                                // shown dialogs and take the required actions.
                                boolean goToNextUser = false;
                                boolean goToRenewRegister = false;
                                boolean goToFreeDownloadInput = false;
                                boolean callbackRegisterUser = false;

                                switch (owner) {
                                    case DETAIL_BOOK:
                                        VLog.d(BookDescriptionActivity.TAG, "Dismissing DIALOG_ID_GETTING_BOOK_DETAILS.");
                                        // removeDialog discards the managed dialog, so the next
                                        // showDialog with this id builds a fresh one through
                                        // onCreateDialog.
                                        removeDialog(DIALOG_ID_GETTING_BOOK_DETAILS);

                                        // mResponse is only set by executionResult, so this step
                                        // assumes the Result for the current command was delivered
                                        // before the finished progress; otherwise it reads the
                                        // previous command's Result, or null.
                                        if (!mResponse.isSuccess()) {
                                            if (mResponse.getStatus() == 4) {
                                                showDialog(-1);
                                            } else if (mResponse.getStatus() == 2) {
                                                showDialog(DIALOG_ID_SERVER_ERROR);
                                            } else {
                                                showError(R.string.detail_error, Toast.LENGTH_LONG);
                                            }
                                            // Every failed detail request closes the screen after
                                            // the dialog or toast is shown.
                                            finish();
                                        }
                                        break;
                                    case RENT_BOOK:
                                        VLog.d(BookDescriptionActivity.TAG, "Dismissing DIALOG_ID_RENTING_BOOK.");
                                        removeDialog(DIALOG_ID_RENTING_BOOK);

                                        if (mResponse.isSuccess()) {
                                            goToMyBooks();
                                        } else if (mResponse.getStatus() == 4) {
                                            showDialog(-1);
                                        } else if (mResponse.getStatus() == 2) {
                                            showDialog(DIALOG_ID_SERVER_ERROR);
                                        } else if (mResponse.getContent() instanceof String && ((String) mResponse.getContent()).contains("12")) {
                                            showDialog(DIALOG_ID_NUM_MAX_LOAN_WEEK);
                                        } else {
                                            showError(R.string.rent_error, Toast.LENGTH_LONG);
                                        }
                                        break;
                                    case CHECKING_ACCOUNT_STATUS:

                                        removeDialog(DIALOG_ID_CHECKING_ACCOUNT);

                                        if (mAccountStatus == null) {
                                            showError(R.string.server_internal_error, Toast.LENGTH_SHORT);
                                            break;
                                        }

                                        switch (mAccountStatus) {
                                            case USER_UNREGISTERED:

                                                // Paid books send an unregistered user to sign-up.
                                                // Free books go straight to the confirmation when
                                                // the account is logged in; otherwise the device is
                                                // first registered as a trial user.
                                                if (!mCurrentBook.isFree()) {
                                                    goToNextUser = true;
                                                } else {
                                                    Account account = Facade.getInstance().getAccount();
                                                    if (account.isLogged()) {
                                                        showDialog(DIALOG_ID_DOWNLOAD_AVAILABLE);
                                                    } else {
                                                        callbackRegisterUser = true;
                                                    }
                                                }
                                                break;
                                            case USER_CANCELED:
                                                // A canceled account is renewed for paid books; for
                                                // free books a trial user is registered instead.
                                                if (mCurrentBook.isFree()) {
                                                    callbackRegisterUser = true;
                                                } else {
                                                    goToRenewRegister = true;
                                                }
                                                break;
                                            case INVALID:

                                                if (!mCurrentBook.isFree()) {
                                                    showDialog(DIALOG_ID_ACCOUNT_INVALID);
                                                } else {
                                                    Account account = Facade.getInstance().getAccount();
                                                    if (account.isLogged()) {
                                                        showDialog(DIALOG_ID_DOWNLOAD_AVAILABLE);
                                                    } else {
                                                        callbackRegisterUser = true;
                                                    }
                                                }
                                                break;
                                            case DOWNLOADS_AVAILABLE:
                                                showDialog(DIALOG_ID_DOWNLOAD_AVAILABLE);
                                                break;
                                            case NUM_MAX_DOWNLOADS_REACHED:
                                                // The download limits block only paid books; free
                                                // books still get the confirmation.
                                                if (!mCurrentBook.isFree()) {
                                                    showDialog(DIALOG_ID_NUM_MAX_DOWNLOAD_REACHED);
                                                } else {
                                                    showDialog(DIALOG_ID_DOWNLOAD_AVAILABLE);
                                                }
                                                break;
                                            case NUM_MAX_WEEK_DOWNLOADS_REACHED:
                                                if (!mCurrentBook.isFree()) {
                                                    showDialog(DIALOG_ID_NUM_MAX_LOAN_WEEK);
                                                } else {
                                                    showDialog(DIALOG_ID_DOWNLOAD_AVAILABLE);
                                                }
                                                break;
                                            default:
                                                showError(R.string.server_internal_error, Toast.LENGTH_SHORT);
                                                break;
                                        }
                                        break;
                                    case REGISTER_DEVICE:
                                        removeDialog(DIALOG_REGISTERING_DEVICE);
                                        // On success the free rent starts from the navigation step
                                        // below, once owner has been reset.
                                        if (mResponse.isSuccess()) {
                                            goToFreeDownloadInput = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // Reset the current owner.
                                owner = -1;
                                id = -1;

                                // Take the necessary actions or navigate to
                                // another screen.
                                if (goToNextUser) {
                                    // owner and id were reset just above on purpose:
                                    // registerAnonymousUser and rentFreeBook start only while the
                                    // handler is idle (owner -1), and would silently do nothing if
                                    // called before the reset. Each owner branch sets at most one
                                    // of these flags.
                                    goToNewRegister();
                                } else if (goToRenewRegister) {
                                    goToRenewRegister();
                                } else if (callbackRegisterUser) {
                                    registerAnonymousUser();
                                } else if (goToFreeDownloadInput) {
                                    rentFreeBook();
                                }
                                break;
                        }
                    }
                });
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * br.com.draroren.oibookstore.activities.Callback#executionResult(
         * long, java.lang.Object)
         */
        @Override
        public void executionResult(long cmdId, final Object obj) {
            // Validate the current command id.
            if (id == cmdId) {
                // Post the runnable to handler, in order to avoid control
                // problems according which thread is being used.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Validate if the object is a Result instance or not.
                        if (obj instanceof Result) {
                            // Stored even when the call failed, so the finished progress step can
                            // choose the error dialog from its status.
                            mResponse = (Result) obj;
                            if (mResponse.isSuccess()) {
                                // According to the current running owner, show
                                // the returning result on the screen or execute
                                // another task.
                                switch (owner) {
                                    case DETAIL_BOOK:
                                        mCurrentBook = (LibraryBook) mResponse.getContent();

                                        // A successful Result with no book only shows a toast;
                                        // isSuccess stays true, so the finished step does not
                                        // close the screen.
                                        if (mCurrentBook != null) {
                                            showBookDetails();
                                        } else if (!mIsNetworkAvailable) {
                                            showError(R.string.network_not_available, Toast.LENGTH_LONG);
                                        } else {
                                            showError(R.string.server_connection_error, Toast.LENGTH_LONG);
                                        }
                                        break;
                                    case CHECKING_ACCOUNT_STATUS:
                                        // mAccountStatus is only assigned on success, so after a
                                        // failed check the finished step sees the status from an
                                        // earlier check or from the saved state, or null.
                                        mAccountStatus = (Account.State) mResponse.getContent();
                                        VLog.d(BookDescriptionActivity.TAG, "Account code:" + mAccountStatus);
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

    /*
     * (non-Javadoc)
     * @see
     * br.com.draroren.oibookstore.activities.BaseSherlockActivity#onCreate(
     * android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        VLog.d(TAG, "onCreate");
        setContentView(R.layout.book_description);
        setTitle(R.string.description);

        mHandler = new Handler();
        mController = Controller.getInstance();

        mResultHandler = new ResultHandler(-1);

        // Get the references for all layout containers and components.
        mBookInfo = findViewById(R.id.container_book_info);
        mSinopse = findViewById(R.id.container_book_sinopse);

        mImgvBookCover = (ImageView) findViewById(R.id.imgv_book_cover);

        mFreeBookIndicator = (TextView) findViewById(R.id.free_book_indicator);

        mTxtvTitle = (TextView) findViewById(R.id.txtv_title_desc);
        mTxtvAuthor = (TextView) findViewById(R.id.txtv_author_desc);
        mTxtvPublisher = (TextView) findViewById(R.id.txtv_publisher_desc);
        mTxtvDescription = (TextView) findViewById(R.id.edt_book_desc);
        mBtnRent = (Button) findViewById(R.id.btn_rent);

        mBtnRent.setOnClickListener(this);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setIcon(R.drawable.ic_actionbar);

        if (savedInstanceState != null) {
            /*
             * Rotation detected, set try to recover the current running state.
             */
            mOrientationChanged = true;

            /*
             * Binds the result handler to the same state it was before the
             * rotation change.
             */
            mResultHandler.setOwner(savedInstanceState.getInt(CURRENT_CALLBACK_OWNER));
            // Restoring owner and id lets progress and results of a command started before
            // recreation still match this new handler instance.
            mResultHandler.setId(savedInstanceState.getLong(CURRENT_CALLBACK_ID));

            /*
             * Recreates the account status.
             */
            String status = savedInstanceState.getString(ACCOUNT_STATUS);
            if (!TextUtils.isEmpty(status)) {
                // Reverses the Account.State.name() written in onSaveInstanceState; a missing or
                // empty value leaves mAccountStatus null.
                mAccountStatus = Account.State.valueOf(status);
            }

            mBookName = savedInstanceState.getString(BOOK_NAME);
            mBookId = savedInstanceState.getInt(BOOK_ID);

            // The book travels through onRetainCustomNonConfigurationInstance, since getBookDetail
            // starts only if the restored owner is -1 and a command still running keeps it from
            // fetching the book again.
            mCurrentBook = (LibraryBook) getLastCustomNonConfigurationInstance();
            if (mCurrentBook != null) {
                showBookDetails();
            }
            getBookDetail(mBookId, mBookName);
        } else {
            /*
             * No rotation detect, normally created the screen.
             */
            mOrientationChanged = false;

            /*
             * Getting my book's contents.
             */
            Intent initiator = getIntent();
            // The starting intent must carry extras, or getExtras() returns null; a missing
            // BOOK_ID reads as 0.
            mBookId = initiator.getExtras().getInt(BOOK_ID);
            mBookName = initiator.getStringExtra(BOOK_NAME);

            /*
             * Reset the result handler in order to avoid handling an old result
             * instance.
             */
            mResultHandlerQueue.setCallback(null);

            getBookDetail(mBookId, mBookName);
        }
    }

    /**
     * Defines the ResultHandler as the main callback for the controller.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        VLog.d(TAG, "Calling < onPostResume > from BookDescriptionActivity");
        
        // The handler is attached only between onPostResume and onPause, so the controller has
        // this screen's callback only while it is in front.
        mResultHandlerQueue.setCallback(mResultHandler);
    }

    /*
     * (non-Javadoc)
     * @see
     * br.com.draroren.oibookstore.activities.BaseSherlockActivity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        VLog.d(TAG, "onPause");

        /*
         * Detaches the result handler from the queue while the screen is paused.
         */
        mResultHandlerQueue.setCallback(null);
    }

    /*
     * (non-Javadoc)
     * @see br.com.draroren.oibookstore.activities.BaseSherlockActivity#
     * onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        VLog.d(TAG, "Changing callback...");

        /*
         * During this step is necessary to save whatever data is needed on
         * another rotation layout change or another activity state.
         */
        outState.putInt(CURRENT_CALLBACK_OWNER, mResultHandler.getOwner());
        // Saved so onCreate can rebind the handler to a command still running after recreation.
        outState.putLong(CURRENT_CALLBACK_ID, mResultHandler.getId());

        if (mAccountStatus != null) {
            // Written only when known; onCreate treats a missing value as no status.
            outState.putString(ACCOUNT_STATUS, mAccountStatus.name());
        }

        outState.putInt(BOOK_ID, mBookId);
        outState.putString(BOOK_NAME, mBookName);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onCreate reads this back with getLastCustomNonConfigurationInstance.
        return mCurrentBook;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        VLog.d(TAG, "< onCreateDialog > id:" + id);

        String title = null;
        boolean isProgressDialog = false;
        String message = null;
        String positiveBtnStr = null;
        String negativeBtnStr = null;
        DialogInterface.OnClickListener positive = null;
        DialogInterface.OnClickListener negative = null;

        Resources res = getResources();

        // Validates what dialogs is required according to the resultHandler
        // owner.
        switch (id) {
            case DIALOG_ID_GETTING_BOOK_DETAILS:

                message = res.getString(R.string.book_detail_inprogress);
                isProgressDialog = true;
                break;
            case DIALOG_ID_RENTING_BOOK:

                // Needs mCurrentBook. This dialog is only requested after rentBook or rentFreeBook
                // started, and both require a loaded book.
                message = String.format(res.getString(R.string.renting_book), mCurrentBook.getTitle());
                isProgressDialog = true;
                break;
            case DIALOG_ID_RENT_NO_CREDIT:

                title = res.getString(R.string.warning);
                message = res.getString(R.string.rent_no_credit_error);
                positiveBtnStr = res.getString(R.string.btn_str_ok);

                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                break;
            case DIALOG_ID_USB_CONNECTED:

                message = res.getString(R.string.usb_connected_download);
                positiveBtnStr = res.getString(R.string.btn_str_ok);

                positive = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                };
                break;
            case DIALOG_ID_NOT_ENOUGH_SPACE_ON_SDCARD:

                message = res.getString(R.string.not_enough_space_sdcard);
                positiveBtnStr = res.getString(R.string.btn_str_ok);

                positive = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                };
                break;
            case DIALOG_ID_SERVER_ERROR:

                message = res.getString(R.string.server_internal_error);
                positiveBtnStr = res.getString(R.string.btn_str_ok);

                positive = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                };
                break;
            case DIALOG_ID_CHECKING_ACCOUNT:
                message = res.getString(R.string.getting_account_info);
                isProgressDialog = true;
                break;

            case DIALOG_ID_ACCOUNT_INVALID:
                message = res.getString(R.string.account_state_invalid);
                positiveBtnStr = res.getString(R.string.btn_str_ok);

                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                break;

            case DIALOG_ID_ACCOUNT_USER_UNREGISTERED:
                message = res.getString(R.string.account_state_unregistered);
                positiveBtnStr = res.getString(R.string.btn_str_ok);

                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                break;

            case DIALOG_ID_DOWNLOAD_AVAILABLE:
                // Needs mCurrentBook. Managed dialogs are built once per id and reused by
                // showDialog until removeDialog, so this message keeps the title it was first
                // built with.
                message = String.format(res.getString(R.string.rent_confirmation_str), mCurrentBook.getTitle());
                positiveBtnStr = res.getString(R.string.btn_str_ok);
                negativeBtnStr = res.getString(R.string.btn_str_cancel);

                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // rentBook does nothing without network, a loaded book or an idle handler.
                        rentBook();
                    }
                };

                negative = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };

                break;

            case DIALOG_ID_NUM_MAX_DOWNLOAD_REACHED:

                message = res.getString(R.string.rent_and_force_return_str);
                positiveBtnStr = res.getString(R.string.my_books);
                negativeBtnStr = res.getString(R.string.btn_str_cancel);

                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        goToMyBooks();
                    }
                };

                negative = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };

                break;

            case DIALOG_ID_NUM_MAX_LOAN_WEEK:

                message = res.getString(R.string.rent_loan_week_return_str);
                positiveBtnStr = res.getString(R.string.btn_str_ok);

                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };

                break;

            case DIALOG_REGISTERING_DEVICE:

                message = res.getString(R.string.registering_device);
                isProgressDialog = true;
                break;

            case DIALOG_ID_BOOK_ALREDY_OWNED:

                message = getString(R.string.book_already_owned);
                positiveBtnStr = res.getString(R.string.btn_str_ok);

                positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                break;
            default:
                // Any id without a case here, including -1, goes to the superclass.
                return super.onCreateDialog(id);
        }
        VLog.d(TAG, "Returning from < onCreateDialog > id:" + id);
        // title stays null for every dialog except DIALOG_ID_RENT_NO_CREDIT; progress dialogs get
        // no buttons.
        return isProgressDialog ? showProgressDialog(this, title, message) : showAlertDialog(title, message, positiveBtnStr,
                negativeBtnStr, positive, negative);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // finish() comes before super, and the returned value is super's.
                finish();
                overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
                result = super.onOptionsItemSelected(item);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see
     * br.com.draroren.oibookstore.activities.BaseSherlockActivity#onBackPressed
     * ()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same fade transition as forward navigation.
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        // The USB and free-space checks run before the view id is looked at, so they block any
        // click.
        if (UsbManager.getInstance().isUsbConnected()) {

            // Shows progress dialog according to the selected option.
            showDialog(DIALOG_ID_USB_CONNECTED);

        } else if (FileUtil.getAvailableSpaceOnExternalFS() < 20) {

            showDialog(DIALOG_ID_NOT_ENOUGH_SPACE_ON_SDCARD);

        } else {

            // Handle the click event for all buttons and call the Controller in
            // order to rent a new book.
            switch (v.getId()) {

                case R.id.btn_rent:

                    // Only the account status is requested here; the rent itself starts from the
                    // DIALOG_ID_DOWNLOAD_AVAILABLE confirmation or after trial registration.
                    if (mIsNetworkAvailable) {
                        checkAccountStatus();
                    } else {
                        showError(R.string.network_no_connection, Toast.LENGTH_SHORT);
                    }
                    break;
            }
        }
    }

    /**
     * Getting book details.
     *
     * @param bookId The library book id.
     * @param bookName The library book name.
     */
    private void getBookDetail(int bookId, String bookName) {

        // Verify with the callback handler if is available to be used.
        if (mResultHandler.isCallbackAvailable()) {
            // Does nothing while another command is tracked.
            mResultHandler.setOwner(ResultHandler.DETAIL_BOOK);
            // The start time in milliseconds is the command id; progress and results carrying any
            // other id, such as a late one from an earlier command, are dropped.
            mResultHandler.setId(System.currentTimeMillis());
            mController.getBookDetails(mResultHandler.getId(), bookId, bookName);
        }
    }

    /**
     * Starts the rent book operation.
     */
    private void rentBook() {
        // Verify with the callback handler if is available to keep using.
        if (mIsNetworkAvailable && mCurrentBook != null && mResultHandler.isCallbackAvailable()) {
            // rentBook and rentFreeBook share the RENT_BOOK owner, so both end in the same
            // finished handling, which opens My Books on success.
            mResultHandler.setOwner(ResultHandler.RENT_BOOK);
            mResultHandler.setId(System.currentTimeMillis());
            mController.rentBook(mResultHandler.getId(), mCurrentBook.getId());
        }
    }

    /**
     * Starts the rent book operation for free books.
     */
    private void rentFreeBook() {

        // Verify with the callback handler if is available to keep using.
        if (mIsNetworkAvailable && mCurrentBook != null && mResultHandler.isCallbackAvailable()) {
            mResultHandler.setOwner(ResultHandler.RENT_BOOK);
            mResultHandler.setId(System.currentTimeMillis());
            mController.rentFreeBook(mResultHandler.getId(), mCurrentBook.getId());
        }
    }

    /**
     * Registers the device as a trial user.
     */
    private void registerAnonymousUser() {
        // Verify with the callback handler if is available
        // to keep using.
        if (mResultHandler.isCallbackAvailable()) {
            VLog.d(TAG, "DBG - Calling registerTrialUser()");
            mResultHandler.setOwner(ResultHandler.REGISTER_DEVICE);
            mResultHandler.setId(System.currentTimeMillis());
            mController.registerTrialUser(mResultHandler.getId());
        }
    }

    /**
     * Gets the current library account status.
     */
    private void checkAccountStatus() {
        // Verify with the callback handler if is available to keep using.
        if (mIsNetworkAvailable && mResultHandler.isCallbackAvailable()) {
            mResultHandler.setOwner(ResultHandler.CHECKING_ACCOUNT_STATUS);
            mResultHandler.setId(System.currentTimeMillis());
            mController.getRentAccountStatus(mResultHandler.getId(), Account.Type.LIBRARY);
        }
    }

    /**
     * Navigates to the My Books screen.
     */
    private void goToMyBooks() {

        // Requires mCurrentBook. finish() below removes this screen, so going back does not return
        // to it.
        FlurryUtils.sendInfo("book_download", new String[] { "book_id",
                String.valueOf(mCurrentBook.getId()), "book_name", mCurrentBook.getTitle() });

        Intent intent = new Intent(this, MyBooksActivity.class);

        startActivity(intent);
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);

        finish();
    }

    /**
     * Navigates to the register screen.
     */
    private void goToNewRegister() {
        Intent intent = new Intent(this, NewSignActivity.class);
        intent.putExtra("contentType", Account.Type.LIBRARY);
        intent.putExtra("contentId", mBookId);
        // Only RESULT_OK from the sign-up screen is handled in onActivityResult; other result
        // codes change nothing.
        startActivityForResult(intent, REQUEST_NEW_SIGNUP);
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }

    /**
     * Navigates to the renew register screen.
     */
    private void goToRenewRegister() {
        Intent intent = new Intent(this, NewSignActivity.class);
        intent.putExtra("contentType", Account.Type.LIBRARY);
        intent.putExtra("contentId", mBookId);
        intent.putExtra("isRenewAccount", true);
        intent.putExtra("isLoginEnabled", false);
        intent.putExtra("phoneNumber", mController.getUser());
        startActivityForResult(intent, REQUEST_NEW_SIGNUP);
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }

    /**
     * Refresh the book details data into the layout container.
     */
    private void showBookDetails() {

        Resources res = getResources();

        Bitmap coverImg = mCurrentBook.getCoverImage();
        // A cover bitmap already held by the book is used first; otherwise ImageLoader loads it
        // from the URL.
        if (coverImg != null) {
            mImgvBookCover.setImageBitmap(coverImg);
        } else {
            ImageLoader.getInstance().displayImage(mCurrentBook.getCoverImageURL(), mImgvBookCover);
        }

        mTxtvTitle.setText(mCurrentBook.getTitle());
        mTxtvAuthor.setText(mCurrentBook.getAuthor());
        mTxtvPublisher.setText(mCurrentBook.getPublisher());

        String description = mCurrentBook.getDescription();
        mTxtvDescription.setText(TextUtils.isEmpty(description) ? res.getString(R.string.no_description_available) : description);

        // The rent button is hidden for books already in the collection.
        mBtnRent.setVisibility(mController.isBookInMyCollection(mCurrentBook.getId()) ? View.GONE : View.VISIBLE);

        mBookInfo.setVisibility(View.VISIBLE);
        mSinopse.setVisibility(View.VISIBLE);

        // The indicator is only ever made visible here, never hidden again.
        if (mCurrentBook.isFree()) {
            mFreeBookIndicator.setVisibility(View.VISIBLE);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_NEW_SIGNUP:

                if (resultCode == RESULT_OK) {
                    // Requires mCurrentBook. If the book is now in the collection, the rent button
                    // is hidden; otherwise the account check runs again and the flow restarts.
                    if (mController.isBookInMyCollection(mCurrentBook.getId())) {
                        mBtnRent.setVisibility(View.GONE);
                        showDialog(DIALOG_ID_BOOK_ALREDY_OWNED);
                    } else {
                        checkAccountStatus();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see br.com.draroren.oibookstore.activities.BaseSherlockActivity#showError(int,
     * int)
     */
    @Override
    protected void showError(int resId, int duration) {
        // Built on the application context rather than this activity, which may already be
        // finishing, as after a failed detail request.
        Toast toast = Toast.makeText(getApplicationContext(), resId, duration);
        toast.show();
    }

}
