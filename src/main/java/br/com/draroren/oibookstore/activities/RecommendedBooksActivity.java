/*
 * Shows recommended book categories as a vertical list of category rows. A fetch is started
 * through the Controller and tagged with a time-based id. The inner ResultHandler receives
 * progress and result events for that id and posts the UI work to mHandler. The handler is
 * registered on the shared ResultHandlerQueue only while the activity is resumed. The result is
 * stored in mResponse and rendered when the finished status arrives. The category list survives
 * configuration changes as the retained non-configuration instance, and the handler's owner and id
 * are saved in the bundle so a pending command still matches after the activity is recreated.
 */
package br.com.draroren.oibookstore.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;
import br.com.draroren.oibookstore.models.book.Book;
import br.com.draroren.oibookstore.models.book.RecommendedCategory;
import br.com.draroren.oibookstore.views.CategoryFooterBar;
import br.com.draroren.oibookstore.views.RecommendedBooksCategory;
import br.com.draroren.oibookstore.views.RecommendedBooksCategory_;
import br.com.draroren.oibookstore.views.TabBar;

import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.List;
import java.util.Observable;

public final class RecommendedBooksActivity extends BaseSherlockActivity implements CategoryFootBarListener,
    TabBarListener {
  static final String TAG = "RecommendedBooksActivity";

  /**
   * Shown by ResultHandler when a command starts with status 0, and removed when it finishes with
   * status 2.
   */
  final static int DIALOG_ID_RECOMMENDED_BOOKS = 1;

  final static int DIALOG_ID_SORTING_BOOKS = 2;

  private static final String CURRENT_CALLBACK_OWNER = "callbackOwner";

  private static final String CURRENT_CALLBACK_ID = "callbackId";

  /**
   * Static and shared: the queue holds one callback at a time, which this activity sets in
   * onResume and clears in onCreate and onPause.
   */
  private static ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();

  /** The book list in way a response from server to this activity. */
  private Result mResponse;

  /**
   * Read by onCreateDialog as a string resource id whose text fills the sorting message.
   */
  static int mSortTypeDesc;

  private TabBar mTabBar;

  private CategoryFooterBar mFooterBar;

  private Animation mListAnimation;

  /** The handler of this activity. */
  Handler mHandler;

  /** The controller object. */
  Controller mController;

  /** This activity callback. */
  ResultHandler mResultHandler;

  private List<RecommendedCategory> mRecommendedCategories;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    VLog.d(TAG, "DBG - Calling < onCreate > from " + TAG);

    // Get the extras from intent
    final Intent initiator = getIntent();
    initiator.getExtras();

    // Set the layout
    setContentView(R.layout.category_bookshelf_library);

    // Instantiate the tabbar object
    mTabBar = (TabBar) findViewById(R.id.library_category_tab_bar);

    // Instantiate the footbar object
    mFooterBar = (CategoryFooterBar) findViewById(R.id.library_category_footer_bar);
    mFooterBar.setListener(this);

    // Load the list animation
    mListAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

    // Set the hander
    mHandler = new Handler();

    // Set the controller
    mController = Controller.getInstance();

    // Instantiate the callback with no owner
    mResultHandler = new ResultHandler(-1);

    // Clear the queue callback
    mResultHandlerQueue.setCallback(null);

    // After recreation the handler gets back the saved owner and id. If the retained list is null
    // while a fetch was pending (owner 1 saved), getRecommendedCategories sees the handler as busy
    // and sends nothing, so the screen waits for the earlier command to report back.
    if (savedInstanceState == null) {
      mRecommendedCategories = null;
      getRecommendedCategories();
    }
    else {
      mRecommendedCategories = (List<RecommendedCategory>) getLastCustomNonConfigurationInstance();
      mResultHandler.setOwner(savedInstanceState.getInt(CURRENT_CALLBACK_OWNER));
      mResultHandler.setId(savedInstanceState.getLong(CURRENT_CALLBACK_ID));
      if (mRecommendedCategories != null) {
        updateLayout();
      }
      else {
        getRecommendedCategories();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    VLog.d(TAG, "Calling < onResume > from " + TAG);
    VLog.d(TAG, "Firing stored callback calls.");

    // Set the tab bar listener
    mTabBar.setTabBarListener(this, 1);

    // Set the activity as a queue observer
    mResultHandlerQueue.setCallback(mResultHandler);
  }

  @Override
  protected void onPause() {
    super.onPause();

    VLog.d(TAG, "Calling < onPause > from " + TAG);

    // Set the callback to null
    mResultHandlerQueue.setCallback(null);
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    VLog.d(TAG, "Changing callback...");
    // Saved so the recreated handler keeps the id check in executionProgress and executionResult
    // matching the command already in flight.
    outState.putInt(CURRENT_CALLBACK_OWNER, mResultHandler.getOwner());
    outState.putLong(CURRENT_CALLBACK_ID, mResultHandler.getId());
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // This is the list that onCreate reads back through getLastCustomNonConfigurationInstance.
    return mRecommendedCategories;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    // Show the animation
    overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
  }

  public void onItemClick(final int id, final String name) {
    VLog.d(TAG, "Calling the library grid item listener.");

    // Without a network, an error is shown instead of opening the description screen; otherwise
    // the book id and name go along as extras.
    if (mIsNetworkAvailable) {
      final Intent intent = new Intent(this, BookDescriptionActivity.class);
      intent.putExtra("bookId", id);
      intent.putExtra("bookName", name);

      startActivity(intent);

      // Show the animation
      overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }
    else {
      showError(R.string.network_not_available, 1);
    }
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;

    // load the error messages according to the system language
    final Resources res = getResources();
    String message;

    // Unknown ids are only logged, and null is returned.
    switch (id) {
      case DIALOG_ID_RECOMMENDED_BOOKS:
        dialog = ProgressDialog.show(this, "", res.getText(R.string.loading_recommended), true);
      break;

      case DIALOG_ID_SORTING_BOOKS:
        final String str = res.getString(R.string.sorting_books);
        // mSortTypeDesc must hold a valid string resource id; its text is formatted into the
        // sorting_books string.
        final String param = res.getString(mSortTypeDesc);
        message = String.format(str, param);
        dialog = ProgressDialog.show(this, "", message, true);
      break;
      default:
        VLog.d(TAG, "DBG - Could not determine the dialog to be presented.");
    }

    return dialog;
  }

  /**
   * Handles the tab click event.
   */
  public void tabSelectionChange(final int selectedTab) {
    Intent intent = null;

    // Index 0 opens MyBooksActivity and 2 opens LibraryActivity; any other index builds no intent.
    // CLEAR_TOP brings an existing target back instead of stacking a new copy.
    switch (selectedTab) {
      case 0:
        // Intent to the My books tab
        intent = new Intent(this, MyBooksActivity.class);
        break;

      case 2:
        // Intent to the library tab
        intent = new Intent(this, LibraryActivity.class);
        break;

      default:
        break;
    }

    if (intent != null) {
      // Clear the activities on top of the target
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);

      // Show the animation
      overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }
  }

  /**
   * Handles the config click event.
   */
  public void configClicked() {
    CategoryFooterBar.initConfigActivity(this);
  }

  /**
   * Call to get the recommended categories from the server.
   */
  private void getRecommendedCategories() {
    // The network is checked first. A request is sent only when the handler is idle, so repeated
    // calls during a pending fetch do nothing. Clearing mResponse keeps the finished status from
    // rendering a stale result.
    if (NetworkUtil.isNetworkAvailable(getApplicationContext()) == false) {
      showError(R.string.network_not_available, 1);
    }
    else if (mResultHandler.isCallbackAvailable()) {
      mResultHandler.setOwner(ResultHandler.RECOMMENDED_BOOKS);
      mResultHandler.setId(System.currentTimeMillis());
      mResponse = null;
      mController.getRecommendedCategories(mResultHandler.getId(), new Book.Title());
    }
  }

  /**
   * Update the layout with all categories.
   */
  private void updateLayout() {
    // get and print the categories
    final LinearLayout categoryList = (LinearLayout) findViewById(R.id.library_category_internal_layout);

    // drop the rows of an earlier fetch
    categoryList.removeAllViews();
    // A fresh response replaces the cached list; without one, the retained list from onCreate is
    // drawn as it is.
    if (mResponse != null) {
      mRecommendedCategories = (List<RecommendedCategory>) mResponse.getContent();
    }

    if (mRecommendedCategories != null) {
      for (int i = 0; i < mRecommendedCategories.size(); i++) {
        final RecommendedBooksCategory recommendedBooksCategory = RecommendedBooksCategory_.build(this);

        recommendedBooksCategory.setCategoryTitle(mRecommendedCategories.get(i).getTitle());
        recommendedBooksCategory.setCategoryBooksList(mRecommendedCategories.get(i).getBooks());

        // add to the layout
        categoryList.addView(recommendedBooksCategory);
      }
    }
  }

  @Override
  public void update(final Observable observer, final Object data) {
    super.update(observer, data);

    // Reacts only to NetworkManager notifications that carry true. The retry still goes through
    // the idle check, so it is skipped while a fetch is pending.
    if ((observer instanceof NetworkManager) && ((Boolean) data == true)) {
      // the internet connection is back, so, get the recommended books again
      getRecommendedCategories();
    }
  }

  /**
   * Tracks a single command at a time: owner records the kind of operation and id records the
   * command, and -1 in both means idle.
   */
  final class ResultHandler implements Callback {
    static final int RECOMMENDED_BOOKS = 1;

    static final int SORT_RECOMMENDED_BOOKS = 2;

    /** Indicates what kind of operation this callback does. */
    private int owner;

    /** indicates the command id. */
    private long id;

    public ResultHandler(final int callbackOwner) {
      owner = callbackOwner;
      id = -1;
    }

    public void setOwner(final int callbackOwner) {
      owner = callbackOwner;
    }

    public int getOwner() {
      return owner;
    }

    public long getId() {
      return id;
    }

    public void setId(final long id) {
      this.id = id;
    }

    public boolean isCallbackAvailable() {
      return (owner == -1);
    }

    /**
     * Events for other ids are dropped, and the UI work runs through mHandler. Status values other
     * than 0 and 2 are ignored.
     */
    public void executionProgress(final long cmdId, final int progress, final int status) {
      if (id == cmdId) {
        mHandler.post(new Runnable() {
          public void run() {
            switch (status) {
              // started
              case 0:
                switch (owner) {
                  case RECOMMENDED_BOOKS:
                    showDialog(DIALOG_ID_RECOMMENDED_BOOKS);
                  break;

                  case SORT_RECOMMENDED_BOOKS:
                    showDialog(DIALOG_ID_SORTING_BOOKS);
                  break;
                }

              break;
              // finished
              case 2:
                switch (owner) {
                  case RECOMMENDED_BOOKS:

                    removeDialog(DIALOG_ID_RECOMMENDED_BOOKS);

                    // Network loss is reported before the server error; the server error covers
                    // both a missing response and an unsuccessful one.
                    if (NetworkUtil.isNetworkAvailable(getApplicationContext()) == false) {
                      showError(R.string.network_not_available, 1);
                    }
                    else if ((mResponse == null) || !mResponse.isSuccess()) {
                      showError(R.string.server_connection_error, 1);
                    }
                  break;

                  case SORT_RECOMMENDED_BOOKS:

                    removeDialog(DIALOG_ID_SORTING_BOOKS);

                  break;
                }

                // The reset frees the handler for the next fetch. It also means a result posted
                // after this point fails the id check: with a fetch id of T, once status 2 sets id
                // to -1, a later executionResult(T, …) is ignored.
                owner = -1;
                id = -1;

                // Rendering depends on executionResult having already stored a successful
                // mResponse before the finished status is handled.
                if ((mResponse != null) && (mResponse.isSuccess())) {
                  updateLayout();
                }
            }
          }
        });
      }
    }

    /**
     * @param cmdId command id of this result
     * @param obj result object
     */
    public void executionResult(final long cmdId, final Object obj) {
      // Any Result is stored, successful or not, and non-Result objects are ignored;
      // executionProgress decides later whether to show an error or render.
      if (id == cmdId) {
        mHandler.post(new Runnable() {
          public void run() {
            if (obj instanceof Result) {
              mResponse = (Result) obj;

              if (mResponse.isSuccess()) {
                switch (owner) {
                  case RECOMMENDED_BOOKS:

                  break;

                  case SORT_RECOMMENDED_BOOKS:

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
