package br.com.draroren.oibookstore.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import br.com.draroren.oibookstore.interfaces.ExecutionController;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Facade;
import br.com.draroren.oibookstore.models.Link;
import br.com.draroren.oibookstore.models.LogHelper;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.UsbManager;
import br.com.draroren.oibookstore.models.book.Book;
import br.com.draroren.oibookstore.models.book.BookFacade;
import br.com.draroren.oibookstore.models.book.LibraryBook;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.magazine.LocalMagazine;
import br.com.draroren.oibookstore.models.magazine.MagazineFacade;
import br.com.draroren.oibookstore.services.BookServices;
import br.com.draroren.oibookstore.socialmedia.facebook.FacebookPost;
import br.com.draroren.oibookstore.socialmedia.twitter.TwitterConnector;
import br.com.draroren.oibookstore.util.MBooksConfig;

import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

/**
 * Main controller and entry point used to access other facades, concentrate events and 
 * control the application flow. Every asynchronous call to the other facades will have to be 
 * called through the methods of this controller class (Facade, BookFacade, MagazineFacade).
 */
public final class Controller implements Observer {
	
	private static final String TAG = "BookController";
	/**
	 * Single shared controller. finish() sets this back to null, so the next getInstance() builds
	 * a fresh controller with no callbacks and no bound service.
	 */
	private static Controller INSTANCE;
	
	private BookServices mService;
	private boolean mBound;
	private Facade mFacade;
	private BookFacade mBookFacade;
	private MagazineFacade mMagazineFacade;
	private Context mContext;
	private long mFacadeInitId;
	private boolean mUsbConnectionState;
	private LogHelper mLogHelper;
	
	// Variables used to inform the current state of the application
	public static final int	APP_REQUIREMENT_ALL_FULFILLED = 0;
	public static final int APP_REQUIREMENT_NO_SDCARD = 1;
	public static final int APP_REQUIREMENT_SDCARD_READ_ONLY = 2;

	private final ArrayList<Callback> mCallbacks = new ArrayList<Callback>();

	static public final synchronized Controller getInstance () {
		if (INSTANCE == null) {
			INSTANCE = new Controller();
		}
	
		return INSTANCE;
	}

	/**
	 * Must run before any asynchronous request. The id is kept and reused when the service
	 * connects, so the caller can match the later "initFacade" result delivered to registered
	 * callbacks.
	 */
	public void init (long id, Context context) {
		mContext		= context;
		mFacadeInitId	= id;

		mLogHelper = LogHelper.getInstance();
		
		if (mLogHelper != null) {
			// Order matters here. The current default handler is captured before LogHelper
			// replaces it. Reading it afterwards would hand LogHelper itself back as the delegate.
			mLogHelper.setHandler(Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(mLogHelper);
			mLogHelper.startLoggig();
		}

		// Binding is asynchronous. Facades stay null, and every asynchronous method is a silent
		// no-op, until onServiceConnected calls setService.
		startService ();
	}

	/**
	 * Facade teardown is queued on the service before unbinding. Unbinding happens whenever a
	 * bind was made, connected or not.
	 */
	public void finish () {
		if (mService != null) {
			finishFacade ();
		}

		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}

		if (mLogHelper != null) {
			mLogHelper.stopLoggig();
		}

		// Clearing INSTANCE discards this controller with its callback list. Later getInstance()
		// callers must call init again.
		mService = null;
		INSTANCE = null;
	}

	////////////////////////////////////////////////////////////////////////////////////////// Service operation
	private void setService (BookServices service) {
		// A null service, on disconnect, clears only mService. The facade fields keep their old
		// references, so isControllerReady() turns false through mService alone.
		mService = service;
		if (mService != null) {
			mFacade = Facade.getInstance ();
			mBookFacade = BookFacade.getInstance (mFacade);
			mMagazineFacade = MagazineFacade.getInstance (mFacade);

			// Every connection, including a reconnect, re-registers observers and queues facade
			// initialisation under the id given to init.
			initFacade (mFacadeInitId);
		}
	}

	/**
	 * Kept as a field because unbindService must receive the same ServiceConnection instance that
	 * was passed to bindService.
	 */
	private final ServiceConnection mConnection = new ServiceConnection () {

		public void onServiceConnected(ComponentName name, IBinder service) {
			VLog.d(TAG, "DBG - The service is connected.");

			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			// Called every time the service is bound to and connected to the activity.
			setService(((BookServices.BookServicesBinder)service).getService());
		}

		public void onServiceDisconnected(ComponentName name) {
			VLog.d(TAG, "DBG - The service was disconnected.");

			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never see this happen.
			setService(null);
		}
	};

	private void startService () {
		Intent intent = new Intent (mContext, BookServices.class);

		VLog.d(TAG, "DBG - Connecting to the service... doing bindService.");

		// BIND_AUTO_CREATE creates the service if it is not already running. The binding itself
		// keeps it alive until finish() unbinds.
		mBound = mContext.bindService (intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	public boolean isControllerReady() {
		// Both must be set. After a disconnect mBookFacade remains non-null, so mService decides
		// readiness.
		boolean ready = (mService != null) && (mBookFacade != null);

		return ready;
	}

	////////////////////////////////////////////////////////////////////////////////////////// Operation (synchronous)

	public void registerObserverMyCollection (Observer observer) {

		VLog.d (TAG, "DBG - mBookFacade is:" + mBookFacade);

		// Before the service connects the observer is dropped without notice and must be
		// registered again later.
		if (mBookFacade != null) {
			mBookFacade.registerObserverMyCollection(observer);
		}
	}

	public void unregisterObserverMyCollection (Observer observer) {
		if (mBookFacade != null) {
			mBookFacade.unregisterObserverMyCollection(observer);
		}
	}
	
	/**
	 * {@link BookFacade}
	 */
	public String getUser () {
		// Unlike getToken() and isLogged(), these synchronous accessors do no null check. Call
		// them only when isControllerReady() is true, otherwise they throw NullPointerException.
		return mBookFacade.getUser ();
	}
	/**
	 * {@link BookFacade}
	 */
	public int getRentedBooks () {
		return mBookFacade.getRentedBooks ();
	}
	/**
	 * {@link BookFacade}
	 */
	public boolean isBookOpen () {
		return mBookFacade.isBookOpen ();
	}
	/**
	 * Returns if the USB is connected. It calls an observer/observable pattern.
	 * @return True if is connected, false otherwise.
	 */
	public boolean isUSBConnected() {
		// Updated only by update() on UsbManager notifications. It reads false until the first
		// notification arrives.
		return mUsbConnectionState;
	}
	/**
	 * Returns if the specified book is already in my bookcase or not.
	 * @return True if it is already in the bookcase, false otherwise.
	 */
	public boolean isBookInMyCollection(int bookId) {
		return mBookFacade.isBookInMyCollection(bookId);
	}

	/**
	 * Check if the application has the required resource in order to run properly.
	 * @return APP_REQUIREMENT_ALL_FULFILLED if there is at least one writable SDCard.
	 * 		   APP_REQUIREMENT_NO_SDCARD if there is no SDCard available.
	 * 		   APP_REQUIREMENT_SDCARD_READ_ONLY is there is at least one SDCard only in read only mode.
	 */
	public int checkAppRequiredItems(Context ctx) {
		return mBookFacade.checkAppRequiredItems(ctx);
	}

	/**
	 * Method used to call a dummy request to test if application is able to finish.
	 */
	public boolean isAppReadyToExit() {
		return mBookFacade.isAppReadyToExit();
	}

	/**
	 * Detect if the current given x and y position is a clickable link in the HTML.
	 * 
	 * @param x	X axis position.
	 * @param y	Y axis position including accumulated scrolling position
	 * @return Link with the URL referenced if any, of null otherwise.
	 */
	public Link isLink(float x, float y) {
		return mBookFacade.isLink(x, y);
	}

	public List<String> getTableOfContentsSync () {
		return mBookFacade.getTableOfContents();
	}

	public String getToken () {
		String result = null;

		// Returns null until the book facade exists, rather than failing.
		if (mBookFacade != null) {
			result = mBookFacade.getToken();
		}

		return result;
	}

	public boolean isLogged () {
		// False both when not logged in and when the facade is not yet available.
		return ( (mBookFacade != null) && (mBookFacade.isLogged()) );
	}

	// TODO Refactor controller: Every facade request must be done through this class 

	////////////////////////////////////////////////////////////////////////////////////////// Operation (asynchronous)

	/**
	 * Initiate the needed Facades
	 */
	public void initFacade (final long id) {
		if (mService != null) {
			// update() acts only on UsbManager. Network notifications reach it but are ignored.
			NetworkManager.getInstance(mContext).addObserver(this);
			UsbManager.getInstance().addObserver(this);

			mService.put(id, "initFacade", new Callable<Boolean> () {
				@Override
				public Boolean call() {
					// mFacade is initialised first because the book and magazine facades were
					// obtained from it in setService.
					mFacade.init(mContext);
					mBookFacade.init(mContext);
					mMagazineFacade.init(mContext);

					// This true value is what registered callbacks receive as the result for the
					// init id.
					return true;
				}
			}, mBookControllerCb);
		}
	}

	/**
	 * Finish the needed Facades resources
	 */
	public void finishFacade () {

		if (mService != null) {
			NetworkManager.getInstance(mContext).deleteObserver(this);
			UsbManager.getInstance().deleteObserver(this);

			// Queued without an id or callback, so completion is never reported to registered
			// callbacks. removeBook, closeBook, logout, openContentTrack, the bookmark edits and
			// closeMagazine are queued the same way.
			mService.put("finishFacade", new Callable<Boolean> () {
				@Override
				public Boolean call() {
					mFacade.finish(mContext);
					mBookFacade.finish(mContext);
					mMagazineFacade.finish(mContext);

					return true;
				}
			});
		}
	}

	// TODO check most consistent way to process the exceptions threw in the library

	/**
	 * Perform a search using a given text and returns the Result in the BookController callback.
	 * @param type Search type used to separate books names and tags
	 * @param sort Type of sort used to order the result list
	 */
	public void runLibrarySearch(final long id,final int type, final Comparator<? super Book> sort, final String text) {
		// Same pattern for every asynchronous request. Nothing is queued and no callback ever
		// fires when the service is not bound, so a caller waiting on this id receives nothing.
		if (mService != null) {
			mService.put(id, "runSearch", new Callable<Result> () {
				@Override
				public Result call () {
					// Runs on the service's worker, not the caller's thread. The Result reaches
					// callbacks through mBookControllerCb tagged with id.
					return mBookFacade.runLibrarySearch(type, sort, text);
				}
			}, mBookControllerCb);
		}
	}

	/**
	 * Returns a list of ordered recommended books
	 */
	public void getRecommendedBooks(final long id, final Comparator<? super Book> sort) {
		if (mService != null) {
			mService.put(id, "getRecommendedBooks", new Callable<Result> () {
				@Override
				public Result call () {
					return mBookFacade.getRecommendedBooks(mContext, sort);
				}
			}, mBookControllerCb);
		}
	}

	/**
	 * Sort a previously allocated list of recommended books.
	 * 
	 * @param sort Comparator that will be used to sort the list
	 */
	public void sortRecommendedBooks(final long id, final Comparator<? super LibraryBook> sort) {
		if (mService != null) {
			mService.put(id, "sortRecommendedBooks", new Callable<Result> () {
				@Override
				public Result call () {
					return mBookFacade.sortRecommendedBooks(mContext, sort);
				}
			}, mBookControllerCb);
		}
	}

	public void getRecommendedCategories(final long id, final Comparator<? super Book> sort) {

		if (mService != null) {
			mService.put(id, "getRecommendedCategories", new Callable<Result> () {
				@Override
				public Result call () {
					return mBookFacade.getRecommendedCategories(mContext, sort);
				}
			}, mBookControllerCb);
		}
	}
	public void getMyBookCollection(final long id, final Comparator<? super LocalBook> sort) {
		
		if (mService != null) {
			mService.put(id, "getMyBookCollection", new Callable<Result> () {
				@Override
				public Result call () {
					return mBookFacade.getMyBookCollection(mContext, sort);
				}
			}, mBookControllerCb);
		}
	}
	
	/**
	 * Sort a previously allocated list of My Book Collection
	 * @param sort 	Comparator used to sort the list
	 */
	public void sortMyBookCollection(final long id, final Comparator<? super LocalBook> sort) {
		if (mService != null) {
			mService.put(id, "sortMyBookCollection", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.sortMyBookCollection(mContext, sort);
				}
			}, mBookControllerCb);
		}
	}
	
	/**
	 * Detailed result of the given LibraryBook item id.  
	 * @param bookId
	 */
	public void getBookDetails(final long id, final int bookId, final String bookName) {
		if (mService != null) {
			mService.put(id, "getBookDetails", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.getBookDetails(mContext, bookId, bookName);
				}
			}, mBookControllerCb);
		}
	}

	public void getBookFromCache(final long id, final int bookId) {
		if (mService != null) {
			mService.put(id, "getBookFromCache" , new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.getBookFromCache(mContext, bookId);
				}
			}, mBookControllerCb);
		}
	}

	/**
	 * Request to the Facade to rent the book with the provided id
	 * @param bookId Id of the book to be rented
	 */
	public void rentBook(final long id, final int bookId) {
		
		if (mService != null) {
			mService.put(id, "rentBook", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.rentBook(mContext, bookId, false);
				}
			}, mBookControllerCb);
		}
	}

	/**
	 * Request to the Facade to rent the free book with the provided id
	 * @param bookId Id of the book to be rented
	 */
	public void rentFreeBook(final long id, final int bookId) {
		if (mService != null) {
			mService.put(id, "rentBook", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.rentFreeBook(mContext, bookId, false);
				}
			}, mBookControllerCb);
		}
	}
	
	/**
	 * Remove the provided book from the book list
	 * @param book	Book to be removed from the book list
	 */
	public void removeBook(final LocalBook book) {
		if (mService != null) {
			mService.put("removeBook", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.removeBookFromMyBooks(mContext, book, false);
				}
			});
		}
	}
	
	/**
	 * Fill the array with the next or previous book page if available.
	 * This allow us to pre-fetch the next page while the user is on the current page, 
	 * making easier the displaying of pages.
	 */
	public void getPage(final long id, final int action, final double page) {
		
		if (mService != null) {
			mService.put(id, "getPage", new Callable<Void> () {
				@Override
				public Void call() {
					mBookFacade.getPage(action, page);
	
					// Returns null, so callbacks receive a null result for this id. It only
					// signals that the page work has finished.
					return null;
				}
			}, mBookControllerCb);
		}
	}
	
	/**
	 * Requests the book's Table of Contents
	 */
	public void getTableOfContentsAsync (final long id) {
		if (mService != null) {
			mService.put(id, "getTableOfContentsAsync", new Callable<Result> () {
				@Override
				public Result call() {
					// Wrapped in a Result with code 0 so listeners handle it like other requests.
					// getTableOfContentsSync() returns the bare list instead.
					return new Result (0, mBookFacade.getTableOfContents());
				}
			}, mBookControllerCb);
		}
	}
	
	/**
	 * Run, if any, a book search. The search is performed in order to get the position of words and paragraphs that match the search
	 * so these words and paragraphs are already used to draw the content to the user. In case of a search string being empty the content
	 * is requested un-contained in html tags 
	 * @param text Text that is being searched in the book
	 * @param searchOptions Search options to highlight all or only the current result.  
	 * @param cc Control object that will ultimately controls the search progress.
	 */

	public void runBookSearch(final long id, final String text, final int searchOptions, final ExecutionController cc) {
		
		if (mService != null) {
			mService.put(id, "runBookSearch", new Callable<Result> () {
				@Override
				public Result call () {
					return mBookFacade.runBookSearch(text, searchOptions, cc);
				}
			}, mBookControllerCb);
		}
	}

	/**
	 * Open the HTML content of the provided {@link LocalBook}
	 * @param book {@link LocalBook} which HTML will be returned by the facade
	 */
	public void openBook(final long id, final LocalBook book) {
		if (mService != null) {
			mService.put(id, "openBook", new Callable<Result> () {
				@Override
				public Result call() {
					// The token is read when the task runs on the service, not when openBook is
					// called. An account must exist by then, or the call throws
					// NullPointerException inside the task.
					return mBookFacade.openBook(mContext, book, mFacade.getAccount().getToken());
				}
			}, mBookControllerCb);
		}
	}
	
	
	/**
	 * Close the HTML content of a previously opened {@link LocalBook}
	 */
	public void closeBook() {
		if (mService != null) {
			mService.put("closeBook", new Callable<Result> () {
				@Override
				public Result call() {
					mBookFacade.closeBook();

					return null;
				}
			});
		}
	}

	/**
	 * Check if there is any update available
	 */
	public void isUpdateRequired(final long id) {
		if (mService != null) {
			mService.put(id, "isUpdateRequired", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.isUpdateRequired(mContext);
				}
			}, mBookControllerCb);
		}
	}

	/**
	 * Validate a Registration of Client
	 * @param phoneNumber 	Number to be validated
	 */
	public void signupByPhoneNumber(final long id, final String phoneNumber, final Account.Type tp) {
		if (mService != null) {
			mService.put(id, "signupByPhoneNumber", new Callable<Result> () {
				@Override
				public Result call() {
					// tp must be non-null. Its channel is read inside the task, so a null fails on
					// the worker, not here.
					return mBookFacade.signupByPhoneNumber(phoneNumber, tp.getChannel());
				}
			}, mBookControllerCb);
		}
	}

	/**
	 * Confirm a Registration of Client
	 * @param phoneNumber 	Number that will be validated by the registration
	 * @param password 		Password to validate the registration
	 */
	public void confirmSignupByPhoneNumber(final long id, final String phoneNumber, final Account.Type tp, final String password) {
		if (mService != null) {
			mService.put(id, "confirmSignupByPhoneNumber", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.confirmSignupByPhoneNumber(mContext, phoneNumber, tp.getChannel(), password);
				}
			}, mBookControllerCb);
		}
	}

	public void login(final long id, final String login, final String password) {
		if (mService != null) {
			mService.put(id, "login", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.login(mContext, login, password);
				}
			}, mBookControllerCb);
		}
	}

	public void logout() {

		if (mService != null) {
			mService.put("logout", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.logout(mContext);
				}
			});
		}
	}

	public void resetPassword(final long id, final String email) {
		if (mService != null) {
			mService.put(id, "resetPassword", new Callable<Result> () {
				@Override
				public Result call () {
					return mBookFacade.resetPassword(email); 
				}
			}, mBookControllerCb);
		}
	}
	/**
	 * Requests a call to Facade to synchronize the user's books and magazines
	 * @param id	Long identifier that will be returned by the Controller after object fetching
	 */
	public void syncMyBooksAndMagazine(final long id) {
		if (mService != null) {
			mService.put(id, "syncMyBooks", new Callable<Void> () {
				@Override
				public Void call() {
					mBookFacade.syncMyBooksAndMagazine(mContext);

					// Only completion is signalled. The synchronised books and magazines are not
					// part of the result.
					return null;
				}
			}, mBookControllerCb);
		}
	}
	
	public void getRentAccountStatus(final long id, final Account.Type tp) {
		if (mService != null) {
			mService.put(id, "getRentAccountStatus", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.getRentAccountStatus(tp);
				}
			}, mBookControllerCb);
		}
	}
	
	/**
	 * Execute a track asynchronously
	 * @param contentType Type of content being tracked
	 * @param contentId Identifier of the content being tracked
	 */
	public void openContentTrack(final long id, final String contentType, final int contentId) {

		if (mService != null) {
			mService.put("openContentTrack", new Callable<Result> () {
				@Override
				public Result call() throws Exception {
					return mBookFacade.openContentTrack(contentType, contentId);
				}
			});
		}
	}

	/**
	 * Get the list of saved bookmarks for the current book.
	 */
	public void getBookmarks(final long id) {
		
		if (mService != null) {
			mService.put(id, "getBookmarks", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.getBookmarks();
				}
			}, mBookControllerCb);
		}
	}

	/**
	 * Add a bookmark relative to the current page for the current book.
	 * @param bookmarkDesc Bookmark description
	 */
	public void saveBookmark(final String bookmarkDesc) {

		if (mService != null) {
			mService.put("saveBookmark", new Callable<Result> () {
				@Override
				public Result call() {
					mBookFacade.saveBookmark(bookmarkDesc);

					return null;
				}
			});
		}
	}
	/**
	 * Remove a bookmark from the current book.
	 * @param bookmarkIdx Position of the bookmark that will be removed
	 */
	public void deleteBookmark(final long bookmarkIdx) {

		if (mService != null) {
			mService.put("deleteBookmark", new Callable<Result> () {
				@Override
				public Result call() {
					mBookFacade.deleteBookmark(bookmarkIdx);

					return null;
				}
			});
		}
	}
	/**
	 * Edit the description of a bookmark of the current book.
	 * @param bookmarkIdx Position of the bookmark that will be edited
	 * @param bookmarkDesc New bookmark description
	 */
	public void editBookmark(final long bookmarkIdx, final String bookmarkDesc) {
		if (mService != null) {
			mService.put("editBookmark", new Callable<Result> () {
				@Override
				public Result call() {
					mBookFacade.editBookmark(bookmarkIdx, bookmarkDesc);

					return null;
				}
			});
		}
	}
	
	/**
	 * Retrieves a file list according to the default expected extensions.
	 */
	public void getListOfFiles(final long id) {
		
		if (mService != null) {
			mService.put(id, "getListOfFiles", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.getListOfFiles();
				}
			}, mBookControllerCb);
		}
	}

	public void importFiles(final long id, final List<Integer> files) {
		
		if (mService != null) {
			mService.put(id, "importFiles", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.importFiles(mContext, files);
				}
			}, mBookControllerCb);
		}
	}

	/**
	 * Login on the Facebook.
	 */
	public void loginFacebook(final long id, final Activity facebookActivity) {
		
		if (mService != null) {
			mService.put(id, "loginFacebook", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.loginFacebook(facebookActivity);
				}
			}, mBookControllerCb);
		}
	}
	
	/**
	 * Post something on the Facebook.
	 */
	public void publishOnFacebook(final long id, final FacebookPost book) {
		
		if (mService != null) {
			mService.put(id, "publishOnFacebook", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.publishOnFacebook(book);
				}
			}, mBookControllerCb);
		}
	}

	/**
	 * Get the authorization URL to login to twitter
	 */
	public void getTwitterAthorizationURL (final long id) {
		
		if (mService != null) {
			mService.put(id, "getTwitterAthorizationURL", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.getTwitterAthorizationURL();
				}
			}, mBookControllerCb);
		}
	}
	
	/**
	 * Request the twitter access token for the given verifier
	 */
	public void getTwitterAccessToken (final long id, final TwitterConnector twitterConector, final String mCode) {
		
		if (mService != null) {
			mService.put(id, "getTwitterAthorizationURL", new Callable<Boolean> () {
				@Override
				public Boolean call() {
					// This result is a Boolean, not a Result. Listeners must not assume every
					// result has the Result type.
					return mBookFacade.getTwitterAccessToken(twitterConector, mCode);
				}
			}, mBookControllerCb);
		}
	}
	
	/**
	 * Post something on Twitter social network.
	 */
	public void publishOnTwitter(final long id, final String tweet) {
		if (mService != null) {
			mService.put(id, "publishOnTwitter", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.publishOnTwitter(
							mContext,
							tweet);
				}
			}, mBookControllerCb);
		}
	}
	
	/**
	 * Request the list of categories
	 */
	public void getCategories(final long id) {
		if (mService != null) {
			mService.put(id, "getCategories", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.getCategoriesList(mContext);
				}
			}, mBookControllerCb);
		}
	}
	
	public void registerUser(final long id) {
		if (mService != null) {
			mService.put(id, "registerUser", new Callable<Result> () {
				@Override
				public Result call() {
					return mBookFacade.registerUser();
				}
			}, mBookControllerCb);
		}
	}

	public void registerTrialUser(final long id) {
		if (mService != null) {
			mService.put(id, "registerTrialUser", new Callable<Result> () {
				@Override
				public Result call() {
					return mFacade.registerTrialUser();
				}
			}, mBookControllerCb);
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// THE FOLLOWING METHODS ARE USED TO CALL MAGAZINE FACADE ACTIONS

	public void openMagazine(final long id, final int magazineId) {
		if (mService != null) {
			mService.put(id, "openMagazine", new Callable<Result> () {
				@Override
				public Result call() {
					return mMagazineFacade.openMagazine(mContext, magazineId);
				}
			}, mBookControllerCb);
		}
	}

	public void closeMagazine() {
		if (mService != null) {
			mService.put("closeMagazine", new Callable<Result> () {
				@Override
				public Result call() {
					mMagazineFacade.closeMagazine();

					return null;
				}
			});
		}
	}

	public void rentMagazine(final long id, final int magazineId) {
		if (mService != null) {
			mService.put(id, "rentMagazine", new Callable<Result> () {
				@Override
				public Result call() {
					return mMagazineFacade.rentMagazine(mContext, magazineId, false);
				}
			}, mBookControllerCb);
		}
	}

	
	public void getMagazineStoreList(final long id, final Comparator<? super LocalMagazine> sort) {
		if (mService != null) {
			mService.put(id, "getMagazineStoreList", new Callable<Result> () {
				@Override
				public Result call() {
					return mMagazineFacade.getMagazineStoreList(mContext, sort);
				}
			}, mBookControllerCb);
		}
	}
	
	public void getMagazineEditionList(final long id, final int magazineId) {
		if (mService != null) {
			mService.put(id, "getMagazineEditionList", new Callable<Result> () {
				@Override
				public Result call() {
					return mMagazineFacade.getMagazineEditionList(magazineId);
				}
			}, mBookControllerCb);
		}
	}

	// TODO We should probably put all this instructions to a responsibility of the magazineFacade
	public void getHtmlPage(final long id, final String htmlPath, final String token) {
		if (mService != null) {
			mService.put(id, "getHtmlPage", new Callable<Result> () {
				@Override
				public Result call() {
					return mMagazineFacade.getHtmlPage(htmlPath, token);
				}
			}, mBookControllerCb);
		}
	}

	

	public void registerCallback (Callback cb) {
		// Duplicates are ignored. The lock is the same one held while dispatching, so registration
		// waits until a running dispatch finishes.
		synchronized (mCallbacks) {
			if (!mCallbacks.contains(cb)) {
				// A callback must not call registerCallback or unregisterCallbacks from inside its
				// own notification. The dispatch loop iterates this list, and changing it
				// mid-iteration throws ConcurrentModificationException.
				mCallbacks.add (cb);
				
				if (MBooksConfig.Logging) {
					Log.d(TAG, "DBG - Current registered callbacks: " + mCallbacks.size());
				}
			}
		}
	}
	
	public void unregisterCallbacks () {
		synchronized (mCallbacks) {
			// Removes every callback at once. There is no way to remove a single one.
			mCallbacks.clear();
		}
	}
	
	public boolean isCallbackRegistered(Callback cb) {
		return mCallbacks.contains(cb);
	}
	
	/**
	 * The one callback handed to the service for all requests. It fans each event out to every
	 * registered callback, in registration order, while holding the list lock.
	 */
	final private Callback mBookControllerCb = new Callback() {
		
		@Override
		public void executionProgress(long id, int observed, int total) {
			synchronized (mCallbacks) {
				for (Callback cb : mCallbacks) {
					cb.executionProgress(id, observed, total);
				}
			}
		}

		@Override
		public void executionResult(long id, Object result) {
			synchronized (mCallbacks) {
				for (Callback cb : mCallbacks) {
					cb.executionResult(id, result);
				}
			}
		}
	};
	
	@Override
	public void update(Observable observable, Object data) {

		// Bellow the possible data for each observable:
		// NetworkManager - Boolean indicating the connectivity status
		// UsbManager - Boolean indicated the USB connectivity status

		if (observable instanceof UsbManager) {

			// Unboxing assumes UsbManager always sends a non-null Boolean. Other data would throw
			// here.
			boolean isUSBConnected = (Boolean)data;

			if (isUSBConnected) {
				mUsbConnectionState = true;
			} else {
				mUsbConnectionState = false;
			}

			if (MBooksConfig.Logging) {
				Log.d(TAG, "DBG - Usb state:" + (mUsbConnectionState ? "[Connected]" : "[Disconnected]"));
			}
		}
	}
}
