/*
 * Shows a book one page at a time in a visible WebView, while a second, hidden WebView is handed
 * to the book context for page counting. Taps, swipes and hardware keys become page requests sent
 * to the shared Controller. Each request stamps ResultHandler with an owner and a time-based id,
 * and the controller's progress and result callbacks are matched on that id and replayed on the UI
 * thread through mHandler. There they open or remove progress dialogs, refresh the navigation
 * stubs, open the table of contents or step into search results. A screen-bright wake lock is
 * renewed for ten minutes on each page request, and mLastPage remembers where Back should return
 * after a jump.
 */
package br.com.draroren.oibookstore.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.interfaces.ContextChangeListener;
import br.com.draroren.oibookstore.interfaces.EpubPresenterCallback;
import br.com.draroren.oibookstore.interfaces.ExecutionController;
import br.com.draroren.oibookstore.interfaces.OnMesureDoneListener;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;
import br.com.draroren.oibookstore.models.UsbManager;
import br.com.draroren.oibookstore.models.book.BookConfigContext;
import br.com.draroren.oibookstore.models.book.BookContext;
import br.com.draroren.oibookstore.socialmedia.facebook.FacebookActivity;
import br.com.draroren.oibookstore.socialmedia.twitter.TwitterActivity;
import br.com.draroren.oibookstore.util.FlurryUtils;
import br.com.draroren.oibookstore.util.Utils;
import br.com.draroren.oibookstore.views.MesuredWebView;

import com.flurry.android.FlurryAgent;
import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.DeviceUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observable;

/**
 * Besides the three listener interfaces, the class receives UsbManager and NetworkManager
 * notifications through update, and it registers with UsbManager only between onResume and
 * onPause.
 */
public final class ReaderBookPageActivity extends BaseSherlockActivity implements OnMesureDoneListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	// Debug
	private static final String TAG = "ReaderBookPageActivity";

	// Constants associated to the activity
	private static final int RESULT_BOOKMARK_SELECTION = 1;
	/**
	 * These request codes tag startActivityForResult calls so that onActivityResult can tell the
	 * bookmark list, table of contents and share screens apart.
	 */
	private static final int RESULT_TOC_SELECTION = 2;
	private static final int RESULT_SHARE = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
	 * recreated, for example after a rotation.
	 */
	private static final String CURRENT_LAST_PAGE = "lastPage";
	private static final String CURRENT_SEARCHED_TEXT = "searchedText";
	private static final String CURRENT_PAGING_LOAD_TYPE = "pageLoadingType";
	private static final String CURRENT_CALLBACK_OWNER = "callbackOwner";
	private static final String CURRENT_CALLBACK_ID = "callbackId";

	// Handler supported messages
	private static final int MSG_TYPE_BACKLIGHT_TIMEOUT = 0;
	private static final int MSG_TYPE_BLOCK_LAYOUT_CHANGE = 1;
	/**
	 * A MSG_TYPE_TOUCH_VERIFIER message is handed to WebView.requestFocusNodeHref, which fills its
	 * data bundle with the link under the focus and sends it to mHandler; arg1 and arg2 carry the
	 * tap position.
	 */
	private static final int MSG_TYPE_TOUCH_VERIFIER = 2;

	// Loading types
	private static final int LOADING_PAGE_FIRST = 0;
	/**
	 * Set before a page request and read by ResultHandler to choose which progress dialog to show
	 * and later remove. After every finished page it becomes LOADING_PAGE_SEQUENTIAL, which
	 * matches no dialog, so ordinary page turns run silently.
	 */
	private static final int LOADING_PAGE_SEQUENTIAL = 1;
	private static final int LOADING_PAGE_NAVIGATION = 2;
	private static final int LOADING_PAGE_HISTORY = 3;
	private static final int LOADING_PAGE_LINK = 4;

	// Dialogs
	private static final int DIALOG_ID_LOADING_PAGES = 0;
	/**
	 * Ids passed to showDialog and removeDialog and resolved in onCreateDialog. Only
	 * DIALOG_ID_NO_TOC and DIALOG_ID_NO_SEARCHING_MATCH become alert dialogs; every other id
	 * becomes a progress dialog.
	 */
	private static final int DIALOG_ID_NAVIGATING_TO_PAGE = 1;
	private static final int DIALOG_ID_CONFIG = 2;
	private static final int DIALOG_ID_SEARCH = 3;
	private static final int DIALOG_ID_SHARE = 4;
	private static final int DIALOG_ID_NO_TOC = 5;
	private static final int DIALOG_ID_RETURNING_TO_PAGE = 6;
	private static final int DIALOG_ID_LOADING_TOC = 7;
	private static final int DIALOG_ID_LOADING_LINK = 8;
	private static final int DIALOG_ID_LOADING_BOOKMARK = 9;
	private static final int DIALOG_ID_SEARCHING = 10;
	private static final int DIALOG_ID_NO_SEARCHING_MATCH = 11;

	/* Backlight block time (10 minutes) */
	private static final long BACKLIGHT_DELAY_TIME = 600000;

	// Define the minimal amount of pixels between a down motion event and a up
	// motion event, if less we handle the event as a touch.
	private static final int MINIMUN_DELTA = 10;

	// Reading status
	// Current page, Total of pages, Progress
	private static final int READING_STATUS_CURRENT_PAGE = 0;
	/**
	 * Indexes into mReadingStatus, the array filled by getReadingProgress.
	 */
	private static final int READING_STATUS_TOTAL_OF_PAGES = 1;
	private static final int READING_STATUS_PROGRESS = 2;

	// Main layout
	private View mLayout;

	// Book information
	BookContext mBookContext;
	/**
	 * -1.0 means there is no place to go back to, so Back closes the book. Any other value is the
	 * chapter-and-page position saved before a jump, which Back reloads once and then clears.
	 */
	private double mLastPage;
	private BookConfigContext mBookConfigContext;

	// Controller single instance
	Controller mBookController;

	// Footer view
	private View mControls;
	/**
	 * One overlay shared by the search, share and configuration menus. Each toggle sets it to the
	 * same visibility as its menu, so opening one menu means hiding the others first, as onClick
	 * does.
	 */
	private View mControlBackground;

	// Footer buttons
	private ImageButton mBtnTOC;
	private ImageButton mBtnSearch;
	private ImageButton mBtnBookmark;
	private ImageButton mBtnShare;
	private ImageButton mBtnConfig;

	// Search menu controls
	private View mViewSearch;
	private EditText mEtxtSearchText;
	private ImageButton mBtnRunSearch;
	/**
	 * Kept so it survives recreation and fills the searching and no-match dialog messages.
	 * onSaveInstanceState clears it when a search was still running.
	 */
	private CharSequence mSearchedText;

	// Config menu controls
	private ViewGroup mViewConfig;
	private SeekBar mBrightness;
	private Button mBtnFontSizeIncrease;
	private Button mBtnFontSizeDecrease;
	private RadioGroup mTheme;

	// Share menu controls
	private View mViewShare;
	private ImageButton mBtnFacebookShare;
	private ImageButton mBtnTwitterShare;

	// Reading status controls
	TextView mTxtvPageStatus;
	private View mReadingProgressBar;
	ProgressBar mPbReadingStatus;

	// Page navigation controls
	private View mNavigationControl;
	private View mNavigateSeek;
	private View mNavigateSearchButtons;
	TextView mTxtvReadingStatus;
	SeekBar mSbProgress;
	private ImageButton mBtnPreviousResult;
	private ImageButton mBtnSearchExit;
	private ImageButton mBtnNextResult;
	/**
	 * The page picked on the seek bar. setNavigationStub resets it to the current page each time,
	 * so a seek that ends without moving causes no navigation.
	 */
	private int mSelectedPage;

	// Definition for the control area of the page
	Rect mControlArea = new Rect(0, 0, 0, 0);

	// Reading status values: current page, total of pages and progress
	private final int[] mReadingStatus = new int[3];

	// Current result position
	private int mCurrentResultIndex = 0;
	/**
	 * The number of search matches, taken from the search Result's content. The result buttons
	 * compare mCurrentResultIndex against it.
	 */
	private double mSearchResultListSize;

	// Touch handler coordinates
	float mInitialX = 0;
	/**
	 * Position of the last ACTION_DOWN. handleTouch reads mInitialX again for the left or right
	 * decision, which is the same value that the touch message carried.
	 */
	float mInitialY = 0;
	float mDeltaX = 0;
	float mDeltaY = 0;

	// Dimensions of the screen
	int mActivityWidth, mActivityHeight;

	// Handlers
	Handler mHandler;
	/**
	 * The single ResultHandler for this activity. Every request overwrites its owner and id, so at
	 * most one request's callbacks are acted on at a time.
	 */
	ResultHandler mResultHandler;
	/**
	 * A process-wide singleton, so its callback outlives this activity instance. That is why
	 * onCreate clears it on a fresh start and onResume and onPause attach and detach this
	 * activity's handler.
	 */
	private static ResultHandlerQueue mResultHandlerQueue =
	        ResultHandlerQueue.getInstance();

	// Layout for the book
	MesuredWebView mPage;
	/**
	 * Never shown; it is passed to the book context through mPc as the view for page calculation,
	 * and its font size is kept equal to mPage's.
	 */
	WebView mPageHidden;

	// Wake lock
	PowerManager.WakeLock mWakeLock;

	// Reader page controller
	private EpubPresenterCallback mPc;

	// Long touch blockage for the control menus
	static final View.OnTouchListener touchBlocker = new View.OnTouchListener() {
		// Consuming every touch keeps taps on the menu panels from falling through to the page
		// underneath, where they would turn pages or toggle the controls.
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	// Results
	private Result mResponse;

	// Page loading type being done
	private int mLoadingPageType;

	// Time stored when a touch verification is requested
	long mTouchTimer;

	/** Called when the activity is first created. */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ViewStubs in this layout must be inflated before their child views can be found, so
		// every lookup below depends on this order.
		setContentView(R.layout.book_page);

		// Get the instance handler
		mBookConfigContext = BookConfigContext.getInstance();

		// Getting the elements of the application.
		mLayout = findViewById(R.id.content_layout); // The main layout

		// Inflate the controls stub to control navigation inside the book
		((ViewStub) findViewById(R.id.stub_controls)).inflate();

		// The controls are linked to the scope
		mControls = findViewById(R.id.controls_bar);
		// The footer starts hidden; a tap in the control area or the Menu key shows it.
		mControls.setVisibility(View.INVISIBLE);
		mBtnBookmark = (ImageButton) findViewById(R.id.btn_bookmark);
		mBtnBookmark.setOnClickListener(this);
		mBtnShare = (ImageButton) findViewById(R.id.btn_share_status);
		mBtnShare.setOnClickListener(this);
		mBtnSearch = (ImageButton) findViewById(R.id.btn_search_text);
		mBtnSearch.setOnClickListener(this);
		// Search stays disabled until contextListener.onPageCountFinished reports that the page
		// count is known; setTheme and changeFont disable it again while the pages are
		// recalculated.
		mBtnSearch.setEnabled(false);
		mBtnConfig = (ImageButton) findViewById(R.id.btn_config_style);
		mBtnConfig.setOnClickListener(this);
		mBtnTOC = (ImageButton) findViewById(R.id.btn_toc);
		mBtnTOC.setOnClickListener(this);
		mControlBackground = findViewById(R.id.book_page_controls_background);

		// Search controls
		mEtxtSearchText = (EditText) findViewById(R.id.search_text_field);
		mBtnRunSearch = (ImageButton) findViewById(R.id.btn_search_book);
		mBtnRunSearch.setOnClickListener(this);

		// Config controls menu
		mViewConfig = (ViewGroup) findViewById(R.id.list_of_controls);
		// The config panel starts hidden, and all three menus swallow touches through
		// touchBlocker.
		mViewConfig.setOnTouchListener(touchBlocker);
		mViewConfig.setVisibility(View.INVISIBLE);
		mViewSearch = findViewById(R.id.sub_menu_search);
		mViewSearch.setOnTouchListener(touchBlocker);
		mViewShare = findViewById(R.id.sub_menu_share);
		mViewShare.setOnTouchListener(touchBlocker);
		mBtnFontSizeIncrease = (Button) mViewConfig.findViewById(R.id.btn_increase_font_size);
		mBtnFontSizeIncrease.setOnClickListener(this);
		mBtnFontSizeDecrease = (Button) mViewConfig.findViewById(R.id.btn_decrease_font_size);
		mBtnFontSizeDecrease.setOnClickListener(this);
		mTheme = (RadioGroup) mViewConfig.findViewById(R.id.radio_theme);
		mTheme.setOnCheckedChangeListener(this);
		mBrightness = (SeekBar) mViewConfig.findViewById(R.id.seekbar_brightness);
		mBrightness.setOnSeekBarChangeListener(mSeekbarListener);
		mBrightness.setProgress(mBookConfigContext.getBrightness());

		// Share controls menu
		mBtnFacebookShare = (ImageButton) findViewById(R.id.btn_facebook_share);
		mBtnFacebookShare.setOnClickListener(this);
		mBtnTwitterShare = (ImageButton) findViewById(R.id.btn_twitter_share);
		mBtnTwitterShare.setOnClickListener(this);

		// Set the navigation controls of the page
		((ViewStub) findViewById(R.id.stub_navigation_control)).inflate();
		mNavigationControl = findViewById(R.id.navigation_control);
		mNavigationControl.setVisibility(View.INVISIBLE);
		mBtnPreviousResult = (ImageButton) findViewById(R.id.btn_previous_result);
		mBtnPreviousResult.setOnClickListener(this);
		// The result arrows stay disabled until a search finds matches and goToResultFirstElement
		// enables the next arrow.
		mBtnPreviousResult.setEnabled(false);
		mBtnSearchExit = (ImageButton) findViewById(R.id.btn_exit_result);
		mBtnSearchExit.setOnClickListener(this);
		mBtnNextResult = (ImageButton) findViewById(R.id.btn_next_result);
		mBtnNextResult.setOnClickListener(this);
		mBtnNextResult.setEnabled(false);
		findViewById(R.id.navigation_control).setOnTouchListener(touchBlocker);

		// Configuration of the navigation stub
		mNavigateSeek = findViewById(R.id.seek_navigation_control);
		mNavigateSearchButtons = findViewById(R.id.search_navigation_buttons);

		mPbReadingStatus = (ProgressBar) findViewById(R.id.reading_progress_bar);
		mTxtvReadingStatus = (TextView) findViewById(R.id.reading_status);
		mSbProgress = (SeekBar) findViewById(R.id.seek_page_number);
		mReadingProgressBar = findViewById(R.id.reading_progress_panel);
		mTxtvPageStatus = (TextView) findViewById(R.id.txtv_current_total);

		// Initialize configuration interface according to the book context
		initConfigs();

		// Set up the visible page
		mPage = (MesuredWebView) findViewById(R.id.book_page_layout);
		mPage.setOnTouchListener(touchHandler);
		// Measurement drives loading: onMesureDone hands the viewport to the book context and
		// requests a page, so no page is fetched before the view has a size.
		mPage.setOnMesureDoneListener(this);
		mPage.setWebChromeClient(new WebChromeClient());
		mPage.setVerticalScrollBarEnabled(false);
		mPage.setHorizontalScrollBarEnabled(false);
		mPage.setBackgroundColor(mBookConfigContext.getTheme().getBackgroundColor(
		        getApplicationContext()));
		// Returning true marks every long press as handled, so the WebView's own long-press
		// behaviour never runs.
		mPage.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});

		WebSettings wvSettings = mPage.getSettings();
		// The two WebViews get matching settings, because the hidden one lays out content for page
		// counting and must render it the way the visible one does.
		wvSettings.setJavaScriptEnabled(true);
		wvSettings.setLoadsImagesAutomatically(true);
		wvSettings.setAllowFileAccess(true);
		wvSettings.setSupportZoom(false);
		wvSettings.setBuiltInZoomControls(false);
		wvSettings.setSaveFormData(false);
		wvSettings.setDefaultFontSize(mBookConfigContext.getFontSize());
		wvSettings.setNeedInitialFocus(false);
		// LOAD_NO_CACHE makes the visible page reload its content instead of reusing a cached
		// copy.
		wvSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// Lets avoid this cache issue

		// Set up the hidden page to calculate the total of pages.
		mPageHidden = (WebView) findViewById(R.id.webv_hided_book_page);
		mPageHidden.setWebChromeClient(new WebChromeClient());
		mPageHidden.setVerticalScrollBarEnabled(false);
		mPageHidden.setHorizontalScrollBarEnabled(false);
		mPageHidden.setBackgroundColor(mBookConfigContext.getTheme().getBackgroundColor(
		        getApplicationContext()));

		wvSettings = mPageHidden.getSettings();
		wvSettings.setJavaScriptEnabled(true);
		wvSettings.setLoadsImagesAutomatically(true);
		wvSettings.setAllowFileAccess(true);
		wvSettings.setSupportZoom(false);
		wvSettings.setBuiltInZoomControls(false);
		wvSettings.setSaveFormData(false);
		// Both font sizes come from the same config value; changeFont updates them together so the
		// count and the display stay in step.
		wvSettings.setDefaultFontSize(mBookConfigContext.getFontSize());

		// Configure the backlight lock
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
		        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
		        "ReaderBookPageActivity");

		// Handler to control navigation through the book
		mBookController = Controller.getInstance();

		// Handler for the backlight timeout and the touch verification
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_TYPE_BACKLIGHT_TIMEOUT:

						// The timeout only releases a lock that is still held, because onPause or
						// getPage may already have released it.
						if (mWakeLock.isHeld()) {
							VLog.d(TAG, "DBG - <BacklightLock> Timeout.");
							mWakeLock.release();
						}

						break;

					case MSG_TYPE_TOUCH_VERIFIER:

						VLog.d(TAG,
						        "DBG - Time: "
						                + (System.currentTimeMillis() - mTouchTimer));

						// The bundle filled by requestFocusNodeHref. An empty "url" means the tap
						// was not on a link, so it is handled as a page tap.
						Bundle bd = msg.getData();

						if (bd != null) {
							String url = bd.getString("url");

							if (TextUtils.isEmpty(url)) {
								VLog.d(TAG, "DBG - handling touch at x: " + msg.arg1
								        + ", y: " + msg.arg2);
								handleTouch(msg.arg1, msg.arg2);
							} else {
								VLog.d(TAG, "DBG - URL: " + url);

								// Any link whose text contains "http", in any case, is opened by
								// an ACTION_VIEW intent. Other links only record the current
								// chapter and page in mLastPage, so Back can return to it.
								if (url.toLowerCase().contains("http")) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri
									        .parse(url)));
								} else {
									mLastPage = mBookContext.getChapterAndPage();
									VLog.d(
									        TAG,
									        "DBG - Saving page before link follow up. Current Page: "
									                + mLastPage);
								}
							}

							// Clearing the bundle drops the href data once it has been used.
							bd.clear();
						}

						break;
				}
			}
		};

		// Set context handler
		mBookContext = BookContext.getInstance();
		// The book context is a singleton, so this replaces any listener set by an earlier
		// instance of the activity.
		mBookContext.setContextChangeListener(contextListener);

		// Make sure the activity is with the correct theme
		mLayout.setBackgroundColor(mBookConfigContext.getTheme().getBackgroundColor(
		        getApplicationContext()));
		mTxtvPageStatus.setTextColor(mBookConfigContext.getTheme().getTextColor(
		        getApplicationContext()));

		// Preparing the handler of the result
		mResultHandler = new ResultHandler(-1);

		// A fresh start clears the WebView cache and detaches any handler left on the shared
		// queue. A restore brings back the pending owner and id, so results of a request begun
		// before recreation still match.
		if (savedInstanceState == null) {
			// A new Book instance is being created.
			mLoadingPageType = LOADING_PAGE_FIRST;
			mLastPage = -1.0;
			mPage.clearCache(true);
			mResultHandlerQueue.setCallback(null);
		} else {
			mLoadingPageType =
			        savedInstanceState.getInt(CURRENT_PAGING_LOAD_TYPE);
			mLastPage = savedInstanceState.getDouble(CURRENT_LAST_PAGE);
			mResultHandler.setOwner(savedInstanceState.getInt(CURRENT_CALLBACK_OWNER));
			mResultHandler.setId(savedInstanceState.getLong(CURRENT_CALLBACK_ID));
			mSearchedText = savedInstanceState.getCharSequence(CURRENT_SEARCHED_TEXT);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Sends two analytics events through FlurryUtils; the second is started as timed (true)
		// and is closed by FlurryAgent.endTimedEvent in onStop.
		FlurryUtils.sendInfo("book_open", new String[] { "book_id",
		        String.valueOf(mBookContext.getBook().getId()), "book_name",
		        mBookContext.getBook().getTitle() });
		FlurryUtils.sendInfo("book_read_time", new String[] { "book_id",
		        String.valueOf(mBookContext.getBook().getId()), "book_name",
		        mBookContext.getBook().getTitle() }, true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Assign the callback to the handler
		mResultHandlerQueue.setCallback(mResultHandler);

		// Add the listener to the USB Manager
		UsbManager.getInstance().addObserver(this);

		if (!mWakeLock.isHeld()) {
			VLog.d(TAG, "DBG - <BacklightLock> Acquiring");
			mWakeLock.acquire();
			// Acquiring also schedules the ten-minute timeout that releases the lock if no page
			// request renews it.
			mHandler.sendEmptyMessageDelayed(MSG_TYPE_BACKLIGHT_TIMEOUT, BACKLIGHT_DELAY_TIME);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Remove the callback from the handler
		mResultHandlerQueue.setCallback(null);

		// Remove the USB listener
		UsbManager.getInstance().deleteObserver(this);

		if (mWakeLock.isHeld()) {
			VLog.d(TAG, "<BacklightLock> Releasing");
			// The pending timeout is removed before release, so a stale message cannot later
			// release a lock acquired after the activity resumes.
			mHandler.removeMessages(MSG_TYPE_BACKLIGHT_TIMEOUT);
			mWakeLock.release();
		}
	}

	@Override
	protected void onStop() {
		FlurryAgent.endTimedEvent("book_read_time");
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		VLog.d(TAG, "Calling < onSaveInstanceState > from ReaderBookPageActivity");

		// Moving focus to the search panel before hiding the keypad keeps the keyboard from
		// reopening on the text field after recreation.
		if (mEtxtSearchText.hasFocus()) {
			VLog.d(TAG, "Removing Focus and dismissing keyboard.");
			mViewSearch.requestFocus();
			DeviceUtil.hideKeypad(getApplicationContext(),
			        mEtxtSearchText.getWindowToken());
		}

		// A running search is not carried across recreation. Its flag is cleared to stop it, the
		// hidden page is shown again, the dialog is removed, and the owner is reset, so -1 is what
		// gets saved.
		if (mResultHandler.getOwner() == ResultHandler.SEARCH_BOOK) {
			// Cancel the search if needed
			mSearchExecController.setExecutionFlag(false);

			// Show the page again
			mPage.setVisibility(View.VISIBLE);

			// We need to remove the dialog
			removeDialog(DIALOG_ID_SEARCHING);

			mSearchedText = null;
			mSearchResultListSize = 0;
			mResultHandler.setOwner(-1);
		}

		// Save the callback properties
		outState.putInt(CURRENT_CALLBACK_OWNER, mResultHandler.getOwner());
		outState.putLong(CURRENT_CALLBACK_ID, mResultHandler.getId());

		// Save the instance state
		outState.putInt(CURRENT_PAGING_LOAD_TYPE, mLoadingPageType);
		outState.putDouble(CURRENT_LAST_PAGE, mLastPage);
		outState.putCharSequence(CURRENT_SEARCHED_TEXT, mSearchedText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Resources res = getResources();

		// Setting the message to the progress dialog
		String message = null;
		String title = null;
		String positiveBtnStr = null;
		String negativeBtnStr = null;
		DialogInterface.OnClickListener positive = null;
		DialogInterface.OnClickListener negative = null;

		// DIALOG_ID_CONFIG and DIALOG_ID_SEARCH leave the message null and still fall through to a
		// progress dialog; unknown ids go to the base class.
		switch (id) {
			case DIALOG_ID_LOADING_PAGES:
				message = res.getString(R.string.loading_pages);
				break;

			case DIALOG_ID_NAVIGATING_TO_PAGE:
				message = res.getString(R.string.navigating_to_page);
				break;

			case DIALOG_ID_CONFIG:

				break;

			case DIALOG_ID_SEARCH:

				break;

			case DIALOG_ID_SHARE:
				message = res.getString(R.string.sharing_book);
				break;

			case DIALOG_ID_NO_TOC:
				message = res.getString(R.string.no_table_of_contents);
				positiveBtnStr = res.getString(R.string.btn_str_ok);
				positive = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				};
				break;

			case DIALOG_ID_RETURNING_TO_PAGE:
				message = res.getString(R.string.return_to_page);
				break;

			case DIALOG_ID_LOADING_TOC:
				message = res.getString(R.string.loading_table_of_contents);
				break;

			case DIALOG_ID_LOADING_LINK:
				message = res.getString(R.string.loading_link);
				break;

			case DIALOG_ID_LOADING_BOOKMARK:
				message = res.getString(R.string.loading_bookmark);
				break;

			case DIALOG_ID_SEARCHING:
				// The progress text embeds the searched text, which is why mSearchedText is kept
				// in the saved state.
				message = String.format(res.getString(R.string.book_searching),
				        mSearchedText);
				break;

			case DIALOG_ID_NO_SEARCHING_MATCH:
				message = String.format(res.getString(R.string.no_match_book_searching),
				        mSearchedText);
				positiveBtnStr = res.getString(R.string.btn_str_ok);
				positive = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						removeDialog(DIALOG_ID_NO_SEARCHING_MATCH);
					}
				};
				break;

			default:
				return super.onCreateDialog(id);
		}

		// Only the two informational ids need an OK button; everything else is an indeterminate
		// wait shown with showProgressDialog.
		if (id == DIALOG_ID_NO_TOC || id == DIALOG_ID_NO_SEARCHING_MATCH) {
			return showAlertDialog(title, message, positiveBtnStr, negativeBtnStr, positive,
			        negative);
		} else {
			return showProgressDialog(this, title, message);
		}
	}

	/**
	 * Dragging applies each progress value to the window at once through getBrightnessProgress,
	 * while the value is stored in the config context only when the drag ends.
	 */
	private final SeekBar.OnSeekBarChangeListener mSeekbarListener =
	        new SeekBar.OnSeekBarChangeListener() {

		        @Override
		        public void onStopTrackingTouch(SeekBar seekBar) {

			        if (mBookConfigContext.setBrightness(seekBar.getProgress())) {
				        VLog.d(TAG, "Actual brightness: "
				                + mBookConfigContext.getBrightness());
			        }
		        }

		        @Override
		        public void onStartTrackingTouch(SeekBar seekBar) {
		        }

		        @Override
		        public void onProgressChanged(SeekBar seekBar, int progress,
		                boolean fromUser) {
			        Utils.defineScreenBrigthness(ReaderBookPageActivity.this.getWindow(),
			                mBookConfigContext.getBrightnessProgress(progress));
		        }
	        };

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids not listed here are ignored, so no theme change happens for them.
		switch (checkedId) {
			case R.id.rbtn_theme_white:
				VLog.d(TAG, "Theme White.");
				setTheme(BookConfigContext.Theme.FONT_BLACK_BKG_WHITE);
				break;
			case R.id.rbtn_theme_black:
				VLog.d(TAG, "Theme Black.");
				setTheme(BookConfigContext.Theme.FONT_WHITE_BKG_BLACK);
				break;
			case R.id.rbtn_theme_sepia:
				VLog.d(TAG, "Theme Sepia.");
				setTheme(BookConfigContext.Theme.FONT_BLACK_BKG_SEPIA);
				break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// An ArrayIndexOutOfBoundsException thrown while dispatching is swallowed and the event is
		// reported as not handled, so the activity keeps running.
		boolean result = false;

		try {
			result = super.dispatchTouchEvent(ev);
		} catch (ArrayIndexOutOfBoundsException e) {

		}

		return result;
	}

	/**
	 * Touch handler
	 */
	private final View.OnTouchListener touchHandler = new View.OnTouchListener() {

		// Decides on ACTION_UP. If the horizontal move is at least the vertical one and over
		// MINIMUN_DELTA pixels, it is a swipe. For example, down at (100,200) and up at (40,205)
		// give deltaX -60, so it is a swipe toward the next page. Moves of at most 10 pixels
		// become taps checked for links.
		public boolean onTouch(View v, MotionEvent event) {

			boolean result = false;

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mInitialX = event.getX();
					mInitialY = event.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					// Consuming moves keeps the WebView from scrolling; ACTION_DOWN returns false
					// so the WebView still sees the start of the gesture.
					result = true;
					break;
				case MotionEvent.ACTION_UP:
					mDeltaX = event.getX() - mInitialX;
					mDeltaY = event.getY() - mInitialY;

					if (Math.abs(mDeltaX) >= Math.abs(mDeltaY)) {
						// Treat as a touch event
						if (Math.abs(mDeltaX) <= MINIMUN_DELTA) {
							Message msg =
							        Message.obtain(mHandler, MSG_TYPE_TOUCH_VERIFIER,
							                (int) mInitialX, (int) mInitialY, null);
							VLog.d(TAG, "Adding message to the queue.");
							((WebView) v).requestFocusNodeHref(msg);
							mTouchTimer = System.currentTimeMillis();

							// Processing a swipe
						} else {
							// A swipe is ordinary reading, so the Back return point is dropped and
							// Back will close the book instead.
							mLastPage = -1.0;

							if (mDeltaX > 0) {
								VLog.d(TAG, "Going to the previous page.");
								getContent(-1);
							} else {
								VLog.d(TAG, "Going to the next page.");
								getContent(1);
							}

							setControlsVisibility(false);
							result = true;
						}
					} else {

						// Treat as a vertical touch event
						if (Math.abs(mDeltaY) <= MINIMUN_DELTA) {
							Message msg =
							        Message.obtain(mHandler, MSG_TYPE_TOUCH_VERIFIER,
							                (int) mInitialX, (int) mInitialY, null);
							VLog.d(TAG, "Adding message to the queue.");
							((WebView) v).requestFocusNodeHref(msg);
							mTouchTimer = System.currentTimeMillis();
						} else {
							// A vertical drag longer than MINIMUN_DELTA is consumed without
							// turning the page.
							result = true;
						}
					}

					break;
			}

			return result;
		}
	};

	private final ContextChangeListener contextListener = new ContextChangeListener() {

		// The work is posted to mHandler, created on the UI thread, so the view changes run there.
		// The progress panel is refreshed only when no stub or the progress panel is showing, so
		// an open seek bar or search navigation is left alone.
		public void onPageCountFinished(int page, int totalOfPages) {
			final int visibleStub = getVisibleNavigationElement();

			if (visibleStub == 0 || visibleStub == R.id.reading_progress_panel) {
				VLog.d(TAG, "Changing reading progress bar status...");
				// We also should reset the progress bar here, in case we need
				// it.
				mHandler.post(new Runnable() {

					public void run() {
						mBtnSearch.setEnabled(true);
						setNavigationStub(R.id.reading_progress_panel);
					}
				});
			}
		}
	};

	/**
	 * Mechanism to stop the search execution
	 */
	private final ExecutionController mSearchExecController =
	        new ExecutionController() {

		        // volatile so that a value written by setExecutionFlag is seen by any thread that
		        // later reads it through getExecutionFlag.
		        private volatile boolean executionFlag = true;

		        @Override
		        public void setExecutionFlag(boolean flag) {
			        this.executionFlag = flag;
		        }

		        @Override
		        public boolean getExecutionFlag() {
			        return executionFlag;
		        }
	        };

	/**
	 * Handle the user touches according to which object it touched
	 *
	 * @param x
	 * @param y
	 */
	private void handleTouch(float x, float y) {

		// Lets discover if the user is tapping the Control area or not
		VLog.d(TAG, "Tap detected, lets decide previous page, next page or controls. Tap point:( "
		        + x + " , " + y + " )");

		// mControlArea is the middle band of the page, set in onMesureDone. For a width of 1000 it
		// spans x 350 to 650: a tap at 500 toggles the controls, 800 turns to the next page and
		// 100 to the previous one.
		if (mControlArea.contains((int) x, (int) y)) {
			VLog.d(TAG, "mControls has the visibility equal to: " + mControls.getVisibility());
			switchControls();
		} else {
			mLastPage = -1.0;

			if (mInitialX > mControlArea.right) {
				getContent(1);
			} else {
				getContent(-1);
			}

			setControlsVisibility(false);
		}
	}

	/**
	 * Go to the page chosen by the reader
	 *
	 * @param page
	 */
	private void goToPage(int page) {

		// Pages beyond getTotalOfPages are ignored; valid ones go out with request code 2 and the
		// page number.
		if (page <= mBookContext.getTotalOfPages()) {
			getPage(2, page);
		}
	}

	/**
	 * Retrieve the content to the main view according to the navigation type
	 *
	 * @param action
	 */
	private void getContent(int action) {
		// The action is passed as the request code with a page value of 0.0, so getContent(1) and
		// getContent(-1) differ only in that code.
		getPage(action, 0.0);
	}

	/**
	 * Call the book controller to get the page and others properties
	 *
	 * @param requestCode
	 * @param pageTest
	 */
	private void getPage(int requestCode, double pageTest) {

		// Releasing and re-acquiring restarts the ten-minute bright-screen window from this
		// request, and the old timeout is removed so it cannot cut the new window short.
		if (mWakeLock.isHeld()) {
			VLog.d(TAG, "<BacklightLock> Releasing.");
			mHandler.removeMessages(MSG_TYPE_BACKLIGHT_TIMEOUT);
			mWakeLock.release();
		}

		VLog.d(TAG, "<BacklightLock> Acquiring.");
		mWakeLock.acquire();
		mHandler.sendEmptyMessageDelayed(MSG_TYPE_BACKLIGHT_TIMEOUT, BACKLIGHT_DELAY_TIME);

		// Assign the owner to the handler
		mResultHandler.setOwner(ResultHandler.GET_BOOK_PAGE);
		// A new time-based id means callbacks for any earlier request no longer match in
		// ResultHandler and are dropped.
		mResultHandler.setId(System.currentTimeMillis());

		// Loading more pages
		mBookController.getPage(mResultHandler.getId(), requestCode, pageTest);
	}

	/**
	 * Return an array which represents reading status for the controls
	 * <b>mReading[0]</b> Current page<br>
	 * <b>mReading[1]</b> Total of pages<br>
	 * <b>mReading[2]</b> Progress<br>
	 *
	 * @param status
	 * @return
	 */
	private int[] getReadingProgress(StringBuilder status) {
		// The same mReadingStatus array is returned on every call, so a later call overwrites
		// values a caller still holds. Progress is current over total minus one: getCurrentPage 25
		// with getTotalOfPages 101 gives 25 of 100, that is 25 percent.
		mReadingStatus[READING_STATUS_CURRENT_PAGE] = mBookContext.getCurrentPage(); // Review
																						// this
																						// with
																						// new
																						// page
																						// count
																						// configuration
		mReadingStatus[READING_STATUS_TOTAL_OF_PAGES] =
		        mBookContext.getTotalOfPages() - 1;

		mReadingStatus[READING_STATUS_PROGRESS] =
		        (int) Math.round(((double) mReadingStatus[READING_STATUS_CURRENT_PAGE] / (double) mReadingStatus[READING_STATUS_TOTAL_OF_PAGES]) * 100);

		// The caller may pass null to get only the numbers without building the formatted status
		// text.
		if (status != null) {
			status.append(String.format(
			        getResources().getString(R.string.str_reading_status),
			        mReadingStatus[READING_STATUS_CURRENT_PAGE],
			        mReadingStatus[READING_STATUS_TOTAL_OF_PAGES]));

			VLog.d(TAG, "Reading status: " + status.toString());
		}

		return mReadingStatus;
	}

	/**
	 * Show / hide the navigation control
	 *
	 * @param visible
	 */
	private void setControlsVisibility(boolean visible) {

		if (visible) {
			VLog.d(TAG, "Lets show reading controls.");
			setNavigationStub(R.id.seek_navigation_control);

			mControls.setVisibility(View.VISIBLE);
		} else {
			VLog.d(TAG, "Lets hide reading controls.");
			// Hiding the footer also closes the config, search and share menus, and puts back the
			// reading progress panel.
			setConfigurationVisibility(View.GONE);
			mViewSearch.setVisibility(View.GONE);
			mViewShare.setVisibility(View.GONE);
			mControls.setVisibility(View.INVISIBLE);
			setNavigationStub(R.id.reading_progress_panel);
		}
	}

	/**
	 * Show chosen stub
	 */
	private void setNavigationStub(int view) {
		// Each call recomputes the reading status and resets mSelectedPage, so the listeners below
		// see fresh values from this moment.
		final StringBuilder str = new StringBuilder();
		final int[] currentStatus = getReadingProgress(str);
		final int currentPage = currentStatus[READING_STATUS_CURRENT_PAGE];
		mSelectedPage = currentPage;

		// Leaving the search result buttons for any other stub issues a page request with code 0.
		if (mNavigateSearchButtons.getVisibility() == View.VISIBLE
		        && view != R.id.search_navigation_buttons) {
			// Going back to the initial page when search is going out
			getContent(0);
		}

		switch (view) {
			case R.id.seek_navigation_control:

				// Without page info the method returns here, before the navigation container is
				// made visible, so the seek bar never shows unknown numbers.
				if (mBookContext.isPageInfoAvailable()) {
					mTxtvReadingStatus.setText(str.toString());
					mSbProgress.setProgress(currentStatus[READING_STATUS_PROGRESS]);
					// A new listener is set on every call, capturing this call's currentPage and
					// status array.
					mSbProgress
					        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						        @Override
						        public void onStopTrackingTouch(SeekBar seekBar) {

							        // The jump happens only if the chosen page differs from the
							        // one shown when the seek bar opened; the current position is
							        // saved first, so Back can return to it.
							        if (currentPage != mSelectedPage) {
								        // Save the page from which the reader
										// is leaving
										mLastPage = mBookContext.getChapterAndPage();
										mLoadingPageType = LOADING_PAGE_NAVIGATION;
										goToPage(mSelectedPage);
									}

									setControlsVisibility(false);
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onProgressChanged(SeekBar seekBar,
								        int progress, boolean fromUser) {

									if (fromUser) {
										// Adjust the selected page according to
										// the information of the touch
										mSelectedPage =
										        (int) Math.round(((double) currentStatus[READING_STATUS_TOTAL_OF_PAGES] * progress) / 100);
										mTxtvReadingStatus.setText(String
										        .format(getResources()
										                .getString(
										                        R.string.str_reading_status),
										                mSelectedPage,
										                currentStatus[READING_STATUS_TOTAL_OF_PAGES]));
									}
								}
							});

					mNavigateSearchButtons.setVisibility(View.GONE);
					mReadingProgressBar.setVisibility(View.GONE);
					mNavigateSeek.setVisibility(View.VISIBLE);
				} else {
					return;
				}
				break;

			case R.id.search_navigation_buttons:
				mNavigateSeek.setVisibility(View.GONE);
				mReadingProgressBar.setVisibility(View.GONE);
				mNavigateSearchButtons.setVisibility(View.VISIBLE);
				break;

			case R.id.reading_progress_panel:
				mNavigateSeek.setVisibility(View.GONE);
				mNavigateSearchButtons.setVisibility(View.GONE);

				// A current page of 0 or missing page info hides the panel instead of showing a
				// zero status.
				if (currentStatus[READING_STATUS_CURRENT_PAGE] > 0
				        && mBookContext.isPageInfoAvailable()) {
					mTxtvPageStatus.setText(str.toString());
					mPbReadingStatus.setProgress(currentStatus[READING_STATUS_PROGRESS]);
					mReadingProgressBar.setVisibility(View.VISIBLE);
				} else {
					mReadingProgressBar.setVisibility(View.GONE);
				}

				break;
		}

		mNavigationControl.setVisibility(View.VISIBLE);
	}

	/**
	 * Check what stub is visible in the navigation controls
	 */
	private int getVisibleNavigationElement() {
		// The checks run in this order and the first visible element wins; 0 means none of the
		// three is visible.
		int result = 0;

		if (mReadingProgressBar.getVisibility() == View.VISIBLE) {
			result = R.id.reading_progress_panel;
		} else if (mNavigateSearchButtons.getVisibility() == View.VISIBLE) {
			result = R.id.search_navigation_buttons;
		} else if (mNavigateSeek.getVisibility() == View.VISIBLE) {
			result = R.id.seek_navigation_control;
		}

		return result;
	}

	/**
	 * Mark as visible or non visible the share menu and overlaying background
	 *
	 * @param visibility
	 */
	private void setShareVisibility(int visibility) {
		mControlBackground.setVisibility(visibility);
		mViewShare.setVisibility(visibility);
	}

	/**
	 * Show and hide the controls used in the reading process
	 */
	private void switchControls() {

		if (mControls.getVisibility() == View.VISIBLE) {
			setControlsVisibility(false);
		} else {
			setControlsVisibility(true);
		}
	}

	/**
	 * Show and hide the search menu and overlaying view
	 */
	private void toggleSearch() {
		// The overlay copies the search panel's new visibility, so it hides together with the
		// panel.
		mViewSearch.setVisibility(mViewSearch.getVisibility() == View.VISIBLE ? View.GONE
		        : View.VISIBLE);
		mControlBackground.setVisibility(mViewSearch.getVisibility());
	}

	/**
	 * Show and hide the share menu and overlaying background
	 */
	private void toggleShare() {
		setShareVisibility(mViewShare.getVisibility() == View.VISIBLE ? View.GONE
		        : View.VISIBLE);
	}

	/**
	 * Show and hide the configuration menu and overlaying background
	 */
	private void toggleConfigurations() {
		setConfigurationVisibility(mViewConfig.getVisibility() == View.VISIBLE ? View.GONE
		        : View.VISIBLE);
	}

	/**
	 * Display the configurations controls
	 *
	 * @param visibility
	 */
	private void setConfigurationVisibility(int visibility) {
		mViewConfig.setVisibility(visibility);
		mControlBackground.setVisibility(visibility);
	}

	/**
	 * Initialize the UI
	 */
	private void initConfigs() {
		mBtnFontSizeIncrease.setEnabled(mBookConfigContext.isMaxFontSize());
		mBtnFontSizeDecrease.setEnabled(mBookConfigContext.isMinFontSize());
		// Applies the stored brightness to this window through the config's progress mapping, so
		// the screen matches the seek bar from the start.
		mBrightness.setProgress(mBookConfigContext.getBrightness());
		Utils.defineScreenBrigthness(this.getWindow(),
		        mBookConfigContext.getBrightnessProgress(mBookConfigContext.getBrightness()));
	}

	/**
	 * Set the theme in the book reader
	 * @param theme
	 */
	private void setTheme(BookConfigContext.Theme theme) {

		// Nothing changes unless the config accepts the theme and a book context exists. The
		// radios are blocked until the next page finishes loading, when ResultHandler calls
		// blockTheme(false). The viewport is re-announced using the last measured size, and the
		// page is requested again with code 0.
		if (mBookConfigContext.setTheme(theme) && mBookContext != null) {
			blockTheme(true);
			mBookContext.setTheme();
			mBookContext.notifyViewportChange(mPc, new Handler(), new Point(mActivityWidth, mActivityHeight));
			getContent(0);

			if (mPage != null) {
				mPage.setBackgroundColor(mBookConfigContext.getTheme().getBackgroundColor(
				        getApplicationContext()));
			}

			if (mPageHidden != null) {
				mPageHidden.setBackgroundColor(mBookConfigContext.getTheme()
				        .getBackgroundColor(getApplicationContext()));
			}

			// Apply the theme to the layout and the page status
			mLayout.setBackgroundColor(mBookConfigContext.getTheme().getBackgroundColor(
			        getApplicationContext()));
			mTxtvPageStatus.setTextColor(mBookConfigContext.getTheme().getTextColor(
			        getApplicationContext()));

			// The restyled book is recounted, so search and the progress widgets stay off until
			// contextListener reports the count again.
			mBtnSearch.setEnabled(false);

			// Hide the navigation progress bar
			mNavigateSeek.setVisibility(View.GONE);
			mReadingProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Block / enable the themes in the reader
	 * @param isBlock
	 */
	private void blockTheme(boolean isBlock) {
		VLog.d(TAG, "Block theme? " + isBlock);
		// Disabling a RadioGroup does not disable its buttons, so each child is disabled as well.
		mTheme.setEnabled(!isBlock);
		mTheme.setClickable(!isBlock);

		for (int i = 0; i < mTheme.getChildCount(); i++) {
			final View view = mTheme.getChildAt(i);
			view.setEnabled(!isBlock);
		}
	}

	/**
	 * Get the TOC object inside the book to show in the TOC activity
	 */
	private void getTableOfContent() {
		// The result arrives in ResultHandler, which opens TableOfContentsActivity on success or
		// the no-TOC alert on failure.
		mResultHandler.setOwner(ResultHandler.GET_TABLE_OF_CONTENT);
		mResultHandler.setId(System.currentTimeMillis());
		mBookController.getTableOfContentsAsync(mResultHandler.getId());
	}

	/**
	 * Run the search
	 */
	private void runBookSearch() {
		// Save the information about the searching string. In case of device
		// rotation the pages are going to be extracted again.
		mSearchedText = mEtxtSearchText.getText();

		// At least three characters are needed once surrounding spaces are trimmed: "  ab " trims
		// to "ab", length 2, and shows the criteria error.
		if ((mSearchedText != null) && (mSearchedText.toString().trim().length() >= 3)) {
			mEtxtSearchText.setText("");
			mViewSearch.requestFocus();
			DeviceUtil.hideKeypad(getApplicationContext(),
			        mEtxtSearchText.getWindowToken());
			setControlsVisibility(false);
			VLog.d(TAG, "DBG - Running search...");
			searchText(mSearchedText);
		} else {
			showError(R.string.book_search_criteria_error, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Handle the call for the book search
	 *
	 * @param criteria
	 */
	private void searchText(CharSequence criteria) {

		// Verify if we have no services running for this callback
		if (mResultHandler.isCallbackAvailable()) {
			// Assign the owner to the handler
			mResultHandler.setOwner(ResultHandler.SEARCH_BOOK);
			mResultHandler.setId(System.currentTimeMillis());

			// Search for the text
			mSearchExecController.setExecutionFlag(true);
			mBookController.runBookSearch(mResultHandler.getId(),
			        mSearchedText.toString(), 0,
			        mSearchExecController);
		} else {
			Log.e(TAG, "Not running the search because of callback is not available");
		}
	}

	/**
	 * Treat the view until the first result.
	 */
	private void goToResultFirstElement() {
		// Request code 7 carries the result index in place of a page. The previous arrow starts
		// disabled, since index 0 has nothing before it.
		setNavigationStub(R.id.search_navigation_buttons);
		mCurrentResultIndex = 0;
		getPage(7, 0);
		mBtnPreviousResult.setEnabled(false);
		mBtnNextResult.setEnabled(true);
	}

	/**
	 * Go to the next element in search result.
	 */
	private void goToNextResult() {
		// The index is raised before the request. With 3 matches, index 0 becomes 1 with both
		// arrows enabled, and 1 becomes 2 with the next arrow disabled, since 2 < 3 - 1 fails.
		if (mCurrentResultIndex < mSearchResultListSize) {
			getPage(7, ++mCurrentResultIndex);
			mBtnPreviousResult.setEnabled((mCurrentResultIndex > 0) ? true : false);
			mBtnNextResult.setEnabled((mCurrentResultIndex < mSearchResultListSize - 1) ? true
			        : false);
		}
	}

	/**
	 * Return to the previous element in search result.
	 */
	private void returnToPreviousResult() {
		// Same as goToNextResult in reverse: the index drops before the request, and the arrows
		// are recomputed from the new index.
		if (mCurrentResultIndex > 0) {
			getPage(7, --mCurrentResultIndex);
			mBtnPreviousResult.setEnabled((mCurrentResultIndex > 0) ? true : false);
			mBtnNextResult.setEnabled((mCurrentResultIndex < mSearchResultListSize - 1) ? true
			        : false);
		}
	}

	/**
	 * Reset the search controls.
	 */
	private void exitSearchControls() {
		mCurrentResultIndex = 0;
		mSearchResultListSize = 0;
		mBtnPreviousResult.setEnabled(false);
		mBtnNextResult.setEnabled(false);
		// Request code 7 with -1 follows the reset. setNavigationStub then finds the search
		// buttons still visible and issues its own request with code 0, whose new id replaces this
		// one's.
		getPage(7, -1);
		setNavigationStub(R.id.reading_progress_panel);
	}

	public void onClick(View v) {

		// The share, search and config buttons close the other two menus before toggling their
		// own, so at most one menu and the shared overlay are open at once.
		switch (v.getId()) {
			case R.id.btn_previous_result:
				returnToPreviousResult();
				break;
			case R.id.btn_exit_result:
				exitSearchControls();
				break;
			case R.id.btn_next_result:
				goToNextResult();
				break;
			case R.id.btn_toc:
				VLog.d(TAG, "DBG - Clicked [ TOC ]");
				getTableOfContent();
				setControlsVisibility(false);
				break;
			case R.id.btn_share_status:
				VLog.d(TAG, "DBG - Clicked [ share ]");
				mViewSearch.setVisibility(View.GONE);
				setConfigurationVisibility(View.GONE);
				toggleShare();
				break;
			case R.id.btn_bookmark: {
				VLog.d(TAG, "DBG - Clicked [ bookmark ]");
				Intent intent = new Intent(this, BookmarkListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, RESULT_BOOKMARK_SELECTION);
				overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
				setControlsVisibility(false);
				break;
			}
			case R.id.btn_search_text:
				VLog.d(TAG, "DBG - Clicked [ search ]");
				setShareVisibility(View.GONE);
				setConfigurationVisibility(View.GONE);
				toggleSearch();
				break;
			case R.id.btn_config_style:
				VLog.d(TAG, "DBG - Clicked [ config ]");
				mViewSearch.setVisibility(View.GONE);
				setShareVisibility(View.GONE);
				toggleConfigurations();
				break;
			case R.id.btn_search_book:
				runBookSearch();
				break;
			case R.id.btn_facebook_share:
				VLog.d(TAG, "DBG - Clicked [ Facebook ]");

				// mIsNetworkAvailable comes from the base class, which update refreshes on
				// NetworkManager events. The share dialog stays up until RESULT_SHARE comes back
				// in onActivityResult.
				if (mIsNetworkAvailable) {
					showDialog(DIALOG_ID_SHARE);
					final Intent intent =
					        new Intent(this, FacebookActivity.class);
					intent.putExtra("bookId", mBookContext.getBook().getId());
					startActivityForResult(intent, RESULT_SHARE);
					setControlsVisibility(false);
				} else {
					showError(R.string.network_disabled, Toast.LENGTH_LONG);
				}

				break;
			case R.id.btn_twitter_share:
				VLog.d(TAG, "DBG - Clicked [ Twitter ]");

				if (mIsNetworkAvailable) {
					showDialog(DIALOG_ID_SHARE);
					final Intent intent =
					        new Intent(this, TwitterActivity.class);
					intent.putExtra("title", mBookContext.getBook().getTitle());
					intent.putExtra("message", getSharingMessage());
					startActivityForResult(intent, RESULT_SHARE);
					setControlsVisibility(false);
				} else {
					showError(R.string.network_disabled, Toast.LENGTH_LONG);
				}

				break;
			case R.id.btn_increase_font_size:
				changeFont(true);
				break;
			case R.id.btn_decrease_font_size:
				changeFont(false);
				break;
			default:
				break;
		}
	}

	private String getSharingMessage() {
		return String.format(getResources().getString(R.string.tweet),
		        mBookContext.getBook().getTitle());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first hides open controls. With no saved position it closes the book and finishes;
		// otherwise it returns to mLastPage with request code 4 and clears it, so a second Back
		// closes the book.
		boolean handled = true;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				VLog.d(TAG, "DBG - Sending close book command.");

				// Hiding the controls
				if (mControls.getVisibility() == View.VISIBLE) {
					setControlsVisibility(false);
				} else if (mLastPage == -1.0) {
					mBookController.closeBook();
					finish();
				} else {
					// Going back to the previous page viewed
					mLoadingPageType = LOADING_PAGE_HISTORY;
					getPage(4, mLastPage);
					mLastPage = -1.0;
					setControlsVisibility(false);
				}

				break;

			// The volume keys turn pages instead of changing the volume.
			case KeyEvent.KEYCODE_VOLUME_UP:
				getContent(1);
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				getContent(-1);
				break;

			case KeyEvent.KEYCODE_MENU:
				switchControls();
				break;

			default:
				handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled;

		// The volume key releases are consumed too, so the system never gets the other half of the
		// press.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				handled = true;
				break;

			default:
				handled = super.onKeyUp(keyCode, event);
				break;
		}

		return handled;
	}

	private synchronized void changeFont(boolean increase) {

		// Nothing happens if the config refuses the change. Otherwise both WebViews get the new
		// size so the counting view still matches, search is blocked during the recount, and the
		// page is reloaded with request code 6.
		if (increase ? mBookConfigContext.increaseFontSize() : mBookConfigContext.decreaseFontSize()) {
			VLog.d(TAG, "Current text size: " + mBookConfigContext.getFontSize());
			// Change the current font
			mPage.getSettings().setDefaultFontSize(mBookConfigContext.getFontSize());
			mPageHidden.getSettings().setDefaultFontSize(
			        mBookConfigContext.getFontSize());

			// Set the view buttons
			mBtnFontSizeIncrease.setEnabled(mBookConfigContext.isMaxFontSize());
			mBtnFontSizeDecrease.setEnabled(mBookConfigContext.isMinFontSize());

			// Lets block the search to avoid any issue while recalculating
			mBtnSearch.setEnabled(false);
			setNavigationStub(R.id.reading_progress_panel);

			// Must reload the page into the buffer
			getContent(6);
		}
	}

	/**
	 * Return the result of any other activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		VLog.d(TAG, "Calling activity result.");

		switch (requestCode) {

			case RESULT_BOOKMARK_SELECTION:

				// Going to the selected page
				if (resultCode == RESULT_OK && data != null) {
					// A missing extra yields -1.0, which fails the check below, so the position
					// moves only for a real bookmark. The current position is saved first as the
					// Back target.
					final double bookmarkPage =
					        data.getDoubleExtra("goToPage", -1.0);

					if (bookmarkPage >= 0) {
						mLastPage = mBookContext.getChapterAndPage();
						mLoadingPageType = LOADING_PAGE_NAVIGATION;
						getPage(8, bookmarkPage);
						setNavigationStub(R.id.reading_progress_panel);
					}
				}

				break;

			case RESULT_TOC_SELECTION:

				// Going to the selected chapter
				if (resultCode == RESULT_OK && data != null) {
					final int selectedIndex =
					        data.getIntExtra("selectedIndex", -1);

					if (selectedIndex >= 0) {
						mLastPage = mBookContext.getChapterAndPage();
						mLoadingPageType = LOADING_PAGE_NAVIGATION;
						// The chosen TOC item is set on the book context before getContent(5)
						// loads it, so the request works from the new selection.
						mBookContext.selectTOCItem(selectedIndex);
						getContent(5);
						setNavigationStub(R.id.reading_progress_panel);
					}
				}

				break;

			case RESULT_SHARE:
				// The share progress dialog opened in onClick is removed whatever the result code.
				removeDialog(DIALOG_ID_SHARE);

				break;
		}
	}

	/**
	 * This is the result handler of the system. It identifies the <owner>
	 * properly and act upon it
	 */
	private final class ResultHandler implements br.com.draroren.oibookstore.activities.Callback {

		// Owner of the callback
		private int owner;
		private long id;

		static final int GET_BOOK_PAGE = 0;
		static final int GET_TABLE_OF_CONTENT = 1;
		static final int SEARCH_BOOK = 2;
		static final int CALCULATE_BOOK_PAGES = 3;

		/**
		 * @param callbackOwner
		 */
		public ResultHandler(int callbackOwner) {
			owner = callbackOwner;
			id = -1L;
		}

		public int getOwner() {
			return owner;
		}

		public void setOwner(int callbackOwner) {
			owner = callbackOwner;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		/**
		 * Free means owner -1, the value set by the constructor and after each finished execution.
		 */
		public boolean isCallbackAvailable() {
			return owner == -1;
		}

		/**
		 * Only status 0, started, and 2, finished, are acted on; any other status is ignored.
		 */
		public void executionProgress(long cmdId, final int progress, final int status) {

			if (id == cmdId) {
				mHandler.post(new Runnable() {

					public void run() {
						boolean gotToFirstSearchResult = false;
						boolean goToNavigationControls = false;
						VLog.d(TAG, "DBG - Owner: " + owner + " Progress: " + progress
						        + " Status: " + status);

						switch (status) {
							// Execution started
							case 0:

								switch (owner) {
									case GET_BOOK_PAGE:

										switch (mLoadingPageType) {
											case LOADING_PAGE_FIRST:
												showDialog(DIALOG_ID_LOADING_PAGES);
												break;

											case LOADING_PAGE_NAVIGATION:
												showDialog(DIALOG_ID_NAVIGATING_TO_PAGE);
												break;

											case LOADING_PAGE_HISTORY:
												showDialog(DIALOG_ID_RETURNING_TO_PAGE);
												break;

											case LOADING_PAGE_LINK:
												showDialog(DIALOG_ID_LOADING_LINK);
												break;
										}

										break;

									case GET_TABLE_OF_CONTENT:
										showDialog(DIALOG_ID_LOADING_TOC);
										break;

									case SEARCH_BOOK:
										// The page is hidden while searching and shown again when
										// the search finishes or onSaveInstanceState cancels it.
										mPage.setVisibility(View.INVISIBLE);
										showDialog(DIALOG_ID_SEARCHING);
										break;
								}

								break;

							// Execution finished
							case 2:

								switch (owner) {
									case GET_BOOK_PAGE:
										// Whenever a page is loaded into the
										// Web view we release all dialogs
										blockTheme(false);

										switch (mLoadingPageType) {
											case LOADING_PAGE_FIRST:
												removeDialog(DIALOG_ID_LOADING_PAGES);
												goToNavigationControls = true;
												break;

											case LOADING_PAGE_NAVIGATION:
												removeDialog(DIALOG_ID_NAVIGATING_TO_PAGE);
												break;

											case LOADING_PAGE_HISTORY:
												removeDialog(DIALOG_ID_RETURNING_TO_PAGE);
												break;

											case LOADING_PAGE_LINK:
												removeDialog(DIALOG_ID_LOADING_LINK);
												break;
										}

										VLog.d(TAG,
										        "Setting loading page to sequencial.");
										// From here on page loads show no dialog until a caller
										// sets another loading type.
										mLoadingPageType = LOADING_PAGE_SEQUENTIAL;
										final int currentNavigElem =
										        getVisibleNavigationElement();

										// The progress panel is refreshed with the new page, an
										// open seek bar is rebuilt with fresh numbers, and search
										// buttons are left as they are.
										if (currentNavigElem == 0
										        || currentNavigElem == R.id.reading_progress_panel) {
											// Setting the controls according to
											// information available
											setNavigationStub(R.id.reading_progress_panel);
										} else if (currentNavigElem == R.id.seek_navigation_control) {
											// Stay in this page yet, to allow
											// the user to go back to a previous
											// place
											setNavigationStub(R.id.seek_navigation_control);
										}

										break;

									case GET_TABLE_OF_CONTENT:
										removeDialog(DIALOG_ID_LOADING_TOC);

										// mResponse is stored by executionResult. This check
										// relies on the result's runnable being posted to mHandler
										// before this finished status, since the handler runs them
										// in posting order.
										if (mResponse.isSuccess()) {
											final Intent intent =
											        new Intent(
											                ReaderBookPageActivity.this,
											                TableOfContentsActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivityForResult(intent,
											        RESULT_TOC_SELECTION);
											overridePendingTransition(
											        R.anim.screen_fade_in,
											        R.anim.screen_fade_out);

										} else {
											showDialog(DIALOG_ID_NO_TOC);
										}

										break;

									case SEARCH_BOOK:
										removeDialog(DIALOG_ID_SEARCHING);

										// A successful search with zero matches still shows the
										// no-match alert.
										if (mResponse.isSuccess()
										        && mSearchResultListSize > 0) {
											gotToFirstSearchResult = true;
										} else {
											showDialog(DIALOG_ID_NO_SEARCHING_MATCH);
										}

										mPage.setVisibility(View.VISIBLE);

										break;
								}

								// Removing the callback
								owner = -1;
								id = -1L;

								// Show the result in the first page
								if (gotToFirstSearchResult) {
									goToResultFirstElement();
								}

								// The transparent navigation screen opens only after the first
								// page load.
								if (goToNavigationControls) {
									loadNavigationControls();
								}

								break;
						}
					}
				});
			}
		}

		/**
		 * Any Result object is stored, even a failed one, so the finished step can test isSuccess.
		 * For a search, the content is an Integer count of matches.
		 */
		public void executionResult(long cmdId, final Object obj) {

			if (id == cmdId) {

				mHandler.post(new Runnable() {

					public void run() {

						if (obj instanceof Result) {
							mResponse = (Result) obj;

							if (mResponse.isSuccess()) {
								switch (owner) {
									case GET_BOOK_PAGE:
										VLog.d(TAG, "New page received.");
										break;

									case GET_TABLE_OF_CONTENT:
										VLog.d(TAG, "TOC received.");
										break;

									case SEARCH_BOOK:
										VLog.d(TAG, "Search result received.");
										mSearchResultListSize =
										        (Integer) mResponse.getContent();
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
	 * Loading the navigation transparent activity for the device android 4.0.3+
	 */
	private void loadNavigationControls() {

		// Runs only on API level 15, ICE_CREAM_SANDWICH_MR1, or later; on older devices nothing
		// opens.
		if (DeviceUtil.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			final Intent intent = new Intent(this, NavigationTransparentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
		}
	}

	/**
	 * Called when the page view has been measured
	 * 
	 * @param width
	 *            New width
	 * @param height
	 *            New height
	 **/
	public void onMesureDone(int width, int height) {
		// Acts only when both width and height change. For example, 800x1280 to 1280x800 is
		// handled, while 800x1280 to 800x1200 is only logged. For a width of 800 the control area
		// spans x 280 to 520.
		VLog.d(TAG, "DBG - Passing following mesured info, width: " + width + " Height: "
		        + height);

		if (mActivityWidth != width && mActivityHeight != height) {
			mActivityWidth = width;
			mActivityHeight = height;

			mControlArea.set((int) (mActivityWidth * 0.35), 0,
			        (int) (mActivityWidth * 0.65), mActivityHeight);

			VLog.d(TAG, "DBG - TREATING the mesure event.");

			// Page controller creation
			mPc = new EpubPresenterCallback() {

				public int[] getWidthAndHeight() {
					return new int[] { mPage.getWidth(), mPage.getHeight() };
				}

				public int getFontSize() {
					return mPage.getSettings().getDefaultFontSize();
				}

				@Override
				public WebView getPageCalculeView() {
					return mPageHidden;
				}

				@Override
				public WebView getContentView() {
					return mPage;
				}
			};

			VLog.d(TAG, "DBG - New mesure received, notifying book context.");

			// Configure the activity
			mBookContext.notifyViewportChange(mPc, new Handler(), new Point(width, height));

			// After the viewport is announced, the page is requested again with code 0 at the new
			// size.
			getContent(0);

		} else if (mActivityWidth != width || mActivityHeight != height) {
			VLog.d(TAG, "NOT TREATING the mesure event.");
		}
	}

	/**
	 * Perform actions that we need on the USB and Network manager
	 *
	 * @param observable
	 *            Observable object
	 * @param data
	 *            Argument (Boolean)
	 */
	@Override
	public synchronized void update(Observable observable, Object data) {

		// Connecting USB closes the book and ends the activity. Network changes go to the base
		// class first, then enable or disable sharing.
		if (observable instanceof UsbManager) {

			boolean isUSBConnected = (Boolean) data;

			if (isUSBConnected) {
				mBookController.closeBook();
				finish();
			}
		} else if (observable instanceof NetworkManager) {
			super.update(observable, data);
			mBtnShare.setEnabled((Boolean) data);
		}
	}
}
