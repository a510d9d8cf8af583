/*
 * Shows a list of book categories loaded through the shared Controller, with a search box that
 * opens a search-results screen. onCreate wires the views, selects title search and asks for the
 * categories. Answers reach the inner ResultHandler through ResultHandlerQueue, which holds it
 * only between onResume and onPause. The handler moves each answer to the main thread before
 * filling the adapter. A typed query or a tapped category goes through runSearch, which starts
 * SearchResultListActivity with extras. A true network notification in update asks for the
 * categories again.
 */
package br.com.draroren.oibookstore.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.adapters.CategoryAdapter;
import br.com.draroren.oibookstore.models.Category;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;
import br.com.draroren.oibookstore.util.FlurryUtils;
import br.com.draroren.oibookstore.views.FooterBar;
import br.com.draroren.oibookstore.views.ImeEditText;
import br.com.draroren.oibookstore.views.TabBar;

import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.DeviceUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public final class LibraryActivity extends BaseSherlockActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, Observer, TabBarListener {

	private static final String TAG = "LibraryActivity";
	private static final String CURRENT_CALLBACK_OWNER = "callbackOwner";
	private static final String CURRENT_CALLBACK_ID = "callbackId";
	/**
	 * The two values are selectors for selectedSearchType, not search types. They map to the
	 * "search_type" extras 0 (author) and 1 (title); a category search sends 2.
	 */
	private static final int SEARCH_TYPE_AUTHOR = -3;
	private static final int SEARCH_TYPE_TITLE = -2;

	private CategoryAdapter mAdapter;
	private final Handler mHandler = new Handler();
	private TabBar mTabBar;
	private ListView mCategoryList;
	private LinearLayout mSearchBtnLayout;
	private ImageButton mSearchButton;
	private Button mSearchTitle;
	private Button mSearchAuthor;
	private ImeEditText mSearchEtxt;
	private ImageButton mConfigBtn;
	private InputMethodManager imm;
	private Animation mSlideUpAnimation;
	private Animation mSlideDownAnimation;
	/**
	 * Sent as the "search_type" extra. selectedSearchType sets it to 0 for author or 1 for title,
	 * and sets mSearchSort to the matching radio-button resource id.
	 */
	private int mSearchType;
	private int mSearchSort;
	private final Controller mController = Controller.getInstance();
	/**
	 * Owner -1 marks the handler as free, so the first getCategories call may send its request.
	 */
	private final ResultHandler mResultHandler = new ResultHandler(-1);
	private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue
			.getInstance();

	private final List<Category> mCategories = new ArrayList<Category>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mTabBar = (TabBar) findViewById(R.id.library_tab_bar);
		mCategoryList = (ListView) findViewById(R.id.categories_list);
		mSearchEtxt = (ImeEditText) findViewById(R.id.edt_search);
		mSearchButton = (ImageButton) findViewById(R.id.imgb_magnifier);
		mSearchTitle = (Button) findViewById(R.id.library_search_title);
		mSearchAuthor = (Button) findViewById(R.id.library_search_author);
		mConfigBtn = (ImageButton) findViewById(R.id.footer_config_button);
		mSearchBtnLayout = (LinearLayout) findViewById(R.id.library_search_btn_layout);

		mAdapter = new CategoryAdapter(getApplicationContext(), null);
		mCategoryList.setAdapter(mAdapter);
		mCategoryList.setOnItemClickListener(this);
		mSearchButton.setOnClickListener(this);
		mSearchTitle.setOnClickListener(this);
		mSearchAuthor.setOnClickListener(this);
		mConfigBtn.setOnClickListener(this);

		// Only an Enter key-down is consumed and starts a search; key-up and every other key
		// return false and keep their default handling.
		mSearchEtxt.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode,
					final KeyEvent event) {
				boolean result = false;
				VLog.d(TAG,
						"A key was pressed, key code:[" + event.getKeyCode()
								+ "]");
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						runSearchFromEditText();
						result = true;
						break;
					default:
						break;
					}
				}
				return result;
			}
		});

		// Title search is the default before the user taps either button.
		selectedSearchType(SEARCH_TYPE_TITLE);
		initSearchButtonsAnimation();
		// No callback is registered until onResume, so answers that arrive during creation are not
		// passed to this screen.
		mResultHandlerQueue.setCallback(null);

		// On a restore, the saved owner and id come back first. If owner is 0 (a request was in
		// flight), isCallbackAvailable is false and getCategories sends nothing; the answer is
		// taken only if it still carries the restored id.
		if (savedInstanceState == null) {
			// First instantiation
			getCategories();
		} else {
			// The activity has been killed before. Restoring previous state
			mResultHandler.setOwner(savedInstanceState.getInt(
					CURRENT_CALLBACK_OWNER));
			mResultHandler.setId(savedInstanceState.getLong(
					CURRENT_CALLBACK_ID));
			getCategories();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCategoryList.requestFocus();
		mTabBar.setTabBarListener(this, 2);
		// Registering here and clearing in onPause means answers are handled only while this
		// screen is in the foreground.
		mResultHandlerQueue.setCallback(mResultHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResultHandlerQueue.setCallback(null);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending request's owner and timestamp id so a recreated activity can still
		// match its answer.
		outState.putInt(CURRENT_CALLBACK_OWNER, mResultHandler.getOwner());
		outState.putLong(CURRENT_CALLBACK_ID, mResultHandler.getId());
	}

	private void initSearchButtonsAnimation() {
		mCategoryList.requestFocus();
		mSearchEtxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {

				// Losing focus slides the search buttons up and hides them when the animation
				// ends; gaining focus makes them visible as the slide-down starts.
				if (!hasFocus) {
					mSearchBtnLayout.startAnimation(mSlideUpAnimation);
				} else {
					mSearchBtnLayout.startAnimation(mSlideDownAnimation);
				}
			}
		});

		mSearchEtxt.onImeBackListener(new ImeEditText.ImeBackListener() {
			@Override
			public void onImeBack() {
				// Moving focus to the list makes the search box lose focus, which starts the
				// slide-up above.
				mCategoryList.requestFocus();
			}
		});

		mSlideUpAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_up_search_buttons);
		mSlideDownAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_down_search_buttons);

		mSlideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				mSearchBtnLayout.setVisibility(View.GONE);
			}
		});

		mSlideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
				mSearchBtnLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
			}
		});

		// Fill-after keeps each animation's final position instead of snapping the layout back.
		mSlideUpAnimation.setFillAfter(true);
		mSlideDownAnimation.setFillAfter(true);

	}

	@Override
	public void tabSelectionChange(final int selectedTab) {
		Intent intent = null;
		switch (selectedTab) {
		case 0:
			intent = new Intent(this, MyBooksActivity.class);
			break;
		case 1:
			intent = new Intent(this, RecommendedBooksActivity.class);
			break;
		// Tab 2 is this screen, matching the index given to setTabBarListener, so no intent is
		// built.
		case 2:
			break;
		default:
			break;
		}

		if (intent != null) {
			// CLEAR_TOP brings back an existing instance of the target screen from the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.screen_fade_in,
					R.anim.screen_fade_out);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);

	}

	private void getCategories() {
		if (!mIsNetworkAvailable) {
			// Without a network, the error is shown and no request is sent.
			showError(R.string.network_not_available, 1);
		} else {
			// Only one request runs at a time; while the owner is not -1 this call is dropped. The
			// owner goes back to -1 only in executionProgress on status 2.
			if (mResultHandler.isCallbackAvailable()) {
				mResultHandler
						.setOwner(ResultHandler.GET_CATEGORIES);
				// The timestamp id tags the request, and both callbacks ignore any command id that
				// differs.
				mResultHandler.setId(System.currentTimeMillis());
				mController.getCategories(mResultHandler.getId());
			}
		}
	}

	public void runSearch(final String text, final int type, final int sort) {

		// Moving focus to the tab bar takes it from the search box, which hides the search
		// buttons.
		mTabBar.requestFocus();

		DeviceUtil.hideKeypad(getApplicationContext(), mSearchEtxt.getWindowToken());

		if (!mIsNetworkAvailable) {
			showError(R.string.search_no_data, 1);
		} else {

			// Empty text is ignored with no message, although the keypad has already been hidden.
			if (!TextUtils.isEmpty(text)) {
				final Intent intent = new Intent(this,
						SearchResultListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				VLog.d(TAG, "Searching for: [" + text + "] + search type: ["
						+ type + "]");
				intent.putExtra("search", text);
				intent.putExtra("search_type", type);
				intent.putExtra("search_sort", sort);
				startActivity(intent);
				overridePendingTransition(R.anim.screen_fade_in,
						R.anim.screen_fade_out);

			}
		}
	}

	private void selectedSearchType(final int value) {
		// Both buttons are reset to disabled first, so only the chosen one ends enabled. A value
		// outside the two cases leaves both disabled and keeps the old type and sort.
		mSearchAuthor.setBackgroundResource(R.drawable.btn_search_author_disable);
		mSearchTitle.setBackgroundResource(R.drawable.btn_search_title_disable);

		switch (value) {
		case SEARCH_TYPE_AUTHOR:
			mSearchAuthor
					.setBackgroundResource(R.drawable.btn_search_author_enable);
			mSearchType = 0;
			mSearchSort = R.id.rbtn_author;
			break;
		case SEARCH_TYPE_TITLE:
			mSearchTitle
					.setBackgroundResource(R.drawable.btn_search_title_enable);
			mSearchType = 1;
			mSearchSort = R.id.rbtn_title;
			break;
		default:
			break;
		}

	}

	private void runSearchFromEditText() {
		final String textToSearch = mSearchEtxt.getText().toString();
		// The box is cleared before the search runs, so the text is lost even when runSearch stops
		// for lack of network.
		mSearchEtxt.setText("");
		runSearch(textToSearch, mSearchType, mSearchSort);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {
		// The category id is sent as the search text with type 2. The current mSearchSort goes
		// along unchanged.
		final Category category = (Category) mCategoryList
				.getItemAtPosition(position);

		// Flurry
		FlurryUtils.sendInfo("category", new String[] { "category_id",
				category.getId(), "category_name", category.getDescription() });

		// Search type 2: search by category
		runSearch(category.getId(), 2, mSearchSort);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {

		case R.id.library_search_author:
			selectedSearchType(SEARCH_TYPE_AUTHOR);
			break;

		case R.id.library_search_title:
			selectedSearchType(SEARCH_TYPE_TITLE);
			break;

		case R.id.imgb_magnifier:
			// The keyboard is hidden before the search, and runSearch hides it again through
			// DeviceUtil.
			imm.hideSoftInputFromWindow(mSearchEtxt.getWindowToken(), 0);
			runSearchFromEditText();
			break;
			
		case R.id.footer_config_button:
			FooterBar.initConfigActivity(this);
			break;
		}

	}

	@Override
	public void update(final Observable observable, final Object data) {
		super.update(observable, data);

		// data is cast to Boolean only when the sender is NetworkManager. A true value retries
		// getCategories, which still does nothing while a request is in flight.
		if ((observable instanceof NetworkManager) && ((Boolean) data)) {
			getCategories();
		}
	}

	/**
	 * Tracks a single pending Controller request: owner says which request it is, -1 meaning free,
	 * and id is the request's timestamp. Both callbacks check the id, then post their work through
	 * mHandler so views are touched on the thread that built the activity.
	 */
	private final class ResultHandler implements br.com.draroren.oibookstore.activities.Callback {

		static final int GET_CATEGORIES = 0;

		private int owner;
		private long id;

		/**
		 * Default constructor.
		 * 
		 * @param callbackOwner
		 *            The current callback owner.
		 */
		public ResultHandler(final int callbackOwner) {
			owner = callbackOwner;
			id = -1;
		}

		/**
		 * @param callbackOwner
		 *            the callbackOwner to set
		 */
		public void setOwner(final int callbackOwner) {
			this.owner = callbackOwner;
		}

		/**
		 * @return The owner.
		 */
		public int getOwner() {
			return this.owner;
		}

		/**
		 * @return The owner's ID.
		 */
		public long getId() {
			return this.id;
		}

		/**
		 * @param id
		 *            The owner's id.
		 */
		public void setId(final long id) {
			this.id = id;
		}

		/**
		 * Check if the callback is owned by some caller
		 * 
		 * @return true if available; false otherwise.
		 */
		public boolean isCallbackAvailable() {
			return (owner == -1);
		}

		@Override
		public void executionProgress(final long cmdId, final int progress,
				final int status) {
			// Progress for any other command id is ignored.
			if (id == cmdId) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						VLog.d(TAG, "Owner: " + owner + " Progress: "
								+ progress + " Status:" + status);
						// Status 0 has no effect. Status 2 frees the handler so getCategories can
						// send again; executionResult never frees it.
						switch (status) {
						case 0:
							switch (owner) {
							case GET_CATEGORIES:
								break;
							default:
								break;
							}
							break;
						case 2:
							switch (owner) {
							case GET_CATEGORIES:
								break;
							default:
								break;
							}
							// Release the callback for the next request
							owner = -1;
							id = -1;
							break;
						default:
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
						final Result result;
						final int error;

						// Objects that are not a Result are ignored.
						if (obj instanceof Result) {
							result = (Result) obj;
							if (result.isSuccess()) {
								switch (owner) {
								case GET_CATEGORIES:
									if (result.getContent() != null) {
										// Clearing before adding replaces the list instead of
										// appending. With null content the old list stays on
										// screen.
										mCategories.clear();
										mCategories
												.addAll((List<Category>) result
														.getContent());
										mAdapter.setContent(mCategories);
									}
									break;
								default:
									break;
								}
							} else {
								// Status 4 shows dialog -1 and status 2 shows dialog -2; any other
								// failure shows nothing. onCreateDialog passes these ids straight
								// to the superclass.
								error = result.getStatus();
								if (error == 4) {
									showDialog(-1);
								} else if (error == 2) {
									showDialog(-2);
								}
							}
						}
					}
				});
			}
		}
	}
}
