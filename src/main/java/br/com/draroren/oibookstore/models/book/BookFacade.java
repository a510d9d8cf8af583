/*
 * Coordinates the book features: account calls, catalog browsing, the local shelf, reading,
 * bookmarks, file import and social posting. It does this by delegating to one shared instance,
 * built once from the application facade, that holds a set of singleton managers. Most methods
 * forward to the server client reached through the facade, the library catalog manager, the local
 * collection manager or the reading context. They wrap each outcome in a Result whose status is
 * one of the integer codes declared here. Renting, syncing and returning write both to the local
 * collection and to the library manager's operation log, and send tracking events along the way.
 */
package br.com.draroren.oibookstore.models.book;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.MBooksApplication;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.interfaces.ExecutionController;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Bookmark;
import br.com.draroren.oibookstore.models.Facade;
import br.com.draroren.oibookstore.models.Link;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.UpdateManager;
import br.com.draroren.oibookstore.socialmedia.facebook.FacebookConnector;
import br.com.draroren.oibookstore.socialmedia.facebook.FacebookPost;
import br.com.draroren.oibookstore.socialmedia.twitter.TwitterConnector;
import br.com.draroren.oibookstore.util.FlurryUtils;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observer;

//This class is a FACADE.

public final class BookFacade {

    private static final String TAG = "BookFacade";

    /**
     * Lazily created shared instance; it stays null until the first getInstance call.
     */
    private static BookFacade INSTANCE = null;

    /**
     * Synchronized so that two threads calling at once cannot build two instances. The appFacade
     * argument is used only on the first call; later calls return the cached instance and ignore
     * whatever facade they pass.
     */
    public static synchronized BookFacade getInstance(final Facade appFacade){
        if(INSTANCE == null) {
            INSTANCE = new BookFacade(appFacade);
        }
        return(INSTANCE);
    }

	/**
	 * The facade supplies the server client, downloader, crypto and account objects, while the
	 * five managers below are process-wide singletons fetched once in the constructor.
	 */
	private final Facade mFacade;
	private final LibraryBookManager mLibrary;
	private final LocalBookManager mMyBooks;
	private final BookContext mBookContext;
	private final UpdateManager mUpdateManager;
    private final ExternalBookManager mExtFilesManager;

    //-----------------------------------------------------------------------------
    private static int INCREMENT = 0;
    /**
     * Each code takes the next value of INCREMENT in declaration order, so SUCCESS is 0, ERROR is
     * 1 and BOOK_ON_YOUR_SHELL is 9. This only works because INCREMENT is declared and initialised
     * before these constants, and reordering them renumbers every code.
     */
    public static final int SUCCESS = INCREMENT++;
    public static final int ERROR = INCREMENT++;
    public static final int ERROR_NO_NETWORK = INCREMENT++;
    public static final int ERROR_NO_CREDIT_OR_INACTIVE = INCREMENT++;
    public static final int ERROR_ACCOUNT_CANCELED = INCREMENT++;
	public static final int ERROR_NO_USER_INFO = INCREMENT++;
    public static final int ERROR_NO_BOOK_INFO = INCREMENT++;
    public static final int ERROR_NO_TRANS_ID = INCREMENT++;
    public static final int ERROR_NO_SERVER_COMMUNICATION = INCREMENT++;
	public static final int BOOK_ON_YOUR_SHELL = INCREMENT++;
	//-----------------------------------------------------------------------------

	public BookFacade(final Facade appFacade){
		mFacade = appFacade;
		mLibrary = LibraryBookManager.getInstance();
		mMyBooks = LocalBookManager.getInstance();
		mBookContext = BookContext.getInstance();
		mUpdateManager = UpdateManager.getInstance();
        mExtFilesManager = ExternalBookManager.getInstance();
	}

	/**
	 * Hands the Context to each manager in turn; the managers receive nothing else from the
	 * facade, so this must run before they are used.
	 */
	public void init(final Context context){
		this.mLibrary.init(context);
		this.mMyBooks.init(context);
		this.mBookContext.init(context);
		this.mUpdateManager.init(context);
        this.mExtFilesManager.init(context);
	}

	/**
	 * Releases four of the managers; the local collection manager's finish takes no Context, and
	 * the update manager gets no finish call here.
	 */
	public void finish(final Context context) {
		this.mLibrary.finish(context);
		this.mMyBooks.finish();
		this.mBookContext.finish(context);
        this.mExtFilesManager.finish(context);
	}

    //-----------------------------------------------------------------------------
    //  Account
    //-----------------------------------------------------------------------------

    public Result signupByPhoneNumber(String registerNumber, int channel){
        // The channel argument is not passed on; the request always targets the library account
        // type.
        Result ret = mFacade.getDraroren().signupByPhoneNumber(registerNumber, Account.Type.LIBRARY);
        return(ret);
    }

    public Result confirmSignupByPhoneNumber(Context context, String phoneNumber, int channel, String password){
        Result ret = mFacade.getDraroren().confirmSignupByPhoneNumber(phoneNumber, password, Account.Type.LIBRARY);

        // On success the content is taken as the user id string. A non-empty id is pushed to the
        // catalog manager, the downloader and the application's last-logged-user field, so all
        // three agree on who is signed in. An empty id leaves them unchanged but still returns the
        // successful result.
        if (ret.isSuccess()){
            if (TextUtils.isEmpty( (String) ret.getContent() ) == false){
                mLibrary.setUserId((String) ret.getContent());
                mFacade.getDownloader().setUserId((String) ret.getContent());
                ((MBooksApplication) context.getApplicationContext()).setLastLoggedUser((String)ret.getContent());
            }
        }

        return ret;
    }

    public Result login(Context context, String email, String password){
        Result ret = mFacade.getDraroren().login(email, password);

        // Same propagation as confirmSignupByPhoneNumber: a non-empty id from a successful login
        // is copied to the catalog manager, the downloader and the application.
        if (ret.isSuccess()) {
            if (TextUtils.isEmpty( (String) ret.getContent() ) == false){
                mLibrary.setUserId((String) ret.getContent());
                mFacade.getDownloader().setUserId((String) ret.getContent());
                ((MBooksApplication) context.getApplicationContext()).setLastLoggedUser((String) ret.getContent());
            }
        }

        return ret;
    }

    public Result registerUser(){
        // Sends the public key from the facade's crypto object to the server and returns the
        // server's result unchanged.
        Result ret = mFacade.getDraroren().registerPublicKey(mFacade.getCrypto().getPublicKey());
        return(ret);
    }

    /**
     * The local cleanup comes first: the last logged user is cleared to an empty string and every
     * local book is removed even if the server logout that follows fails.
     */
    public Result logout(Context context){
        ((MBooksApplication) context.getApplicationContext()).setLastLoggedUser("");
        mMyBooks.removeAllBooks(context);
        return(mFacade.getDraroren().logout());
    }

    public Result resetPassword(String email){
        Result ret = mFacade.getDraroren().resetPassword(email);
        return ret;
    }

    /**
     * Starts from SUCCESS (0) and sets a bit from the external media check. A check result of 2
     * yields 1, a result of 1 yields 2, and any other value leaves 0, which is what the caller
     * receives.
     */
    public final int checkAppRequiredItems(final Context context) {
        int res = SUCCESS;

        int sdCardRes = FileUtil.isExternalMediaAvailable();

        if (sdCardRes == 2){
            Log.e(TAG, "DBG - Memory Card is not available.");
            res |= 1;
        } else if (sdCardRes == 1) {
            Log.e(TAG, "DBG - Memory Card is not available.");
            res |= 2;
        }

        return (res);
    }

    //-----------------------------------------------------------------------------
    //  Client UI functions
    //-----------------------------------------------------------------------------

	public final Result getRecommendedBooks(Context context, final Comparator<? super LibraryBook> sorter){
		Result result = this.mLibrary.getRecommendedBooks(context, sorter);
		if(result.isSuccess() && result.getContent() != null) {
			Collections.sort((List<LibraryBook>) result.getContent(), sorter);
		}
		return(result);
	}

	public final Result getRecommendedCategories(Context context, Comparator<? super LibraryBook> comparator) {
		return this.mLibrary.getRecommendedCategories(context, comparator);
	}

	/**
	 * The tracking label is "title" only when the sorter is a Book.Title, and "author" for any
	 * other comparator, including a date sorter. The books are then fetched and sorted the same
	 * way as in getRecommendedBooks.
	 */
	public final Result sortRecommendedBooks(Context context, final Comparator<? super LibraryBook> sorter){
		String sort = "author";
		if (sorter instanceof Book.Title) sort = "title";
		FlurryUtils.sendInfo("filterBook", new String[] {"filter", sort, "tab", "Destaques"});

		Result result = this.mLibrary.getRecommendedBooks(context, sorter);
		if(result.isSuccess() && result.getContent() != null) {
			Collections.sort((List<LibraryBook>) result.getContent(), sorter);
		}
		return(result);
	}

	/**
	 * Always returns SUCCESS, even when the manager yields null; callers must check the content
	 * before using it.
	 */
	public final Result getMyBookCollection(Context context, final Comparator<? super LocalBook> sorter) {
		List<LocalBook> collection = this.mMyBooks.getMyBookCollection(true);
		if (collection != null) {
            Collections.sort(collection, sorter);
        }
		return new Result(SUCCESS, collection);
	}

    /**
     * A book counts as owned only when it exists locally and its availability is not 64. For
     * example, a stored book with availability 64 gives false, just like a missing one.
     */
    public boolean isBookInMyCollection(int bookID){
        boolean ret = false;

        LocalBook book = this.mMyBooks.getBookFromCollection(bookID);

        if (book != null)
            if (book.getAvailability() != 64)
                ret = true;

        return ret;
    }

    public final String getUser(){
        return mFacade.getDraroren().getUser();
    }

    public final int getRentedBooks(){
        return mMyBooks.getRentedBooks();
    }

    public void registerObserverMyCollection(Observer observer){
        mMyBooks.addObserver(observer);
    }

    public void unregisterObserverMyCollection(Observer observer){
        mMyBooks.deleteObserver(observer);
    }

	/**
	 * The tracking label defaults to "Date" and changes only for Book.Author or Book.Title
	 * sorters. Sorting is skipped for lists of zero or one element, since the order cannot change.
	 */
	public final Result sortMyBookCollection(Context context, final Comparator<? super LocalBook> sorter) {
		String sort = "Date";
		if (sorter instanceof Book.Author) sort = "author";
		else if (sorter instanceof Book.Title) sort = "title";
		FlurryUtils.sendInfo("filterBook", new String[] {"filter", sort, "tab", "MyBooks"});

		List<LocalBook> collection = this.mMyBooks.getMyBookCollection(true);
		if (collection != null && collection.size()>1) {
		Collections.sort(collection, sorter);
		}
		return new Result(SUCCESS, collection);
	}

    /**
     * Fetches the server's view of the user's shelf and reconciles the local collection against
     * it. Any failure, a null array or an empty array returns silently, leaving local data
     * untouched. Only element 0 of the array, the books, is used; any other elements are ignored.
     */
    public void syncMyBooksAndMagazine(Context context){

        //Get the user's books and magazines from the server
        Result getResult = mFacade.getDraroren().getMyBooksAndMagazinesFromServer();

        //If not success, get out
        if (!getResult.isSuccess()) {
            return;
        }

        //The content is an array of collections; the first one holds the books
        Collection<?>[] result = (Collection<?>[]) getResult.getContent();

        //If result is null, get out
        //If result has no data, get out
        if ((result == null) || (result.length<=0)) {
            return;
        }

        //If the result list is not empty, get the list of books from it.
        List<LocalBook> serverBooks = (List<LocalBook>) result[0];

        //pull all the books from the server
        syncMyBooks(context, serverBooks);

    }

    /**
     * Reconciles local and server shelves by id equality as defined by LocalBook.equals. For
     * example, with local {A,B,C} and server {B,D}: B is common and left alone, D is rented
     * locally from the server list, and A and C are local-only. A local-only book owned by the
     * current token is deleted; one owned by any other token is deleted and then rented again
     * under the current account.
     */
    private void syncMyBooks(final Context context, final List<LocalBook> serverBooks) {

        //Pull all MOBILE books
            mMyBooks.loadMyBookCollectionIncludingAnonymousUser(context);

        // Copies are taken so that removeAll and retainAll below never alter the manager's own
        // list or the caller's server list while they are being iterated.
        List<LocalBook> mobileBooks = new ArrayList<LocalBook>(mMyBooks.getMyBookCollection(false));
        List<LocalBook> auxServerBooks = new ArrayList<LocalBook>(serverBooks);
        List<LocalBook> anonymousDemoBooks = new ArrayList<LocalBook>();

        // Iterates the manager's list while removing from the copy, which avoids a concurrent
        // modification of the list being walked.
        for (LocalBook book : mMyBooks.getMyBookCollection(false)){
            // Imported books are no loans: the sync leaves them and their files alone.
            if (book.getAcquisitionType() == Book.ACQUISITION_TYPE_IMPORT){
                mobileBooks.remove(book);
            }
        }

        // Free books stored under some token other than the current one are collected here. In the
        // steps below they are kept out of the common set and out of the server list, so they are
        // not rented twice from the server side.
        for (LocalBook book : mobileBooks){
            if (book.isFree() && !book.getOwner().equals(getToken())){
                anonymousDemoBooks.add(book);
            }
        }

        //If the mobile and server Books info are not empty
        if ((mobileBooks != null)&&(!mobileBooks.isEmpty())&&(serverBooks!=null)&&(!serverBooks.isEmpty())) {
			//Keep the books present both locally and on the server
            List<LocalBook> auxCommonBooks = new ArrayList<LocalBook>(mobileBooks);
            // retainAll leaves only the books present on both sides; these need no action.
            auxCommonBooks.retainAll(auxServerBooks);

            if (!auxCommonBooks.isEmpty()) {

			    //Avoid Deleting the Anonymous Demo book
                auxCommonBooks.removeAll(anonymousDemoBooks);

                //Remove from the Server Result the books that are in common, so only the books missing on the mobile remain
                auxServerBooks.removeAll(auxCommonBooks);
                // Without this step a demo book that also appears on the server would be rented a
                // second time in the server loop.
                auxServerBooks.removeAll(anonymousDemoBooks);

                //Remove from the Mobile Array these books, so in the end there is only a mobile array with only the books that were not found on the server (that are not synchronized)
                mobileBooks.removeAll(auxCommonBooks);

            }

			// Each remaining local-only book is removed with isTransaction true. Books owned by
			// another token are then rented as a local operation, which saves them under the
			// current token and registers them on the server.
			for (LocalBook mobileBook : mobileBooks){
                if (mobileBook.getOwner().equals(getToken())){
                    VLog.d(TAG, "DBG - [ DELETING BOOK " + mobileBook.getId() + " FROM DB ]");
                    removeBookFromMyBooks(context, mobileBook, true);
                } else {
                    VLog.d(TAG, "DBG - [ SAVING BOOK " + mobileBook.getId() + " TO SERVER ]");
                    removeBookFromMyBooks(context, mobileBook, true);
                    rentBook(context, mobileBook.getId(), true);
                }
        	}

            // These are server books missing locally. Their cover image is requested before
            // renting, and only in this branch.
            for (LocalBook serverBook : auxServerBooks){
                mFacade.getDraroren().loadBookCoverImage(serverBook);
                VLog.d(TAG, "DBG - [ SAVING BOOK " + serverBook.getId() + " FROM SERVER ]");
                rentBook(context, serverBook.getId(), true);
            }

        //If the server's collection of books exists but is empty
        } else if ((mobileBooks != null)&&(!mobileBooks.isEmpty())&&(serverBooks!=null)&&(serverBooks.isEmpty())) {

            // With an empty server shelf, every local book other than imports is either dropped,
            // when owned by the current token, or moved to the current account.
            for (LocalBook mobileBook : mobileBooks){
                if (mobileBook.getOwner().equals(getToken())){
                    removeBookFromMyBooks(context, mobileBook, true);
                } else {
                    VLog.d(TAG, "DBG - [ SAVING BOOK " + mobileBook.getId() + " TO SERVER ]");
                    removeBookFromMyBooks(context, mobileBook, true);
                    rentBook(context, mobileBook.getId(), true);
                }
            }

		//If only the server has books
		} else if ((serverBooks != null)&&(!serverBooks.isEmpty())) {

			// With nothing locally, every server book is rented as a local operation, so no
			// purchase tracking events are sent.
			for (LocalBook s : serverBooks){
				VLog.d(TAG, "DBG - [ SAVING BOOK " + s.getId() + " FROM SERVER ]");
				rentBook(context, s.getId(), true);
			}
		} else {
			VLog.d(TAG, "DBG - The user has no books yet.");
		}
	}

	/**
	 * The tracking event is sent before the lookup, so it fires even when the book is unknown and
	 * ERROR is returned.
	 */
	public final Result getBookDetails(Context context, int bookId, String nameParameterForTracking) {
		FlurryUtils.sendInfo("book_detail",new String[] {"book_id", String.valueOf(bookId),"book_name",nameParameterForTracking});
		final LibraryBook book = this.mLibrary.getBook(context, bookId);
		return book != null ? new Result(SUCCESS, book) : Result.valueOf(ERROR);
	}

	public final Result getBookFromCache(Context context, int bookId) {
		// Unlike getBookDetails this always reports SUCCESS; the content may be null when the
		// catalog has no such book.
		return new Result(SUCCESS, this.mLibrary.getBook(context, bookId));
	}

	/**
	 * The server's content is a list of strings: index 0 is passed on as the download link and
	 * index 1 as the transaction id. A local operation, as used by the sync, marks the origin 4096
	 * and skips tracking, while a user purchase marks 8192 and sends the tracking events. If the
	 * catalog has no such book, addBookToMyBooks returns false and the raw server result is
	 * returned.
	 */
	public final Result rentBook(Context context, int id, boolean isLocalOperation){
		Result booksTransInfo = mFacade.getDraroren().rentBook(id);
		if(booksTransInfo.isSuccess() && booksTransInfo.getContent() != null) {
			List<String> transInfo = (List<String>) booksTransInfo.getContent();
            Book rentedBook = mLibrary.getBook(context, id);
            if (rentedBook != null) {
                rentedBook.setOrigin(isLocalOperation ? 4096 : 8192);
                if (!isLocalOperation) {
                    FlurryUtils.sendInfo("bougthBook", new String[]{"bookID", String.valueOf(rentedBook.getId()), "name", rentedBook.getTitle()});
                }
            }
            if(this.addBookToMyBooks(context, rentedBook, BookFacade.TYPE.RENT, transInfo.get(0), transInfo.get(1))) {
                if (!isLocalOperation) {
                    FlurryUtils.sendInfo("tryToBilled", new String[]{"worked", "YES"});
                }
                return Result.valueOf(SUCCESS);
            }
        } else {
            return booksTransInfo;
        }
  
		return booksTransInfo;
    }

    /**
     * Same flow as rentBook, but the server call is the free-rent endpoint and the book is stored
     * under the anonymous-user token rather than the current account.
     */
    public final Result rentFreeBook(Context context, int id, boolean isLocalOperation){
        Result booksTransInfo = mFacade.getDraroren().rentFreeBook(id);
        if(booksTransInfo.isSuccess() && booksTransInfo.getContent() != null) {
            List<String> transInfo = (List<String>) booksTransInfo.getContent();
            Book rentedBook = mLibrary.getBook(context, id);
            if (rentedBook != null) {
                rentedBook.setOrigin(isLocalOperation ? 4096 : 8192);
                if (!isLocalOperation) {
                    FlurryUtils.sendInfo("bougthBook", new String[]{"bookID", String.valueOf(rentedBook.getId()), "name", rentedBook.getTitle()});
                }
            }
            if(this.addFreeBookToMyBooks(context, rentedBook, BookFacade.TYPE.RENT, transInfo.get(0), transInfo.get(1))) {
                if (!isLocalOperation) {
                    FlurryUtils.sendInfo("tryToBilled", new String[]{"worked", "YES"});
                }
                return Result.valueOf(SUCCESS);
            }
        } else {
            return booksTransInfo;
        }

        return booksTransInfo;
    }

	/**
	 * RENT raises the weekly rent counter for non-free books and sets acquisition type 1, the
	 * value openBook checks before consulting the account state. BUY sets type 2 and leaves the
	 * counter alone. The book is saved locally under the current token, then logged as an
	 * operation in the catalog manager with the same token and download link.
	 */
	public boolean addBookToMyBooks(final Context context, Book book, final TYPE type, final String linkDownload, final String transactionId) {
		if(book == null){
			return(false);
		}
		
		if(type == TYPE.RENT) {
			if (!book.isFree()) {
                mFacade.getDraroren().increaseRentsInWeek(Account.Type.LIBRARY);
			}
            book.setAcquisitionType(1);
		} else {
            book.setAcquisitionType(2);
        }

		this.mMyBooks.saveBook(context, book, mFacade.getDraroren().getToken(), transactionId);
		this.mLibrary.addOperation(context, book.getId(), book.getFormat(), mFacade.getDraroren().getToken(), type, linkDownload);
		return(true);
	}

    /**
     * The type argument is only forwarded to the operation log. The acquisition type is always 1
     * and the weekly counter is never touched, so free books do not count against the rent limit.
     */
    public boolean addFreeBookToMyBooks(final Context context, Book book, final TYPE type, final String linkDownload, final String transactionId) {
        if(book == null){
            return(false);
        }

        book.setAcquisitionType(1);

        this.mMyBooks.saveBook(context, book, context.getString(R.string.anonymous_user_token), transactionId);
        this.mLibrary.addOperation(context, book.getId(), book.getFormat(), context.getString(R.string.anonymous_user_token), type, linkDownload);
        return(true);
    }

	/**
	 * The weekly counter is decremented for non-free books before removal is attempted, so it
	 * drops even when removeBook fails and ERROR is returned. The reading context is cleared for
	 * the book's own owner, not for the current token.
	 */
	public final Result removeBookFromMyBooks(final Context context, LocalBook book, boolean isTransaction) {
        if (! book.isFree()) {
            mFacade.getDraroren().decrementRentsInWeek(Account.Type.LIBRARY);
        }

		//Clean Book contexts...
		mBookContext.removeBookContext(book, book.getOwner());		

		Result result = null;
		if(this.mMyBooks.removeBook(context, book,isTransaction)){
			FlurryUtils.sendInfo("book_return",new String[] {"book_id", String.valueOf(book.getId()), "book_name", book.getTitle()});
			result = Result.valueOf(SUCCESS);
		}
		else{
			result = Result.valueOf(ERROR);
		}
		return(result);
	}

	/**
	 * Search type 2 is not tracked. Any other type sends the query with a label of "title" for a
	 * Book.Title sorter and "author" otherwise.
	 */
	public final Result runLibrarySearch(final int type, final Comparator<? super LibraryBook> sorter, final String query){
		if (type != 2) {
			String sort = "author";
			if (sorter instanceof Book.Title) sort = "title";
			FlurryUtils.sendInfo("search", new String[] {"query", query, "type", sort});
		}
		return(this.mLibrary.searchBook(type, sorter, query));
	}

	/**
	 * Only paid books with acquisition type 1 go through the account check; every other book opens
	 * directly through the reading context. The context's int result is compared with SUCCESS to
	 * build the Result.
	 */
	public Result openBook(final Context context, LocalBook book, final String token){
		Result result = Result.valueOf(SUCCESS);
		//If it is a Rented book and NOT Free
		if((book.getAcquisitionType() == 1) && (!book.isFree())){
			//Ask about the state of the account
			Account.Info info = mFacade.getAccount().getInfo(Account.Type.LIBRARY);

			//Check the state of the subscription
			switch(info.getAccountState()){
				// A cancelled subscription blocks opening. The account state is returned as the
				// content so the caller can tell why.
				case USER_CANCELED :
					//Set the result to be an error carrying the account state.
					result = new Result(ERROR, info.getAccountState());
				break;

				// An invalid account may still open the book when airplane mode is on and the
				// account allows offline access. In that case the server client is told first, and
				// the success content is the offline-access flag. Otherwise the state is returned
				// as an error.
				case INVALID :
					if (NetworkUtil.isPlaneModeON(context) && info.isPlaneModeAccess()){
						mFacade.getDraroren().notAccessPlaneMode(Account.Type.LIBRARY);
						result = (this.mBookContext.openBook(book, token) == SUCCESS) ? new Result(SUCCESS,info.isPlaneModeAccess()) : Result.valueOf(ERROR);
					}else{
						result = new Result(ERROR, info.getAccountState());
					}
				break;

				default:
					result = (this.mBookContext.openBook(book, token) == SUCCESS) ? Result.valueOf(SUCCESS) : Result.valueOf(ERROR); 
				break;
			}
		}else{
			result = (this.mBookContext.openBook(book, token) == SUCCESS) ? Result.valueOf(SUCCESS) : Result.valueOf(ERROR); 
		}
		return result;
	}

	public void closeBook(){
		this.mBookContext.closeBook();
	}

	public boolean isBookOpen(){
		return(this.mBookContext.isBookOpen());
	}
	
	/**
	 * Forwards the status bar visibility and percentage to the reading context.
	 */
	public void getPage(final int statusBarVisibility, final double statusBarPercentage){
		this.mBookContext.getPage(statusBarVisibility, statusBarPercentage);
	}

	public List<String> getTableOfContents(){
		return(this.mBookContext.getTableOfContents());
	}

	public Result getCategoriesList(Context context) {
		return this.mLibrary.getCategoriesList();
	}

	public Result runBookSearch(final String query, final int opt, final ExecutionController ec){
		// The opt argument is not used; the controller is passed so the reading context can run
		// the search under it.
		return(new Result(SUCCESS, this.mBookContext.search(query, ec)));
	}

	public Result isUpdateRequired(Context context){
		// Sends the version name reported by the update manager; deciding whether an update is
		// needed is left to the server result.
		Result result = mFacade.getDraroren().getLatestVersionFromServer(this.mUpdateManager.getCurrentVersionName());
		return(result);
	}

	public Result getRentAccountStatus(final Account.Type type){
		Result ret = mFacade.getDraroren().getAccountStatusFromServer(type);

		// A limit-reached tracking event is sent only when a successful status result carries
		// NUM_MAX_DOWNLOADS_REACHED as its content; the result itself is returned unchanged.
		if (ret != null && ret.isSuccess() && ret.getContent() == Account.State.NUM_MAX_DOWNLOADS_REACHED) {
			//track limit rented books event to Flurry
			FlurryUtils.sendInfo("limitReached");
		}
		return ret;
	}

	public Result openContentTrack(String book_url, int storeId){
		return(new Result(SUCCESS, mFacade.getDraroren().openContentTrack(book_url,storeId)));
	}

	public boolean isAppReadyToExit() {
		// Returns false while the downloader reports a download in progress, so leaving does not
		// cut one off.
		return !mFacade.getDownloader().isDownloadInProgress();
	}

	public Result getBookmarks() {
		FlurryUtils.sendInfo("clickOnBookmarks");
		return new Result(SUCCESS, this.mBookContext.getBookmarks());
	}

	public void saveBookmark(String desc){
		// The bookmark records the chapter and page currently shown by the reading context, so it
		// belongs to whichever book is open.
		VLog.d(TAG, "DBG - Adding Bookmark desc:[" + desc + "] page: [" + this.mBookContext.getChapterAndPage()+"]");
		this.mBookContext.addBookmark(new Bookmark(desc,this.mBookContext.getChapterAndPage()));
	}

	public void deleteBookmark(long idx){
		this.mBookContext.removeBookmark(idx);
	}

	public void editBookmark(long idx, String str){
		VLog.d(TAG, "DBG - Editing Bookmark index:[" + idx +"] description: [" + str +"]");
		this.mBookContext.updateBookmark(idx, str);
	}

	public Link isLink(float x,float y) {
		// Casting truncates the touch coordinates toward zero, for example 12.9 becomes 12, before
		// hit-testing for a link.
		return this.mBookContext.checkTouch((int)x, (int)y);
	}

	public void notifyDownloadStatus(Context ctxt, boolean isSuccess,int bookID, String localFilePath){

		// The status is always stored. Tracking is sent only for ids of zero or more, so a
		// negative id updates local state without an event.
		mMyBooks.setDownloadStatus(ctxt, isSuccess, bookID, localFilePath);
		if(bookID >= 0){
			FlurryUtils.sendInfo("downloadOfBook", new String[] {"worked", isSuccess ? "YES" : "NO"});
		}
	}

	public void notifyLibraryTransactionStatus(Context ctxt, boolean isSuccess,int bookID){
		// Successful transactions are ignored here; a failure is recorded as a failed download
		// with no local file path.
		if (!isSuccess){
			notifyDownloadStatus(ctxt, isSuccess, bookID, null);
        }
	}

    //-----------------------------------------------------------------------------
    //	Import External Books Methods
    //-----------------------------------------------------------------------------

    public Result getListOfFiles(){
        return(new Result(SUCCESS, mExtFilesManager.getFilesToBeImported()));
    }

    public Result importFiles(Context context, List<Integer> listFileToImport){
        // Imported files are stored under the current token when logged in, or under the
        // anonymous-user token otherwise.
        return(new Result(SUCCESS, mExtFilesManager.importFiles(context, listFileToImport, isLogged() ? getToken() : context.getString(R.string.anonymous_user_token))));
    }

    //-----------------------------------------------------------------------------
    //	Login Methods
    //-----------------------------------------------------------------------------

    public String getToken() {
        return mFacade.getDraroren().getToken();
    }

    public boolean isLogged() {
        // Logged in means the server client holds a non-empty token; null or an empty string gives
        // false.
        return !TextUtils.isEmpty(mFacade.getDraroren().getToken());
    }
    
    //-----------------------------------------------------------------------------
    //	Facebook
    //-----------------------------------------------------------------------------

    public Result publishOnFacebook(FacebookPost obj){
    	// Whatever the connector returns is wrapped in a SUCCESS result; callers must inspect the
    	// content to learn the outcome.
    	return(new Result(SUCCESS, FacebookConnector.getInstance().connection(obj)));
    }

	public Result loginFacebook(Activity a) {
		
		return(new Result(SUCCESS, FacebookConnector.getInstance().login(a)));
	}

    //-----------------------------------------------------------------------------
	//	Twitter
	//-----------------------------------------------------------------------------

	public Result publishOnTwitter(Context context, String msg){
		// As with Facebook, the connector's return value becomes the content of a SUCCESS result.
		return (new Result(SUCCESS, TwitterConnector.getInstance().connection(context, msg)));
	}
	
	/***
     * Autenticação OAuth
     */
	public Result getTwitterAthorizationURL() {
		return (new Result(SUCCESS, TwitterConnector.getInstance().getAuthorizationURL()));
	}
	
	/**
	 * Always returns true; the outcome of the access token exchange is not inspected.
	 */
	public Boolean getTwitterAccessToken(TwitterConnector twitt, String oauthVerifier) {
		twitt.getAccessToken(oauthVerifier);
		return true;
	}

	/**
	 * In addBookToMyBooks, RENT selects acquisition type 1 and BUY selects type 2; the value is
	 * also logged as the operation type.
	 */
	public enum TYPE {
		BUY, RENT
	}
}
