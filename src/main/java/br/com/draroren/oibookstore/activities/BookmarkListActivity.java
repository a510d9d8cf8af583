/*
 * Shows the current book's bookmarks and lets the user open, add, rename or delete one. Each fetch
 * is sent to the Controller with a time-based command id. Answers come back through the inner
 * ResultHandler, which the ResultHandlerQueue singleton holds only while the activity is resumed.
 * ResultHandler posts to mHandler, fills the list adapter, and frees itself for the next fetch
 * once it gets STATUS_DONE. The dialogs share mSelectedPosition, which the long-press options, the
 * editor and the removal confirmation all read; -1 means no row is selected, and the editor treats
 * it as insert mode. Tapping a row, or choosing Open in the options, finishes the activity with
 * the bookmark's page in GO_TO_BOOKMARK_PAGE.
 */
package br.com.draroren.oibookstore.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.adapters.BookmarkListAdapter;
import br.com.draroren.oibookstore.models.Bookmark;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draroren.corelibrary.util.VLog;

import java.util.List;

/**
 * @brief Activity with fetch/show/remove bookmarks operations.
 */
public class BookmarkListActivity extends BaseSherlockActivity implements
        OnItemClickListener, OnItemLongClickListener {
    /**
     * Intent extra key holding the page of the selected bookmark.
     */
    public static final String GO_TO_BOOKMARK_PAGE = "goToPage";

    private static final String TAG = "BookmarkListActivity";

    /**
     * Bundle key under which mSelectedPosition survives recreation, so an open editor or
     * confirmation dialog still points at the same row.
     */
    private static final String SELECTED_BOOKMARK_POSITION = "selectedBookmarkPosition";

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_ID_REMOVAL_CONFIRMATION = 0;

    private static final int DIALOG_ID_OPTIONS = 1;

    private static final int DIALOG_ID_BOOKMARK_EDITOR = 2;

    /**
     * Menu item id for the Add action; onOptionsItemSelected matches it by the same literal value.
     */
    private static final int ADD_BOOKMARK_ID = 2345;

    /**
     * Process-wide queue that delivers Controller answers to whichever Callback is registered at
     * the moment.
     */
    private static final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue
            .getInstance();

    /**
     * Starts with owner NONE, so the first getBookmarks call in onCreate is allowed to send its
     * request.
     */
    private final ResultHandler mResultHandler = new ResultHandler(
            Callback.NONE);

    private final Controller mController = Controller.getInstance();

    /**
     * Handler created on the UI thread; callbacks and dialog choices post through it so their work
     * runs on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Null until the first successful fetch; goToPage and the dialogs check it before reading
     * rows.
     */
    private BookmarkListAdapter mBookmarkList;

    /**
     * Row picked by a long press, or -1 when none is picked. Each editor or removal outcome resets
     * it to -1, and Add sets it to -1 before opening the editor.
     */
    private int mSelectedPosition;

    /** bookmarks list view. */
    private ListView mBkmList;

    private ActionBar mActionBar;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_bookmarks);

        // initialize view.
        mBkmList = (ListView) findViewById(R.id.lst_bookmarks);
        mBkmList.setOnItemClickListener(this);
        mBkmList.setOnItemLongClickListener(this);

        // On a fresh start this clears whatever callback the singleton still holds; on recreation
        // it restores the selected row instead.
        if (savedInstanceState == null) {
            ResultHandlerQueue.getInstance().setCallback(null);
            mSelectedPosition = -1;
        } else {
            // there is a previous instance: retrieve the information.
            mSelectedPosition = savedInstanceState
                    .getInt(SELECTED_BOOKMARK_POSITION);
        }

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setIcon(R.drawable.ic_actionbar);
        mActionBar.setTitle(R.string.str_bookmark);

        // Runs before onResume registers the handler, so the answer is only seen if it arrives
        // after registration.
        getBookmarks();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        VLog.d(TAG, "onResume");

        // ResultHandlerQueue is a singleton; results are only delivered to
        // this activity while it is resumed.
        mResultHandlerQueue.setCallback(mResultHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        VLog.d(TAG, "onPause");
        mResultHandlerQueue.setCallback(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Remembered here because the options dialog and the dialogs after it need to know which
        // row was pressed.
        mSelectedPosition = position;

        showDialog(DIALOG_ID_OPTIONS);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        goToPage(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id given here is the one onOptionsItemSelected checks to open the editor in
        // insert mode.
        menu.add(0, ADD_BOOKMARK_ID, 0, R.string.add).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case 2345:
            // Forcing -1 makes the editor build its insert variant, even if a row was long-pressed
            // earlier.
            mSelectedPosition = -1;
            showDialog(DIALOG_ID_BOOKMARK_EDITOR);
            break;
        case android.R.id.home:
            finish();
            break;
        }

        // Both handled cases still fall through to the superclass and return its value.
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_BOOKMARK_POSITION, mSelectedPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String title = null;
        String message = null;
        String positiveBtnStr = null;
        String negativeBtnStr = null;
        Resources res = getResources();
        OnClickListener positive = null;
        OnClickListener negative = null;

        Dialog dialog = null;

        switch (id) {
        case DIALOG_ID_OPTIONS:
            final String[] items = res.getStringArray(R.array.bookmark_options);

            positive = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    // The choice is posted so it runs after this click finishes and the options
                    // dialog is dismissed, and only then is the next dialog shown.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // which is the row's index in R.array.bookmark_options, so the array
                            // must list Open, Remove and Edit in this order.
                            switch (which) {
                            case 0:
                                VLog.d(TAG, "Opening bookmark!");
                                goToPage(mSelectedPosition);

                                break;
                            case 1:
                                VLog.d(TAG, "Removing bookmark!");

                                showDialog(DIALOG_ID_REMOVAL_CONFIRMATION);
                                break;
                            case 2:
                                VLog.d(TAG, "Update bookmark!");

                                showDialog(DIALOG_ID_BOOKMARK_EDITOR);
                                break;
                            }
                        }
                    });
                    dialog.dismiss();
                }
            };

            // title is still null here, so the options list is shown without a heading.
            dialog = showSelectionDialog(title, items, positive);
            break;

        case DIALOG_ID_BOOKMARK_EDITOR:

            VLog.d(TAG, "Select position:" + mSelectedPosition);

            View layout = null;

            // Inflates the editor layout whose text field gives the new description.
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.bookmark_editor,
                    (ViewGroup) findViewById(R.id.bookmark_editor));
            final EditText edtxBookmarkDesc = (EditText) layout
                    .findViewById(R.id.edtx_bookmark_editor);

            positiveBtnStr = res.getString(R.string.btn_str_ok);
            negativeBtnStr = res.getString(R.string.btn_str_cancel);
            AlertDialog.Builder alert;

            // The mode depends on mSelectedPosition: -1 (set by Add) builds an insert dialog, and
            // a row index (set by long press) builds an update dialog with the current description
            // filled in.
            if (mSelectedPosition == -1) {
                // insert
                title = res.getString(R.string.new_bookmark_title);

                positive = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // An empty field is sent as null rather than as an empty string.
                        mController
                                .saveBookmark(TextUtils.isEmpty(edtxBookmarkDesc
                                        .getText()) ? null : edtxBookmarkDesc
                                        .getText().toString());

                        mSelectedPosition = -1;

                        // removeDialog rather than dismiss, so the cached dialog is dropped and
                        // the next showDialog rebuilds it for the current mode and row.
                        removeDialog(DIALOG_ID_BOOKMARK_EDITOR);

                        // Refreshes the list, but only if no earlier fetch is still pending;
                        // otherwise this call sends nothing.
                        getBookmarks();
                    }
                };
            } else if (mSelectedPosition >= 0 && mBookmarkList != null) {
                // update
                final Bookmark bkm = mBookmarkList
                        .getItem(mSelectedPosition);

                title = res.getString(R.string.update_bookmark_title);

                edtxBookmarkDesc.setText(bkm.getDescription());

                positive = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mController.editBookmark(bkm.getIndex(),
                                TextUtils.isEmpty(edtxBookmarkDesc.getText()) ? null
                                        : edtxBookmarkDesc.getText().toString());

                        mSelectedPosition = -1;

                        removeDialog(DIALOG_ID_BOOKMARK_EDITOR);

                        getBookmarks();
                    }
                };
            }

            negative = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VLog.d(TAG, "Canceling new bookmark.");
                    mSelectedPosition = -1;
                    removeDialog(DIALOG_ID_BOOKMARK_EDITOR);
                }
            };

            // Not cancelable, so the dialog closes only through OK or Cancel, and both reset the
            // selection and remove the dialog.
            alert = new AlertDialog.Builder(BookmarkListActivity.this)
                    .setTitle(title)
                    .setCancelable(false)
                    .setPositiveButton(positiveBtnStr, positive)
                    .setNegativeButton(negativeBtnStr, negative);

            AlertDialog tmp = alert.create();
            // Adds the editor layout with no spacing around it.
            tmp.setView(layout, 0, 0, 0, 0);
            dialog = tmp;

            break;

        case DIALOG_ID_REMOVAL_CONFIRMATION:
            title = res.getString(R.string.str_bookmark_removal_title);
            message = res.getString(R.string.str_bookmark_removal_confirmation);

            positiveBtnStr = res.getString(R.string.btn_str_ok);
            negativeBtnStr = res.getString(R.string.btn_str_cancel);

            positive = new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VLog.d(TAG, "Removing");
                    // Reads the selection at click time, so this cached dialog still acts on
                    // whichever row was long-pressed last.
                    if (mSelectedPosition != -1 && mBookmarkList != null) {
                        Bookmark bkm = mBookmarkList
                                .getItem(mSelectedPosition);
                        if (bkm != null) {
                            removeBookmark(bkm.getIndex());
                        }

                        mSelectedPosition = -1;
                    }

                    dialog.dismiss();
                }
            };
            negative = new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VLog.d(TAG, "Canceling remotion");

                    mSelectedPosition = -1;
                    dialog.cancel();
                }
            };

            // showAlertDialog builds the two-button confirmation from the title, message, button
            // labels and listeners given here.
            dialog = showAlertDialog(title, message, positiveBtnStr,
                    negativeBtnStr, positive, negative);

            break;

        default:
            // Any other id goes to the superclass, including the -1 and -2 ids that ResultHandler
            // shows for failed fetches.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Set the correctly result to the instance and finish it.
     * 
     * @param listViewPosition
     *            position in the list view
     */
    private void goToPage(int listViewPosition) {
        // Does nothing until a list has loaded. If getItem returns null, the activity still
        // finishes with RESULT_OK but returns no page.
        if (mBookmarkList != null) {
            Bookmark bkm = mBookmarkList.getItem(listViewPosition);

            if (bkm != null) {
                Intent mResultIntent = new Intent();
                mResultIntent.putExtra(GO_TO_BOOKMARK_PAGE, bkm.getPage());
                setResult(RESULT_OK, mResultIntent);
            } else {
                setResult(RESULT_OK, null);
            }
            finish();
            overridePendingTransition(R.anim.screen_fade_in,
                    R.anim.screen_fade_out);
        }
    }

    /**
     * Get bookmarks of current book.
     * 
     */
    private void getBookmarks() {
        // Only one fetch may be in flight. A call made while owner is not NONE is dropped, not
        // queued.
        if (mResultHandler.isCallbackAvailable()) {
            // Marks the handler busy; STATUS_DONE for this request sets owner back to NONE.
            mResultHandler.setOwner(0);
            // The current time becomes the command id, and the callbacks below ignore any answer
            // whose cmdId does not match it.
            mResultHandler.setId(System.currentTimeMillis());
            mController.getBookmarks(mResultHandler.getId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // Replace on back pressed
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Back key pressed
            setResult(RESULT_OK, null);
            finish();
            overridePendingTransition(R.anim.screen_fade_in,
                    R.anim.screen_fade_out);
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    /**
     * Remove the bookmark given on the param.<br>
     * After delete a new "get bookmarks" is done.
     * 
     * @param bookmarkIndex
     *            id of bookmark to remove.
     */
    private void removeBookmark(long bookmarkIndex) {
        // The delete is sent, then a refresh is asked for; the refresh only goes out if the
        // handler is idle.
        mController.deleteBookmark(bookmarkIndex);
        getBookmarks();
    }

    /**
     * Internal class to handler callback events for this activity.
     */
    final class ResultHandler implements Callback {
        static final int GET_BOOKMARKS = 0;

        static final int UPDATE_BOOKMARK = 1;

        static final int DELETE_BOOKMARK = 2;

        static final int INSERT_BOOKMARK = 3;

        /**
         * Callback.NONE while idle; any other value means a request is pending and getBookmarks
         * will send nothing.
         */
        private int owner;

        /**
         * Command id of the pending request, or -1 when idle.
         */
        private long id;

        public ResultHandler(int callbackOwner) {
            owner = callbackOwner;
            id = -1;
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

        public boolean isCallbackAvailable() {
            return owner == Callback.NONE;
        }

        @Override
        public void executionProgress(final long cmdId, final int progress,
                final int status) {

            // Progress for other command ids is ignored. For example, after getBookmarks sets id
            // to T, only reports with cmdId T are handled, and a STATUS_DONE report frees the
            // handler.
            if (id == cmdId) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        VLog.d(TAG, "Owner: " + owner + " Progress: "
                                + progress + " Status:" + status);

                        switch (status) {
                        case STATUS_DONE:
                            // done
                            owner = Callback.NONE;
                            id = -1;
                            break;
                        }
                    }
                });
            }
        }

        @Override
        public void executionResult(final long cmdId, final Object obj) {
            // id is checked on the calling thread, but the result is applied on the UI thread
            // through mHandler.
            if (id == cmdId) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Anything other than a Result is ignored. On success, the content is cast
                        // to List<Bookmark> and wrapped in a new adapter that replaces the old
                        // one.
                        if (obj instanceof Result) {
                            Result result = ((Result) obj);
                            if (result.isSuccess()) {
                                mBookmarkList = new BookmarkListAdapter(
                                        getApplicationContext(),
                                        (List<Bookmark>) result.getContent());
                                mBkmList.setAdapter(mBookmarkList);
                            } else {

                                // A failed Result with status 4 or 2 opens dialog -1 or -2 through
                                // onCreateDialog's default branch; any other status shows nothing.
                                if (result.getStatus() == 4) {
                                    showDialog(-1);
                                } else if (result.getStatus() == 2) {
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
