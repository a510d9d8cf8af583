/*
 * Shows the user's book collection as a grid or a list and lets the user sort it, open a book,
 * remove or return one, and move to other screens. Collection, sync and open-book requests go
 * through the shared Controller. Each one sets the inner ResultHandler's owner and a timestamp id,
 * and the Controller's result and progress callbacks are matched against that id and replayed on
 * the UI thread through mHandler. While a request runs, the owner is not -1, so new requests are
 * refused and the back key is locked; a status-2 progress callback clears both. The loaded list
 * lives in mBooks, survives rotation as the non-configuration instance, and reaches whichever
 * adapter is active through updateLayout.
 */
package br.com.draroren.oibookstore.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import br.com.draroren.oibookstore.MBooksApplication;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.sign.NewSignActivity;
import br.com.draroren.oibookstore.adapters.BookAdapterList;
import br.com.draroren.oibookstore.adapters.ContentGridAdapter;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;
import br.com.draroren.oibookstore.models.UsbManager;
import br.com.draroren.oibookstore.models.book.Book;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.book.LocalBookManager;
import br.com.draroren.oibookstore.models.book.MyBooksVisualization;
import br.com.draroren.oibookstore.socialmedia.facebook.FacebookActivity;
import br.com.draroren.oibookstore.views.FooterBar;
import br.com.draroren.oibookstore.views.TabBar;

import com.draroren.corelibrary.manager.RattingAppManager;
import com.draroren.corelibrary.util.VLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.joda.time.DateTime;
import org.joda.time.Days;

public final class MyBooksActivity extends BaseSherlockActivity 
                                   implements AdapterView.OnItemClickListener, FootBarListener, TabBarListener, Observer {

    /**
     * Log tag, also used by the inner ResultHandler and the runnables it posts so all messages
     * from this screen share one name.
     */
    static final String           TAG = "MyBooksActivity";
    
    // - Bundle keys.  
    private static final String   CURRENT_CALLBACK_OWNER = "callbackOwner";
    /**
     * The owner and id keys are saved in onSaveInstanceState and read back in onCreate. After
     * recreation the new ResultHandler then carries the same owner and command id as the old one,
     * so callbacks for a request started before a rotation still pass its id check.
     */
    private static final String   CURRENT_CALLBACK_ID = "callbackId";
    private static final String   SELECTED_BOOK_POSITION = "bookPosition";
    private static final String   BOOK_TO_OPEN = "bookToOpen";
    private static final String   BACK_KEY_LOCK = "backKeyLock";
    
    // - Needed to handle orientation change.
    private static final String   FACEBOOK_PUBLISH_BOOK_ID = "FaceBookId";
    
    // - Action bar item that opens the import screen.
    private static final int      IMPORT_BOOKS_ID = 2346;
    
    // - Handler message types
    private static final int      HANDLER_MSG_ID_RENEW_NO_NETWORK     = 0;
    /**
     * Codes handled by the Handler.Callback built in onCreate; any other code makes that callback
     * return false. onKeyDown sends the lazy back-key message 100 ms after an unlocked back press.
     */
    private static final int      HANDLER_MSG_ID_LAZY_BACK_KEY_CHECK  = 1;
    
    // - Dialogs IDs.
    static final int              DIALOG_ID_OPENING_BOOK              = 0;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog. They are only compared for
     * equality, so each must be distinct; their numeric order is not used.
     */
    static final int              DIALOG_ID_GETTING_COLLECTION        = 2;
    static final int              DIALOG_ID_USB_CONNECTED             = 1;
    static final int              DIALOG_ID_RENTAL_CHECK_NO_NETWORK   = 3;
    static final int              DIALOG_ID_REMOVE_BOOK               = 4;
    static final int              DIALOG_ID_REMOVE_BOOK_UNAVAILABLE   = 5;
    static final int              DIALOG_ID_ACCOUNT_INACTIVE          = 6;
    static final int              DIALOG_ID_ACCOUNT_CANCELED          = 7;
    static final int              DIALOG_ID_SERVER_COMMUNITATION_PROBLEM = 8;
    static final int              DIALOG_ID_RENEW_NO_NETWORK              = 9;
    static final int              DIALOG_ID_DOWNLOADING_BOOK              = 10;
    static final int              DIALOG_ID_BOOK_ON_SHELL                 = 11;
    static final int              DIALOG_ID_RATTING_APP                 = 12;
    
    // - State handler.
    private static final ResultHandlerQueue   mResultHandlerQueue = ResultHandlerQueue.getInstance();
    
    // - The book collection.
    List<LocalBook> mBooks;
    
    // - View mode tracking.
    public static final String    PRESENTATION_TYPE = "presentationListOrGrid";
    /**
     * Values for mPresentationType and the PRESENTATION_TYPE extra: true builds the grid layout in
     * onCreate, false the list layout. A Bundle read with getBoolean and no such extra gives
     * false, so it falls back to the list.
     */
    public static final boolean   LIST_TYPE   = false;
    public static final boolean   GRID_TYPE   = true;
    /**
     * Fixed for the life of an instance, because changing the mode relaunches the activity rather
     * than swapping views. Code that branches on this flag relies on only the matching view being
     * set: mMyBooksGridView for grid, mMyBooksListView for list.
     */
    boolean                       mPresentationType;
    
    // - Sort selection tracking.
    public static final String  CHECKED_RADIO = "filterSelection";
    
    /**
     * Application object, consulted for the network state and for the sync-needed flag checked in
     * onResume.
     */
    private MBooksApplication     mApplication;
    /**
     * Singleton asked before leaving the screen or switching tabs whether the app-rating dialog
     * should be shown instead; it also builds that dialog.
     */
    private RattingAppManager     mRattingManager;
    /**
     * Singleton holding the persisted presentation mode and sort selection. They are read on a
     * plain launch and written whenever the user changes either of them.
     */
    private MyBooksVisualization  mMBooksVisualization;

    // - List and grid representations.
    BaseAdapter     mAdapter;
    /**
     * Only one of these two views is assigned in a given instance, chosen by mPresentationType;
     * the other stays null.
     */
    GridView        mMyBooksGridView;
    ListView        mMyBooksListView;
    ImageView       mEmptyShelfMessage;
    
    // - Tabs.
    private TabBar  mTabBar;
    
    // - Bottom bar.
    private FooterBar mFooterBar;
    
    // - Controller utility.
    Controller mController;
    
    // - Callback and handler for event synchronization.
    ResultHandler   mResultHandler;
    /**
     * Created in onCreate without an explicit Looper, so it runs on the UI thread. Every
     * controller callback and observer notification is posted through it before touching views or
     * fields.
     */
    Handler         mHandler;
    
    // - Locks the back key while an operation is running.
    volatile boolean    mIsBackKeyDisabled;
    /**
     * Mirrors window focus through onWindowFocusChanged. The Facebook prompt in ResultHandler only
     * fires while this is true, so it is not started while another window is in front.
     */
    volatile boolean    mHasFocus;
    
    // - Used to track the currently selected book position. 
    private int         mBookPosition = -1;
    
    // - Open book support.
    int                 mBookToOpen;
    
    // - Book to be removed.
    LocalBook           mReturnedRemovedBook;
    
    boolean             mOrientationChanged;
    
    // - Need to publish book on facebook.
    int                 mFacebookBookId;
    
    /**
     * Loaded once in onCreate and replayed by updateLayout each time a non-empty collection is
     * drawn.
     */
    private Animation mListAnimation;
    
    
    /**
     * Builds the layout for the chosen mode, wires the footer bar and the Handler, and restores
     * state. The order of steps matters. The ResultHandler must exist before the saved owner and
     * id are applied to it, and the adapter must exist before updateLayout feeds it a retained
     * list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VLog.d(TAG, "onCreate");
        
        mApplication = MBooksApplication.class.cast(getApplication());
        mRattingManager = RattingAppManager.getInstance();
        mMBooksVisualization = MyBooksVisualization.getInstance();
        mController = Controller.getInstance();
        
        
        // - We have three types of intents: creating the activity for the first time, orientation change
        //   and filter view mode change. We should pay attention to keep the sort and grid mode selection
        //   while executing the different intents.
        int sortMyBooks;
        
        Intent initiator = getIntent();
        Bundle info = initiator.getExtras();
        // Without extras this is a plain launch, so the mode and sort come from the persisted
        // settings. With extras, presentationSelectionChanged is relaunching this activity and
        // supplies both values. For example, switching to grid while sorted by title arrives as
        // PRESENTATION_TYPE true and CHECKED_RADIO R.id.rbtn_title.
        if (info == null) 
        {
            // - Creating activity the fist time.
            mPresentationType = mMBooksVisualization.isPresentationType();
            sortMyBooks = mMBooksVisualization.getSortMyBooks();
        }
        else
        {
            // - In case of intents to change the presentation mode, get the presentation 
            //   mode from the intent extra. Otherwise check for the persistent property.
            mPresentationType = info.getBoolean(PRESENTATION_TYPE);
            // The stored value is a radio-button resource id, not an index; getInt gives 0 if the
            // extra is absent.
            sortMyBooks = info.getInt(CHECKED_RADIO); 
        }
        
        if (mPresentationType)    // Grid view.
        {
            VLog.d(TAG, "Drawing the grid view...");
            
            // Both branches pick up the same roles from different layouts: the shelf view, tab
            // bar, footer bar and empty-shelf image. The image is registered as the empty view so
            // it replaces the shelf when the adapter has no items.
            setContentView(R.layout.grid_bookshelf_my_books);
            
            mMyBooksGridView = (GridView) findViewById(R.id.grid_bookshelf_my_books);
            mTabBar          = (TabBar) findViewById(R.id.my_books_grid_tab_bar);
            mFooterBar       = (FooterBar) findViewById(R.id.my_books_grid_footer_bar);
            mFooterBar.setCheckedCheckBox(R.id.chbx_grid_list_selection, FooterBar.GRID_PRESENTATION);
            mEmptyShelfMessage = (ImageView) findViewById(R.id.empty_shelf_message);
            mMyBooksGridView.setEmptyView(mEmptyShelfMessage);
            // mBooks is still null at this point on every path, because it is only assigned
            // further down. The real list reaches the adapter later through updateLayout.
            mAdapter = new ContentGridAdapter(getApplicationContext(), mMyBooksGridView, 
                                              R.layout.grid_item_my_books, mBooks);
            
            mMyBooksGridView.setAdapter(mAdapter);
            mMyBooksGridView.setOnItemClickListener(this);
            // Long-pressing a cell opens the menu built in onCreateContextMenu;
            // onContextItemSelected then acts on it.
            registerForContextMenu(mMyBooksGridView);
        }
        else // List view.
        {
            VLog.d(TAG, "Drawing the list view..."); 
            
            setContentView(R.layout.list_my_books);
            
            mMyBooksListView = (ListView) findViewById(R.id.list_my_books);
            mTabBar = (TabBar) findViewById(R.id.my_books_list_tab_bar);
            mFooterBar = (FooterBar) findViewById(R.id.my_books_list_footer_bar);
            mFooterBar.setCheckedCheckBox(R.id.chbx_grid_list_selection, FooterBar.LIST_PRESENTATION);
            mEmptyShelfMessage = (ImageView) findViewById(R.id.empty_shelf_message);
            mMyBooksListView.setEmptyView(mEmptyShelfMessage);
            mAdapter = new BookAdapterList(getApplicationContext(), mBooks);
            
            mMyBooksListView.setAdapter(mAdapter);
            mMyBooksListView.setOnItemClickListener(this);
            registerForContextMenu(mMyBooksListView);
        } 
        
        // - Restore the sort selection.
        mFooterBar.setCheckedRadio(sortMyBooks);
        // - Enable the recent button.
        mFooterBar.enableRecentButton();
        // - Register as listener.
        mFooterBar.setListener(this);
        mListAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        
        // Runs the messages above on the UI thread. Returning true marks a message as handled.
        Handler.Callback msgHandler = new Handler.Callback() {
            
            @Override
            public boolean handleMessage(Message msg) {
                boolean result = true;
                switch (msg.what)
                {
                    case HANDLER_MSG_ID_RENEW_NO_NETWORK:
                    {
                        showDialog(DIALOG_ID_RENEW_NO_NETWORK);
                    }
                    break;
                    
                    // The lock is read again here because a request may have started in the 100 ms
                    // since the key was pressed. If the screen is still unlocked, a pending rating
                    // prompt takes priority, and the screen stays open behind the dialog instead
                    // of finishing.
                    case HANDLER_MSG_ID_LAZY_BACK_KEY_CHECK:
                    {
                        VLog.d(TAG, "The current state of back key is: [ " + 
                              ((MyBooksActivity.this.mIsBackKeyDisabled) ? "Locked ]" : "Unlocked ]"));
                        
                        if (!MyBooksActivity.this.mIsBackKeyDisabled)
                        {
                            if (mRattingManager.isShowRatting())
                            {
                                MyBooksActivity.this.showDialog(DIALOG_ID_RATTING_APP);
                            }
                            else
                            {
                                MyBooksActivity.this.finish();
                                MyBooksActivity.this.overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
                            }
                        }
                    }
                    break;
                    
                    default:
                        result = false;
                        break;
                }
                
                return (result);
            }
        };
        
        mHandler = new Handler(msgHandler);
        // Owner -1 marks the handler idle, which isCallbackAvailable requires before any request
        // can start.
        mResultHandler = new ResultHandler(-1);
        
        if (savedInstanceState == null)
        {
            // - We are creating the activity the first time.
            mBooks = null;
            mFacebookBookId = 0; 
            
            // A fresh instance clears the shared queue's callback; onResume installs this
            // instance's handler.
            mResultHandlerQueue.setCallback(null);
        }
        else
        {
            VLog.d(TAG, "Orientation change, lets get back the books previously stored...");
            // After a rotation the list handed over by onRetainCustomNonConfigurationInstance is
            // redrawn without a new query, and onResume then skips loading because mBooks is
            // non-null. If the old instance had no list yet, mBooks stays null and onResume starts
            // a load.
            mBooks = (List<LocalBook>) getLastCustomNonConfigurationInstance();
            if (mBooks != null)
            {
                updateLayout();
            }

            // - Bundle values.
            mResultHandler.setOwner(savedInstanceState.getInt(CURRENT_CALLBACK_OWNER));
            mResultHandler.setId(savedInstanceState.getLong(CURRENT_CALLBACK_ID));
            mBookPosition = savedInstanceState.getInt(SELECTED_BOOK_POSITION);
            mBookToOpen = savedInstanceState.getInt(BOOK_TO_OPEN);
            // The lock is restored as it was saved. If a rotation happens during a request, the
            // back key stays blocked until that request's status-2 callback clears it.
            mIsBackKeyDisabled = savedInstanceState.getBoolean(BACK_KEY_LOCK);
            mFacebookBookId = savedInstanceState.getInt(FACEBOOK_PUBLISH_BOOK_ID);
        }
    }
    
    /**
     * Coming back from another screen re-queries with refreshUI true, which gives owner
     * COMPARE_MY_BOOKS. That owner shows no progress dialog and only redraws when done. If another
     * request is still in flight, the call is skipped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        getMyBooksCollection(true);
    }
    
    /**
     * Both registrations here are undone in onPause, so callbacks and collection notifications are
     * handled only while the screen is in front. A load starts only when no list is held. A
     * pending sync takes precedence, and syncMyBooks itself falls back to a local query when the
     * user is offline or not logged in.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        VLog.d(TAG, "onResume");
        
        mTabBar.setTabBarListener(this, 0);
        
        // - Register observers.
        mController.registerObserverMyCollection(this);

        mResultHandlerQueue.setCallback(mResultHandler);
        
        if (mBooks == null)
        {
            if (mApplication.isSyncNeeded())
            {
                syncMyBooks();
            }
            else
            {
                getMyBooksCollection(false);
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        VLog.d(TAG, "onPause");
        
        // From here until the next onResume the shared queue holds no callback for this screen,
        // and this screen no longer observes the collection.
        mResultHandlerQueue.setCallback(null);
        mController.unregisterObserverMyCollection(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        VLog.d(TAG, "< onDestroy > MyBooksActivity");
    }
    
    /**
     * Saves every value that onCreate reads back. mBooks is not included, because it travels
     * through onRetainCustomNonConfigurationInstance instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        VLog.d(TAG, "Calling < onSaveInstanceState > from MyBooksActivity");
        
        outState.putInt(CURRENT_CALLBACK_OWNER, mResultHandler.getOwner());
        outState.putLong(CURRENT_CALLBACK_ID, mResultHandler.getId());
        outState.putInt(SELECTED_BOOK_POSITION, mBookPosition);
        outState.putInt(BOOK_TO_OPEN, mBookToOpen);
        outState.putBoolean(BACK_KEY_LOCK, mIsBackKeyDisabled);
        outState.putInt(FACEBOOK_PUBLISH_BOOK_ID, mFacebookBookId);
    }
    
    /**
     * Returns the loaded list, or null if none was loaded yet, so the next instance can reuse it
     * after a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        return (mBooks);
    }
    
    /**
     * The item is looked up in whichever view is active, so the position indexes that view's
     * current adapter content, including any sort applied.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        VLog.d(TAG, "One book from my collection was clicked.");
        
        // - Open book.
        openBook((mPresentationType) ? LocalBook.class.cast(mMyBooksGridView.getItemAtPosition(position))
                                     : LocalBook.class.cast(mMyBooksListView.getItemAtPosition(position)));
    }
    
    /**
     * Tab 0 is this screen and does nothing. For tabs 1 and 2, a pending rating prompt is shown
     * instead, intent stays null and no navigation happens. CLEAR_TOP brings back an existing
     * instance of the target and drops activities above it.
     */
    @Override
    public void tabSelectionChange(int selectedTab) {
        Intent intent = null;
        switch(selectedTab)
        {
            case 0:
            {
                // - Nothing to do!
            }
            break;
            
           case 1:
            {
                if (mRattingManager.isShowRatting())
                {
                    showDialog(DIALOG_ID_RATTING_APP);
                }
                else
                {
                    intent = new Intent(this, RecommendedBooksActivity.class);
                }
            }
            break;
                
            case 2:
            {
                if (mRattingManager.isShowRatting())
                {
                    showDialog(DIALOG_ID_RATTING_APP);
                }
                else
                {
                    intent = new Intent(this, LibraryActivity.class);
                }
            }
            break;
       
        }
        
        if (intent != null)
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
        }
    }
    
    // - This handler executes the open book flow.
    private void openBook(LocalBook book)
    {
        // A connected USB cable blocks opening before the book is even examined. Otherwise the
        // book's availability selects the action: 16 only shows the downloading dialog, 32 starts
        // an asynchronous open through the Controller, and 64 shows the description screen. Any
        // other value is only logged.
        if (UsbManager.getInstance().isUsbConnected())
        {
            // - The user has the application running and the 
            //   usb cable connected.
            showDialog(DIALOG_ID_USB_CONNECTED);
        }
        else
        {
            // - No usb connected, lets open the book.
            if (book != null)
            {
                switch (book.getAvailability())
                {
                    case 16:
                    {
                        showDialog(DIALOG_ID_DOWNLOADING_BOOK);
                    }
                    break;
                    
                    case 32:
                    {
                        // - Try to open the book that is on device.
                        if (mResultHandler.isCallbackAvailable())
                        {
                            VLog.d(TAG, "try open book.");

                            // The lock, target id, owner and id are all set before the Controller
                            // call. Each callback compares its cmdId with id as soon as it
                            // arrives, and mBookToOpen is later used to find the book on failure,
                            // to title the shelf dialog and for tracking.
                            mIsBackKeyDisabled = true;
                            mBookToOpen = book.getId();
                            mResultHandler.setOwner(ResultHandler.OPEN_BOOK);
                            // The millisecond timestamp serves as the command id. A later request
                            // gets a newer value, so late callbacks from an earlier command fail
                            // the id == cmdId test.
                            mResultHandler.setId(System.currentTimeMillis());
                            mController.openBook(mResultHandler.getId(), book);       
                        }
                        else
                        {
                            Log.e(TAG, "DBG - Callback is not available to open a book. Current owner: " 
                                  + mResultHandler.getOwner());
                        }
                    }
                    break;
                    
                    case 64: 
                    {   
                        // - This is a book in the shell, lets create an intent to the book info activity.
                        Intent intent = new Intent(this, BookDescriptionActivity.class);
                        // The description screen receives the book id and title as the bookId and
                        // bookName extras.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("bookId", book.getId());
                        intent.putExtra("bookName", book.getTitle());
                        startActivity(intent);
                        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
                    }
                    break;
                    
                    default:
                        Log.e(TAG, "DBG - Unknown book status.");
                        break;
                }
            }
            else
            {
                VLog.d(TAG, "The book selected is empty.");
            }
        }
    }
    
    // - This handler executes the remove book flow.
    private void removeBook(LocalBook book)
    {
        // mIsNetworkAvailable comes from the base activity. Removing a book needs the network;
        // when offline, the user sees an error and nothing is sent. The isCallbackAvailable check
        // keeps a removal from starting while a collection, sync or open request is in flight.
        if (mIsNetworkAvailable)
        {
            if (mResultHandler.isCallbackAvailable())
            {
                VLog.d(TAG, "Trying to remove book.");
                mReturnedRemovedBook = book;
                mController.removeBook(mReturnedRemovedBook);    
            }
            else
            {
                Log.e(TAG, "DBG - Callback is not available to remove a book. Current owner: " 
                      + mResultHandler.getOwner());
            }
        }
        else
        {
            showError(R.string.network_no_connection, 1);
        }
    }
    
    /**
     * The framework calls this the first time each id is shown and then caches the dialog until
     * removeDialog is called for that id. That is why dialogs whose text depends on the current
     * book are removed after use or before being shown again. Each case fills in texts and
     * listeners, and the shared code at the end builds the dialog from them; the rating dialog is
     * the one case that returns its own.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Resources res = getResources();
        String    dialogTitle = null;
        String    dialogMsg = null;
        String    positiveBtnStr = null;
        String    negativeBtnStr = null;
        DialogInterface.OnClickListener onPositive = null;
        DialogInterface.OnClickListener onNegative = null;
        boolean   isProgressDialog = false;
        
        switch (id)
        {
            case DIALOG_ID_OPENING_BOOK:
            {
                dialogMsg = res.getString(R.string.opening_book);
                isProgressDialog = true;
            }
            break;
            
            case DIALOG_ID_USB_CONNECTED:
            {
                dialogMsg   = res.getString(R.string.usb_connected);
                positiveBtnStr = res.getString(R.string.btn_str_ok);
                // The OK buttons in the simple alerts only cancel. The dialog stays cached and is
                // reused on the next showDialog with the same id.
                onPositive = new DialogInterface.OnClickListener() 
                {                    
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        // - Close this dialog.
                        dialog.cancel(); 
                    }
                };
            }
            break;
            
            case DIALOG_ID_GETTING_COLLECTION:
            {
                dialogMsg = res.getString(R.string.loading_books_collection);
                isProgressDialog = true;
            }
            break;
            
            case DIALOG_ID_RENTAL_CHECK_NO_NETWORK:
            {
                dialogMsg = res.getString(R.string.rent_sync_needed);
                positiveBtnStr = res.getString(R.string.btn_str_ok);
                onPositive = new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        dialog.cancel(); 
                    }
                };
            }
            break;
            
            case DIALOG_ID_REMOVE_BOOK:
            {
                // mBookPosition was set by onContextItemSelected just before showDialog, so this
                // resolves to the item the user long-pressed.
                final LocalBook book = 
                (mPresentationType) ? LocalBook.class.cast(mMyBooksGridView.getItemAtPosition(mBookPosition))
                                    : LocalBook.class.cast(mMyBooksListView.getItemAtPosition(mBookPosition));
                
                // Acquisition type 1 gets the return wording and a return button, unless
                // availability is 64, in which case the already-returned text and an OK button are
                // used. Every other acquisition type gets the plain removal wording. The title is
                // inserted with String.format.
                if (book.getAcquisitionType() == 1)
                {
                    VLog.d(TAG, "DBG - Returning book " + book.getTitle());
                    
                    if (book.getAvailability() == 64)
                    {
                        dialogTitle = res.getString(R.string.remove_returned_book_title);
                        dialogMsg = String.format(res.getString(R.string.remove_returned_book_confirmation), book.getTitle());
                        positiveBtnStr = res.getString(R.string.btn_str_ok);
                    }
                    else
                    {
                        dialogTitle = res.getString(R.string.return_book_dialog_title);
                        dialogMsg = String.format(res.getString(R.string.return_book_confirmation), book.getTitle());
                        positiveBtnStr = res.getString(R.string.btn_str_return);
                    }
                }
                else
                {
                    VLog.d(TAG, "DBG - Removing book " + book.getTitle());
                    
                    dialogTitle = res.getString(R.string.remove_book_dialog_title);
                    dialogMsg = String.format(res.getString(R.string.remove_book_confirmation), book.getTitle());
                    positiveBtnStr = res.getString(R.string.btn_str_ok);
                }
                
                negativeBtnStr = res.getString(R.string.btn_str_cancel);
                // Both buttons remove the dialog instead of cancelling it. The next long-press
                // then builds a new dialog for that book rather than reusing this title and the
                // book captured here.
                onPositive = new DialogInterface.OnClickListener()
                                {                       
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) 
                                    {
                                        removeBook(book);
                                        // - Lets release the dialog.
                                        removeDialog(DIALOG_ID_REMOVE_BOOK);
                                    }
                                };
            
                onNegative = new DialogInterface.OnClickListener()
                                {                       
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) 
                                    {
                                        // - Lets release the dialog.
                                        removeDialog(DIALOG_ID_REMOVE_BOOK);
                                    }
                                };
            }
            break;
            
            case DIALOG_ID_REMOVE_BOOK_UNAVAILABLE:
            {
                dialogMsg = res.getString(R.string.return_book_unavailable);
                positiveBtnStr = res.getString(R.string.btn_str_ok);
                
                onPositive = new DialogInterface.OnClickListener()
                                {                       
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) 
                                    {
                                        dialog.cancel();
                                    }
                                };
            }
            break;
            
            case DIALOG_ID_ACCOUNT_INACTIVE:
            {
                dialogMsg = res.getString(R.string.rent_no_credit_error);
                positiveBtnStr = res.getString(R.string.btn_str_ok);
                
                onPositive = new DialogInterface.OnClickListener()
                                {                       
                                    @Override
                                    public void onClick(DialogInterface which, int id) 
                                    {
                                        which.cancel();
                                    }
                                };
            }
            break;
            
            case DIALOG_ID_ACCOUNT_CANCELED:         // - Fall-through.
            case DIALOG_ID_RENEW_NO_NETWORK:
            {
                // Both ids share this case; only the message differs, chosen by id. Both buttons
                // just close the dialog.
                dialogMsg =  res.getString( (id == DIALOG_ID_ACCOUNT_CANCELED) ? R.string.renew_rental_account 
                                                                               : R.string.renew_rental_no_network);
                positiveBtnStr = res.getString(R.string.btn_str_yes);
                negativeBtnStr = res.getString(R.string.btn_str_no);
                
                onPositive = new DialogInterface.OnClickListener()
                                {                       
                                    @Override
                                    public void onClick(DialogInterface which, int id) 
                                    {
                                        which.cancel();
                                    }
                                };
                onNegative = new DialogInterface.OnClickListener()
                                {                       
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) 
                                    {
                                        dialog.cancel();
                                    }
                                };
            }
            break;
            
            case DIALOG_ID_SERVER_COMMUNITATION_PROBLEM:
            {
                // The id of the book being opened is formatted into the error message.
                dialogMsg = String.format(res.getString(R.string.server_connection_error), mBookToOpen);
                positiveBtnStr = res.getString(R.string.btn_str_ok);
                
                onPositive = new DialogInterface.OnClickListener()
                                {                       
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) 
                                    {
                                        dialog.cancel();
                                    }
                                };
            }
            break;
            
            case DIALOG_ID_DOWNLOADING_BOOK:
            {
                dialogMsg = res.getString(R.string.download_in_progress);
                positiveBtnStr = res.getString(R.string.btn_str_ok);
                
                onPositive = new DialogInterface.OnClickListener()
                                {                                   
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) 
                                    {
                                        dialog.cancel();
                                    }
                                };
            }
            break;
            
            case DIALOG_ID_BOOK_ON_SHELL:
            {
                // getBookTitle searches mBooks for mBookToOpen, so this dialog must be built while
                // mBookToOpen still holds the opened id; the OK handler zeroes it afterwards.
                dialogMsg = String.format(res.getString(R.string.book_on_shell), getBookTitle(mBookToOpen));
                isProgressDialog = false;
                positiveBtnStr = res.getString(R.string.btn_str_ok);
                
                onPositive = new DialogInterface.OnClickListener()
                                {                                   
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) 
                                    {
                                        // Tracking reads mBookToOpen, so it has to run before the
                                        // field is reset on the next line.
                                        openContentTrack("book", mBookToOpen);
                                        
                                        // - Start page viewer activity.
                                        mBookToOpen = 0;
                                        goToReader();
                                        dialog.cancel();
                                    }
                                };
            }
            break;
            case DIALOG_ID_RATTING_APP:
            {
                // Returns directly and skips the shared builder below.
                return mRattingManager.generateRattingDialog(this, 
                        getString(R.string.comment_dialog_title),   getString(R.string.comment_dialog_text),       
                        getString(R.string.comment_dialog_positive),getString(R.string.comment_dialog_neutral), getString(R.string.comment_dialog_negative));
            }
        }
    
        // Cases that set isProgressDialog pass only a title and message. All other cases become an
        // alert with up to two buttons, and a null button text or listener is passed through
        // unchanged.
        return ((isProgressDialog) ? showProgressDialog(this, dialogTitle, dialogMsg)
                                   : showAlertDialog(dialogTitle, dialogMsg, positiveBtnStr, 
                                                     negativeBtnStr, onPositive, onNegative));
    }

    /**
     * Saves the selection first, so it persists even when nothing is sorted. With no list or a
     * single book, sorting and redrawing are skipped. Otherwise mBooks is sorted in place with the
     * comparator for the checked id and the adapter is refreshed. An id outside the three cases
     * keeps the current order but still redraws.
     */
    @Override
    public void radioCheckedChanged(int newCheckedBtn) {
        
        // Lets sort the list and redraw the grid/list with the new sorted items.
        mMBooksVisualization.setSortMyBooks(newCheckedBtn);
        if (mBooks != null && mBooks.size() > 1)
        {
            // - The user changed the filtering.
            switch(newCheckedBtn)
            {
                case R.id.rbtn_recent:
                {                    
                    Collections.sort(mBooks, new LocalBook.Timestamp());
                }
                break;
    
                case R.id.rbtn_author:
                {
                    Collections.sort(mBooks, new Book.Author());    
                }
                break;
    
                case R.id.rbtn_title:
                {
                    Collections.sort(mBooks, new Book.Title());    
                }
                break;
            }
            
            // - Update layout.
            updateLayout();
        }
    }
    
    /**
     * Persists the new mode, then relaunches this activity with the mode and the current sort as
     * extras, which onCreate reads in its extras branch. The new instance has no saved state, so
     * mBooks starts null and onResume loads the collection again. The flag and
     * overridePendingTransition(0, 0) both suppress the transition animation.
     */
    @Override
    public void presentationSelectionChanged(int newSelectedPresentation) {
        
        VLog.d(TAG, "Selecting: " + ((newSelectedPresentation == FooterBar.GRID_PRESENTATION) ? "Grid" : "List"));
            
        mMBooksVisualization.setPresentationType(newSelectedPresentation == FooterBar.GRID_PRESENTATION);

        Intent intent = new Intent(this, MyBooksActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(PRESENTATION_TYPE, newSelectedPresentation == FooterBar.GRID_PRESENTATION);   
        intent.putExtra(CHECKED_RADIO, mFooterBar.getCurrentCheckedRadio());
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
    
    /**
     * Opens the configuration screen, bringing back an existing instance if one is in the back
     * stack.
     */
    @Override
    public void configClicked() 
    {
       // Go to menu screen.
        Intent intent = new Intent(this, MyConfigurationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }
    
    /**
     * Executes the get my book book collection from device.
     * 
     * @param refreshUI A boolean that indicates whether this is a refresh of the books 
     *        already presented to the user.
     */
    public void getMyBooksCollection(boolean refreshUI)
    {
        // Runs only when idle; otherwise the request is dropped with a log line, not queued. The
        // comparator follows the footer's checked radio, stays null for any other id, and is
        // passed along with the request.
        if (mResultHandler.isCallbackAvailable())
        {
            VLog.d(MyBooksActivity.class.getSimpleName(), "Calling getMyBooksCollection()");
            
            mIsBackKeyDisabled = true;
            Comparator<? super LocalBook> filter = null;
            switch (mFooterBar.getCurrentCheckedRadio())
            {
                case R.id.rbtn_recent:
                {                    
                    filter = new LocalBook.Timestamp();     
                }
                break;
                    
                case R.id.rbtn_author:
                {
                    filter = new Book.Author();
                }
                break;
                    
                case R.id.rbtn_title:
                {
                    filter = new Book.Title(); 
                }
                break;
            }
            
            // refreshUI decides how the UI reacts. MY_BOOK_COLLECTION shows the loading dialog on
            // status 0 and runs the Facebook check on status 2, while COMPARE_MY_BOOKS shows
            // nothing and only redraws. Both owners take the returned list into mBooks in
            // executionResult.
            mResultHandler.setOwner((refreshUI ? ResultHandler.COMPARE_MY_BOOKS 
                                               : ResultHandler.MY_BOOK_COLLECTION));
            mResultHandler.setId(System.currentTimeMillis());

            mController.getMyBookCollection(mResultHandler.getId(), filter);
        }
        else
        {
            VLog.d(MyBooksActivity.class.getSimpleName(), "DBG - The handler is not available to call getMyBooksCollection()");       
        }
    }
    
    /**
     * Syncs only when online and logged in; otherwise it falls straight back to the local query.
     * After a sync, the SYNC_MY_BOOKS branch of the status-2 callback closes the dialog and then
     * starts getMyBooksCollection(false), so the shelf shows the synced data.
     */
    public void syncMyBooks()
    {
        // - Sync the books with the server.
        if (mApplication.isNetworkAvailable() && mController.isLogged())
        {
            if (mResultHandler.isCallbackAvailable())
            {
                mIsBackKeyDisabled = true;
                VLog.d(MyBooksActivity.class.getSimpleName(), "DBG - Calling syncMyBooks()");
                mResultHandler.setOwner(ResultHandler.SYNC_MY_BOOKS);
                mResultHandler.setId(System.currentTimeMillis());
                mController.syncMyBooksAndMagazine(mResultHandler.getId());
            }
            else
            {
                VLog.d(MyBooksActivity.class.getSimpleName(), "The handler is not available to call syncMyBooks()");
            }
        }
        else
        {
            // - We were not able to sync the books with the server, lets just query the local DB.
            //   this will populate the library view.   
            getMyBooksCollection(false);
        }
    }
    
    /**
     * Reports an opened item to the Controller only when online and logged in; otherwise nothing
     * is sent. It passes the handler's current id but does not change its owner, so it never
     * blocks other requests.
     */
    public void openContentTrack(String contentType, int contentId)
    {
        if (mApplication.isNetworkAvailable() && mController.isLogged())
        {
            VLog.d(MyBooksActivity.class.getSimpleName(), "DBG - Calling openContentTrack");
            
            mController.openContentTrack(mResultHandler.getId(), contentType, contentId);
        }   
    }
    
    /**
     * Starts the reader screen with no extras, bringing back an existing instance if one is in the
     * back stack.
     */
    public void goToReader()
    {
        VLog.d(TAG, "DBG - Openning page to read.");
        
        Intent intent = new Intent(this, ReaderBookPageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }
    
    /**
     * Refused, with only a log line, while a request holds the back-key lock.
     */
    public void goToLibrary()
    {
        if (!mIsBackKeyDisabled)
        {
            // - Library        
            Intent intent = new Intent(this, RecommendedBooksActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
        }
        else
        {
            Log.e(TAG, "DBG - The UI is locked.");
        }
    }
    
    /**
     * Starts the sign-up screen in renewal mode for a library account with login disabled, passing
     * the Controller's current user as phoneNumber.
     */
    private void goToRenewRegister()
    {
        VLog.d(TAG, "Go to renew account!!!!!!!!!!!");
        
        Intent intent = new Intent(this, NewSignActivity.class);
        intent.putExtra("contentType", Account.Type.LIBRARY);
        intent.putExtra("isRenewAccount", true);
        intent.putExtra("isLoginEnabled", false);
        intent.putExtra("isLoginEnabled", false);
        intent.putExtra("phoneNumber", mController.getUser());
        startActivity(intent);
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }
    
    /**
     * Linear search of mBooks by id. With no list, an id of zero or less, or no match, the title
     * stays empty.
     */
    private String getBookTitle(int bookId)
    {
        String bookTitle = "";
        
        if (mBooks != null && bookId > 0)
        {
            Iterator<LocalBook> iterator = mBooks.iterator();
            while (iterator.hasNext())
            {
                LocalBook book = iterator.next();
                if (book.getId() == bookId)
                {
                    bookTitle = book.getTitle();
                    break;
                }
            }
        }
        
        return (bookTitle);
    }
    
    /**
     * Uses the same search as getBookTitle. The first book with a matching id goes through
     * openBook, so the USB and availability rules apply; nothing happens when none matches.
     */
    public void tryToOpenBook(int bookId)
    {
        if (mBooks != null && bookId > 0)
        {
            Iterator<LocalBook> iterator = mBooks.iterator();
            while (iterator.hasNext())
            {
                LocalBook book = iterator.next();
                if (book.getId() == bookId)
                {
                    openBook(book);
                    break;
                }
            }
        }
    }
    
    
    /**
     * Pushes mBooks, which may be null or empty, into the adapter for the active mode; each cast
     * matches the adapter type created in onCreate. Only a non-empty list fades in, and an empty
     * shelf is covered by the empty view set in onCreate.
     */
    private void updateLayout()
    {
        if (mPresentationType)
        {
            ContentGridAdapter.class.cast(mAdapter).setContent(mBooks);
            if(mBooks != null && !mBooks.isEmpty())
            {
                mMyBooksGridView.startAnimation(mListAnimation);
            }
        }
        else
        {
            BookAdapterList.class.cast(mAdapter).setContent(mBooks);
            if(mBooks != null && !mBooks.isEmpty())
            {
                mMyBooksListView.startAnimation(mListAnimation);
            }
        }
    }
    
    /**
     * Adds a single action-bar item that is always shown together with its text.
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        menu.add(0, IMPORT_BOOKS_ID, 0, R.string.btn_import).setShowAsAction(
                com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS
                        | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    /**
     * The import item starts ImportBookActivity. Every item, including this one, is still passed
     * to the superclass, whose return value is used.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        if (item.getItemId() == IMPORT_BOOKS_ID) {
            startActivity(new Intent(this, ImportBookActivity.class));
            overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds the long-press menu only for a book that resolves and whose availability is not 16.
     * Items are added with ids equal to their array index. onContextItemSelected treats id 0 as
     * open and id 1 as remove, so each array must keep those actions in that order. When no array
     * applies, only the entries inflated from the menu resource remain.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LocalBook book = (mPresentationType) ? LocalBook.class.cast(mMyBooksGridView.getItemAtPosition(info.position))
                                             : LocalBook.class.cast(mMyBooksListView.getItemAtPosition(info.position));
        
        if (book != null && book.getAvailability() != 16) 
        {
            Resources res = getResources();
            String[] menuItems = null;
            MenuInflater mi = getMenuInflater();
            mi.inflate(R.menu.my_books_context_menu, menu);
            
            // Acquisition type 1 with availability 64 uses the returned-book array. Type 1
            // otherwise gets the rented array only when it has an ebook path. Any other type uses
            // the bought array.
            if (book.getAcquisitionType() == 1)
            {
                if (book.getAvailability() == 64)
                {
                    // - Returned book.
                    menuItems = res.getStringArray(R.array.renturned_context_menu);
                }
                else
                {
                    if (!TextUtils.isEmpty(book.getEbookPath()))
                    {
                        // - Rented book.
                        menuItems = res.getStringArray(R.array.rented_context_menu);
                    }
                }
            }
            else
            {
                // - Bought book.
                menuItems = res.getStringArray(R.array.bought_context_menu);
            }
    
            if (menuItems != null)
            {
                for (int i = 0; i < menuItems.length; i++) 
                {
                    menu.add(Menu.NONE, i, i, menuItems[i]);
                }
            }
        }
        else
        {
            VLog.d(TAG, "DBG - The book selected is NULL.");
        }
    }
    
    /**
     * Stores the pressed position before anything else, because the remove dialog looks up the
     * book again from mBookPosition. Unknown item ids and positions without a book go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        mBookPosition = info.position;
        LocalBook book = (mPresentationType) ? LocalBook.class.cast(mMyBooksGridView.getItemAtPosition(mBookPosition))
                                             : LocalBook.class.cast(mMyBooksListView.getItemAtPosition(mBookPosition));
        
        if (book != null)
        {
            switch (item.getItemId())
            {
                case 0:
                {
                    VLog.d(TAG, String.format("Openning book: [%s]", book.getTitle()));
                    openBook(book);
                }
                break;
                
                case 1:
                {
                    showDialog(DIALOG_ID_REMOVE_BOOK);
                }
                break;
                
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return (result);
    }
    
    /**
     * Work is posted to mHandler so it runs on the UI thread, whichever thread delivers the
     * notification. Only LocalBookManager notifications are handled here; others go to the
     * superclass. A LocalBook payload whose origin is not 4096 is remembered for the Facebook
     * prompt, and then the collection reloads with owner MY_BOOK_COLLECTION, whose completion
     * checks that id.
     */
    @Override
    public void update(Observable observable, final Object data)
    {
        if (observable instanceof LocalBookManager)
        {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    VLog.d(TAG, "Update notification received from MyBookCollectionManager observable.");
                    
                    // - Remember the book to publish on facebook.
                    if (data != null && data instanceof LocalBook)
                    {
                        LocalBook book = (LocalBook) data;
                        if (book.getOrigin() != 4096)
                        {
                            mFacebookBookId = book.getId();   
                        }
                    }
                    
                    // If another request is in flight this reload is skipped, but mFacebookBookId
                    // keeps its value until a later MY_BOOK_COLLECTION completion runs the prompt
                    // check.
                    getMyBooksCollection(false);
                }
                
            });
        }
        else
        {
            super.update(observable, data);
        }
    }
    
    /**
     * Starts the Facebook screen with the book id as the bookId extra; it is called only from the
     * weekly check in ResultHandler.
     */
    private void postOnFacebookWall(final int bookId)
    {
        Intent intent = new Intent(this, FacebookActivity.class);
        intent.putExtra("bookId", bookId);
        startActivity(intent);
    }
    
    /**
     * Receives Controller callbacks for the single request currently in flight. owner says which
     * request that is (-1 when idle), and id is its timestamp; callbacks carrying any other id are
     * ignored. executionResult stores the Result, and executionProgress acts on it when status 2
     * arrives. Both post to the same Handler, so the result must be delivered before the final
     * progress call for mBooks and execResult to be current when the UI reacts.
     */
    final class ResultHandler implements br.com.draroren.oibookstore.activities.Callback {
        
        /**
         * Owner codes. Together with -1 for idle, these are the values owner takes, and they are
         * saved and restored across rotation.
         */
        private static final int  MY_BOOK_COLLECTION = 0;
        private static final int  OPEN_BOOK = 1;
        private static final int  SYNC_MY_BOOKS = 2;
        private static final int  COMPARE_MY_BOOKS = 3;
        
        private int               owner;
        private long              id;
        /**
         * Last Result received. The OPEN_BOOK branch reads it on status 2 to decide between the
         * reader, the shelf dialog, an error or the account handling.
         */
        private Result            execResult;
        
        /**
         * onCreate constructs it with -1, so it starts idle with id -1.
         */
        public ResultHandler(int callbackOwner)
        {
            owner  = callbackOwner;
            id     = -1;
        }

        
        public int getOwner() 
        {
            return (owner);
        }
        
        public void setOwner(int callbackOwner)
        {
            VLog.d(MyBooksActivity.TAG, "Setting owner to: [" + callbackOwner + "]");
            owner = callbackOwner;
        }

        
        public long getId() 
        {
            return (id);
        }
        
        public void setId(long id) 
        {
            this.id = id;
        }

        /**
         * True only while no request is in flight. The request methods check this first, so at
         * most one collection, sync or open request runs at a time.
         */
        public boolean isCallbackAvailable() 
        {
            return (owner == -1);
        }
        
        /**
         * The id check runs on the calling thread as the callback arrives; the rest runs on the UI
         * thread. Status 0 shows the progress dialog for the owner. Status 2 closes it, does the
         * owner-specific work, marks the handler idle and then performs the deferred actions. Any
         * other status is ignored.
         */
        @Override
        public void executionProgress(final long cmdId, final int progress, final int status) 
        {
            if (id == cmdId)
            {
                mHandler.post(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        // Flags collected during the switch and acted on only after owner and id
                        // are reset, so that any follow-up request finds the handler idle.
                        boolean triggerOpenBook = false;
                        boolean isSyncComplete = false;
                        boolean goToReader = false;
                        boolean goToRenew = false;
                        boolean isUpdateLayout = false;
                        
                        VLog.d(TAG, "Owner: " + owner + " Progress: " + progress + " Status:" + status);
                        switch(status)
                        {
                            case 0:
                            {
                                // COMPARE_MY_BOOKS reaches default here, so background refreshes
                                // show no dialog.
                                switch (owner)
                                {
                                    case MY_BOOK_COLLECTION:
                                    {
                                        // - Fall-through
                                    }
                                    case SYNC_MY_BOOKS:
                                    {
                                        VLog.d(MyBooksActivity.TAG, "Vai mostrar MY_BOOK_COLLECTION");
                                        MyBooksActivity.this.showDialog(MyBooksActivity.DIALOG_ID_GETTING_COLLECTION);
                                    }
                                    break;
                                    
                                    case OPEN_BOOK:
                                    {
                                        VLog.d(MyBooksActivity.TAG, "Vai mostrar OPEN_BOOK");
                                        MyBooksActivity.this.showDialog(MyBooksActivity.DIALOG_ID_OPENING_BOOK);
                                    }
                                    break;
                                    
                                    default:
                                        break;
                                }
                            }
                            break;
                            
                            case 2:
                            {
                                switch (owner)
                                {
                                    case MY_BOOK_COLLECTION:
                                    {  
                                        VLog.d(MyBooksActivity.TAG, "Dismissing MY_BOOK_COLLECTION");  
                                        
                                        MyBooksActivity.this.removeDialog(MyBooksActivity.DIALOG_ID_GETTING_COLLECTION);
                                        
                                        // - Ask the user to share the new book on facebook, at most once a week. 
                                        if (MyBooksActivity.this.mFacebookBookId > 0 && mHasFocus)
                                        {
                                            // Limits the prompt to once a week; the date of the
                                            // last prompt is stored as a DateTime string. For
                                            // example, if the last prompt was six days ago,
                                            // daysSinceLastShare is 6 and nothing is shown. At
                                            // seven or more, the Facebook screen opens and today
                                            // is stored. In both cases mFacebookBookId is cleared,
                                            // so one notification leads to at most one prompt.
                                            SharedPreferences shareDatePreferences = getSharedPreferences("shareDate",
                                                                                                          Context.MODE_PRIVATE);
                                            String preferenceKey = "lastShareDate"; // Arbitrary name
                                            String preferenceDefaultValue = ""; // To check if there's no
                                                                                // record
                                            String lastShareDateString = shareDatePreferences.getString(preferenceKey,
                                                                                                       preferenceDefaultValue);
                                            int daysSinceLastShare = 10; // Give it a high default value in case it reads
                                                                         // that there is no date yet
                                            DateTime today = new DateTime();
                                            DateTime lastShareDate;
                                            if (lastShareDateString != preferenceDefaultValue) 
                                            {
                                                lastShareDate = new DateTime(lastShareDateString);
                                                daysSinceLastShare = Days
                                                                         .daysBetween(lastShareDate,
                                                                                      today)
                                                        .getDays();
                                            }
                                            VLog.d(TAG, "Days since we last annoyed the user about sharing: " + 
                                                   String.valueOf(daysSinceLastShare));
                                            if (daysSinceLastShare >= 7) {
                                                postOnFacebookWall(MyBooksActivity.this.mFacebookBookId);
                                                SharedPreferences.Editor editor = shareDatePreferences.edit();
                                                editor.putString(preferenceKey, today.toString());
                                                editor.commit();
                                            }
                                            MyBooksActivity.this.mFacebookBookId = 0;
                                        }
                                        
                                        isUpdateLayout = true;
                                    }
                                    break;
                                    
                                    case OPEN_BOOK:
                                    {
                                        VLog.d(TAG, "DBG - Dismissing OPEN_BOOK");
                                        
                                        MyBooksActivity.this.removeDialog(DIALOG_ID_OPENING_BOOK);
                                        
                                        // There are four outcomes. Success without content goes to
                                        // the reader, and success with content means the book is
                                        // on the shelf. Failure without content shows a generic
                                        // error. Failure with content carries an account state,
                                        // which is checked only for books that are not free.
                                        if (execResult.isSuccess())
                                        {
                                            
                                            if (execResult.getContent() == null)
                                            {
                                                //  - No content returned. Go to the reader.
                                                goToReader = true;
                                            }
                                            else
                                            {
                                                //  - Inform the user that the book is on the shelf. 
                                                MyBooksActivity.this.removeDialog(DIALOG_ID_BOOK_ON_SHELL);
                                                // The removeDialog just before this forces
                                                // onCreateDialog to rebuild the text with the
                                                // current book's title instead of reusing a cached
                                                // dialog.
                                                MyBooksActivity.this.showDialog(DIALOG_ID_BOOK_ON_SHELL);
                                            }
                                        }
                                        else
                                        {
                                            // - An error occurred while trying to execute the open operation.
                                            if (execResult.getContent() == null)
                                            {
                                                // - Lets alert the user.
                                                MyBooksActivity.this.showError(R.string.error_opening_book, 1);
                                            }
                                            else
                                            {
                                                // - Lets see if the book is not a free book (is a purchased or rent book).
                                                LocalBook bookToOpen = null;
                                                // The book is found by mBookToOpen, which openBook
                                                // set when the request started.
                                                if (MyBooksActivity.this.mBooks != null && MyBooksActivity.this.mBookToOpen > 0)
                                                {
                                                    Iterator<LocalBook> iterator = MyBooksActivity.this.mBooks.iterator();
                                                    while (iterator.hasNext())
                                                    {
                                                        LocalBook book = iterator.next();
                                                        if (book.getId() == MyBooksActivity.this.mBookToOpen)
                                                        {
                                                            bookToOpen = book;
                                                            break;
                                                        }
                                                    }
                                                }
                                                
                                                if (!bookToOpen.isFree())
                                                {
                                                    // - Check the account state and inform the user.
                                                    if (execResult.getContent().equals(Account.State.INVALID))
                                                    {
                                                        // - Account is inactive, lets ask the user to add credit
                                                        //   in his rental account.
                                                        MyBooksActivity.this.showDialog(DIALOG_ID_ACCOUNT_INACTIVE);
                                                    }
                                                    else if (execResult.getContent().equals(Account.State.USER_CANCELED))
                                                    {
                                                        // - The user cancelled his account. Lets renew his account.
                                                        goToRenew = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                    
                                    case SYNC_MY_BOOKS:
                                    {
                                        VLog.d(MyBooksActivity.TAG, "Dismissing MY_BOOK_COLLECTION");
                                        
                                        MyBooksActivity.this.removeDialog(MyBooksActivity.DIALOG_ID_GETTING_COLLECTION);
                                        // Only a flag is set here; the reload itself starts after
                                        // the handler has been reset below.
                                        isSyncComplete = true;
                                    }
                                    break;
                                    
                                    case COMPARE_MY_BOOKS:
                                    {
                                        // executionResult has already put the new list into
                                        // mBooks; this branch only redraws it.
                                        isUpdateLayout = true;
                                    }
                                    break;
                                }
                                
                                // - By default there should be no dialog keeping the UI locked.
                                //   An operation has finished and the user should be able to 
                                //   call the next operation without restrictions.
                                owner = -1;
                                // Owner and id are reset here for every owner, before any
                                // follow-up action. Without this, getMyBooksCollection and
                                // tryToOpenBook below would find the handler busy and do nothing.
                                id = -1L;
                            
                                // The back-key lock is cleared here for every owner.
                                MyBooksActivity.this.mIsBackKeyDisabled = false;
                                
                                // - Perform the necessary actions.
                                if (isUpdateLayout) 
                                {
                                    updateLayout();
                                }
                                
                                if (goToRenew)
                                {
                                    goToRenewRegister();
                                }
                                
                                // openContentTrack reads mBookToOpen, so it runs before the field
                                // is zeroed.
                                if (goToReader)
                                {
                                    //  - Open intent to get the book pass view all pages.
                                    openContentTrack("book", mBookToOpen);
                                        
                                    // - Start page viewer activity.
                                    mBookToOpen = 0;
                                    goToReader();
                                }
                                
                                if (triggerOpenBook)
                                {
                                    // - Trigger auto open book.
                                    tryToOpenBook(mBookToOpen);
                                }
                            
                                if (isSyncComplete)
                                {
                                    getMyBooksCollection(false);
                                }
                            }
                            break;
                        }
                    }
                });
            }    
        }

        /**
         * Only Result payloads are kept, and each one is stored in execResult for the status-2
         * handling. A successful result for either collection owner also replaces mBooks with its
         * content. A failed collection result leaves the previous list in place.
         */
        @Override
        public void executionResult(final long cmdId, final Object obj) 
        {
            if (id == cmdId)
            {
                mHandler.post(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        if (obj instanceof Result)
                        {
                            execResult = Result.class.cast(obj);
                            if (execResult.isSuccess())
                            {
                                switch (owner)
                                {
                                    case MY_BOOK_COLLECTION:
                                    {
                                        // - Fall-trough.
                                    }
                                    case COMPARE_MY_BOOKS:
                                    {
                                        VLog.d(TAG, "Setting My Book Collection with result from DB.");
                                        mBooks = (List<LocalBook>) execResult.getContent();
                                    }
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
     * A back press while locked is consumed and ignored. When unlocked, the first press (repeat
     * count 0) is consumed and deferred 100 ms to the lazy-check message, which tests the lock
     * again before finishing. Repeated back events while unlocked go to the superclass. Other keys
     * are passed on unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // - Lets check if the user set this activity to disable
            //   the back key.
            if (mIsBackKeyDisabled)
            {
                result = mIsBackKeyDisabled;
            }
            else
            {
                if (event.getRepeatCount() == 0)
                {
                    VLog.d(MyBooksActivity.TAG, "DBG - Key count is 0.");
                    mHandler.sendEmptyMessageDelayed(HANDLER_MSG_ID_LAZY_BACK_KEY_CHECK, 100);
                }
                else
                {
                    result = super.onKeyDown(keyCode, event);
                }
            }

        }
        // - We don't want to consume the event if we don't handle it.
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return (result);
    }
    
    /**
     * Keeps mHasFocus current for the Facebook prompt check in ResultHandler.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
    }
}
