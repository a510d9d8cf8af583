/*
 * Runs a library book search taken from the launching intent, lists the books it finds, and lets
 * the user re-sort them by author or title or open one book's details. The search goes through
 * Controller under an id taken from the current time. The inner ResultHandler drops callbacks
 * whose command id differs from its own, and posts the rest to the UI thread through mHandler. The
 * handler is registered with the shared ResultHandlerQueue only between onResume and onPause. On
 * recreation, the handler's owner and id come back from the saved bundle, and the book list comes
 * back from the retained non-configuration instance.
 */
package br.com.draroren.oibookstore.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.adapters.SearchAdapterList;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;
import br.com.draroren.oibookstore.models.book.Book;
import br.com.draroren.oibookstore.models.book.LibraryBook;
import br.com.draroren.oibookstore.views.FooterBar;
import br.com.draroren.oibookstore.views.TabBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the books found by a library search.
 */
public final class SearchResultListActivity extends BaseSherlockActivity implements TabBarListener, FootBarListener, AdapterView.OnItemClickListener {

	// Properties ====================================================================
	public static final String SEARCH_TEXT = "search";
	/**
	 * Only types 0, 1 and 2 start a search; the default of -1 starts none.
	 */
	public static final String SEARCH_TYPE = "search_type";
	/**
	 * Holds a radio button view id, not an index; without it the list sorts by title.
	 */
	public static final String SEARCH_SORT = "search_sort";

	// Keys for the saved instance state
	private static final String CURRENT_CALLBACK_ID = "callbackId";
	/**
	 * Saving the owner and id lets the recreated handler keep matching callbacks for a search that
	 * started before rotation.
	 */
	private static final String CURRENT_CALLBACK_OWNER = "callbackOwner";

	private static final String TAG = "SearchResultListActivity";

	// Dialog control values
	private static final int DIALOG_ID_SEARCH_BOOK = 1;

	// Controller calling support
	ResultHandler mResultHandler;
	/**
	 * Static, so every instance of this activity uses the same queue object.
	 */
	private static ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();

	// Data for the search
	private Result mResponse;
	/**
	 * Set from the last successful result; null until one arrives. Sorted in place by
	 * radioCheckedChanged.
	 */
	List<LibraryBook> mBooks;

	// Internal controller singleton used for work delegation
	Controller mController;

	// Queue message handler
	Handler mHandler;

	// Utility properties
	boolean mOrientationChanged;

	private TabBar mTabBar;
	ListView mListView;
	private FooterBar mFooterBar;
	private Animation mListAnimation;

	SearchAdapterList mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VLog.d(TAG, "Calling < onCreate > from SearchResultListActivity");

		setContentView(R.layout.list_search);

		mHandler = new Handler();

		mController = Controller.getInstance();

		// Owner -1 means idle (see isCallbackAvailable), and id -1 links the handler to no search
		// yet.
		mResultHandler = new ResultHandler(-1);

		mTabBar = (TabBar) findViewById(R.id.search_list_tab_bar);
		mListView = (ListView) findViewById(android.R.id.list);
		mFooterBar = (FooterBar) findViewById(R.id.search_list_footer_bar);

		// O modo deste Spinner sempre sera LISTA
		mFooterBar.setCheckedCheckBox(R.id.chbx_grid_list_selection, FooterBar.NONE_PRESENTATION);

		if (savedInstanceState == null) {
			mOrientationChanged = false;
			mBooks = null;

			Intent initiator = getIntent();
			String text = initiator.getStringExtra(SEARCH_TEXT);
			int type = initiator.getIntExtra(SEARCH_TYPE, -1);
			int sort = initiator.getIntExtra(SEARCH_SORT, R.id.rbtn_title);

			VLog.d(TAG, "Starting library list activity.");
			if (!TextUtils.isEmpty(text)) {
				// Any other type logs an error and leaves the list empty with no search running.
				if (type == 0 || type == 1 || type == 2) {
					VLog.d(TAG, "Starting a text search by author.");
					mResultHandler.setOwner(ResultHandler.SEARCH_BOOKS);
					// Progress and result callbacks carrying a different command id are ignored by
					// the handler.
					mResultHandler.setId(System.currentTimeMillis());
					// The queue is cleared here; this handler is only attached later, in onResume.
					mResultHandlerQueue.setCallback(null);
					// Example: a sort extra of R.id.rbtn_author selects Book.Author; any other
					// value, including the default, selects Book.Title.
					mController.runLibrarySearch(mResultHandler.getId(), type, (sort == R.id.rbtn_author) ? new Book.Author() : new Book.Title(),
							text);
				}
				else {
					Log.e(TAG, "DBG - Undetermined text search.");
				}
			}

			mFooterBar.setCheckedRadio(sort);

		}
		else {

			mOrientationChanged = true;

			mResultHandler.setOwner(savedInstanceState.getInt(CURRENT_CALLBACK_OWNER));
			mResultHandler.setId(savedInstanceState.getLong(CURRENT_CALLBACK_ID));

			// Unchecked cast of the list returned by onRetainCustomNonConfigurationInstance; it is
			// null if no result had arrived before the change.
			mBooks = (List<LibraryBook>) getLastCustomNonConfigurationInstance();

		}

		// Enables the Footer Bar listener
		mFooterBar.setListener(this);
		mListAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

		boolean pauseOnScroll = true;
		boolean pauseOnFling = true;
		// Stops image loading while the list scrolls or flings, so rows don't fetch images
		// mid-scroll.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
		mListView.setOnScrollListener(listener);
		// The adapter may get a null list here; updateLayout later hands it the results.
		mAdapter = new SearchAdapterList(this, mBooks);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();

		VLog.d(TAG, "Calling < onStart > from SearchResultListActivity");

		// Enables the listener button
		mTabBar.setTabBarListener(this, 2);

	}

	@Override
	protected void onResume() {
		super.onResume();

		VLog.d(TAG, "Calling < onResume > from SearchResultListActivity");

		VLog.d(TAG, "Firing stored callback calls.");
		// From here until onPause, the queue can hand progress and results to this handler.
		mResultHandlerQueue.setCallback(mResultHandler);

	}

	@Override
	protected void onPause() {
		super.onPause();

		VLog.d(TAG, "Calling < onPause > from SearchResultListActivity");

		// Removes the callbacks listener from the list
		mResultHandlerQueue.setCallback(null);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		VLog.d(TAG, "Changing callback...");
		// Stores -1 values when no search is pending, so the new instance also starts idle.
		outState.putInt(CURRENT_CALLBACK_OWNER, mResultHandler.getOwner());
		outState.putLong(CURRENT_CALLBACK_ID, mResultHandler.getId());

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Hands the same list object to the next instance, so a rotation does not repeat the
		// search.
		return mBooks;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		VLog.d(TAG, "Calling the list item listener.");

		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {

			Book selectedBook = (Book) mAdapter.getItem(position);
			if (selectedBook != null) {
				// Launches the Book Description Activity
				Intent intent = new Intent(this, BookDescriptionActivity.class);

				// The book id is passed as a boxed Integer extra.
				intent.putExtra("bookId", Integer.valueOf(selectedBook.getId()));
				intent.putExtra("bookName", selectedBook.getTitle());

				startActivity(intent);

				// Enables the animation when opening the next Activity
				overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
			}
		}
		else {
			// showError also finishes this activity, so tapping a row while offline closes the
			// list.
			showError(R.string.network_no_connection);
		}

	}

	// Lida com o pressionamento da tecla "Back" do aparelho
	@Override
	public void onBackPressed() {

		super.onBackPressed();

		// Enables the animation when closing the Activity
		overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);

	};

	// Dialogs =======================================================================

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
			case DIALOG_ID_SEARCH_BOOK:
				VLog.d(TAG, "DBG - Creating new progress dialog.");

				// Indeterminate progress dialog with an empty title.
				dialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading_books), true);
				break;

			default:
				// Unknown ids return null, so no dialog is shown.
				VLog.d(TAG, "DBG - Could not determine the dialog to be presented.");
				break;
		}

		return dialog;

	}

	public void tabSelectionChange(int selectedTab) {
		Intent intent = null;
		switch (selectedTab) {
			// Only tabs 0 and 1 navigate; any other index does nothing. CLEAR_TOP reuses an
			// existing instance of the target further back in the task.
			case 0:
				intent = new Intent(this, MyBooksActivity.class);
				break;
			case 1:
				intent = new Intent(this, RecommendedBooksActivity.class);
				break;
		}
		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
		}
	}

	/**
	 * @see FootBarListener.presentationSelectionChanged
	 */
	public void presentationSelectionChanged(int newSelectedPresentation) {
		// Do Nothing
	}

	/**
	 * @see FootBarListener.radioCheckedChanged
	 */
	public void radioCheckedChanged(int newCheckedBtn) {
		// Other radio ids are ignored. Lists with zero or one book are not sorted.
		if (newCheckedBtn == R.id.rbtn_author || newCheckedBtn == R.id.rbtn_title) {
			if (mBooks != null && mBooks.size() > 1) {
				Comparator comparator = (newCheckedBtn == R.id.rbtn_author) ? new Book.Author() : new Book.Title();
				VLog.d(TAG, "DBG - Sorting the search result list.");
				// Sorts the list and updates the Adapter
				Collections.sort(mBooks, comparator);
				updateLayout();
			}
		}

	}

	/**
	 * Owner records which request is pending (only SEARCH_BOOKS here), and id ties callbacks to
	 * the command that started it.
	 */
	final class ResultHandler implements br.com.draroren.oibookstore.activities.Callback {

		static final int SEARCH_BOOKS = 1;

		private int owner;
		private long id;

		public ResultHandler(int callbackOwner) {
			this.owner = callbackOwner;
			this.id = -1;
		}

		public void setOwner(int callbackOwner) {
			this.owner = callbackOwner;
		}

		public int getOwner() {
			return this.owner;
		}

		public long getId() {
			return this.id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public boolean isCallbackAvailable() {
			// True only when the owner has been reset to -1, that is, no request is pending.
			return (this.owner == -1);
		}

		public void executionProgress(long cmdId, final int progress, final int status) {
			if (id == cmdId) {
				mHandler.post(new Runnable() {

					public void run() {
						switch (status) {
							// Status 0 shows the loading dialog and status 2 ends the request; all
							// other statuses are ignored.
							case 0:
								switch (owner) {
									case SEARCH_BOOKS:
										VLog.d(TAG, "Calling showDialog(DIALOG_ID_SEARCH_BOOK)");
										showDialog(DIALOG_ID_SEARCH_BOOK);
										break;
								}
								break;

							case 2:
								switch (owner) {
									case SEARCH_BOOKS:
										// Removes given dialog from screen, in
										// case
										// it was spawned
										removeDialog(DIALOG_ID_SEARCH_BOOK);

										// A response status of 4 reports a server error; showError
										// then finishes the activity.
										if (mResponse != null && mResponse.getStatus() == 4) {
											showError(R.string.server_connection_error);
										}

										if (mResponse != null && mResponse.isSuccess()) {
											// A successful search with null content is reported as
											// no book found.
											if (mResponse.getContent() == null) {
												showError(R.string.no_book_found);
											}
										}
										break;
								}

								// Resets to accept other callbacks
								owner = -1;
								// Resetting both fields makes later callbacks for this command
								// mismatch and marks the handler idle again.
								id = -1;

								// mResponse holds whatever executionResult last stored. The list
								// refreshes here only if that result was posted before this
								// completion step.
								if (mResponse != null && mResponse.isSuccess()) {
									updateLayout();
								}

								break;
						}
					}
				});
			}
		}

		public void executionResult(long cmdId, final Object obj) {
			if (id == cmdId) {
				mHandler.post(new Runnable() {

					@SuppressWarnings("unchecked")
					public void run() {

						// Objects that are not a Result are dropped. A failed Result is still
						// stored for the status checks, but mBooks is left unchanged.
						if (obj instanceof Result) {
							mResponse = (Result) obj;

							// Validates the return and updates the UI
							if (mResponse.isSuccess()) {
								switch (owner) {
									case SEARCH_BOOKS:
										// Unchecked cast: the content is assumed to be a list of
										// LibraryBook.
										mBooks = (List<LibraryBook>) mResponse.getContent();
										break;
								}
							}
						}
					}
				});
			}
		}
	}

	// Presents an error message and finishes the Activity
	void showError(int resId) {

		// The application context is used for the toast, which is queued before finish closes the
		// activity.
		Toast toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG);
		toast.show();
		finish();

		// Enables the animation when closing the Activity
		overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
	}

	public void configClicked() {
		// Opens the configuration screen through FooterBar.
		FooterBar.initConfigActivity(this);
	}

	private void updateLayout() {

		// Updates the Adapter
		mAdapter.setContent(mBooks);
		// The adapter is updated even for a null or empty list; the fade-in runs only when there
		// are books.
		if (!(mBooks == null || mBooks.isEmpty())) {
			View view = findViewById(android.R.id.list);
			view.startAnimation(mListAnimation);
		}
	}

}
