/*
 * Keeps the recommended-books list, the recommended categories and a small cache of recently
 * viewed book details, fetching them through DrarorenManager and mirroring recommended books in a
 * content provider table. init loads the stored list, registers for network changes and starts the
 * transaction tracker through setUserId; finish clears lists and stops the tracker. Both
 * recommendation getters refresh from the server when the shared timestamp is over a day old or
 * their list is still null, and only with the network up. Returns and other book operations are
 * saved and handed to the TransactionTracker, which runs on its own thread.
 */
package br.com.draroren.oibookstore.models.book;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.MBooksApplication;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Cache;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.DrarorenManager;
import br.com.draroren.oibookstore.providers.BooksProvider;
import br.com.draroren.oibookstore.providers.table.RecommendedTable;
import br.com.draroren.oibookstore.providers.table.RecommendedTable.RecommendedInfo;
import br.com.draroren.oibookstore.transaction.Operation;
import br.com.draroren.oibookstore.transaction.Return;
import br.com.draroren.oibookstore.transaction.TransactionTracker;
import br.com.draroren.oibookstore.util.MBooksConfig;
import br.com.draroren.oibookstore.util.Utils;

import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public final class LibraryBookManager implements Observer {

	/*
	 * *******************************************************************************************************************************
	 * 
	 * STATIC
	 * 
	 * *******************************************************************************************************************************
	 */
	private static final String TAG = "LibraryManager";

	private static LibraryBookManager INSTANCE = null;

	/**
	 * Lazily creates the single shared instance under the class lock.
	 */
	public static synchronized LibraryBookManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new LibraryBookManager();
		return INSTANCE;
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86400000; a stored update older than this marks the recommendations
	 * stale.
	 */
	private static final int ONE_DAY_IN_MILLISECONDS = 86400000;

	/**
	 * Preferences file holding the time of the last recommendations refresh.
	 */
	private static final String PREFS_STATUS = "RecommendedStatusFile";

	/**
	 * Capacity passed to the cache of recently viewed details.
	 */
	private static final int LIBRARY_BOOKS_VIEWED_CACHE = 5;

	/*
	 * *******************************************************************************************************************************
	 * 
	 * NON-STATIC
	 * 
	 * *******************************************************************************************************************************
	 */
	private List<LibraryBook> mRecommendations = null;

	/**
	 * Null until the first category fetch; after one it is never null again, even if that fetch
	 * failed.
	 */
	private List<RecommendedCategory> mCategoryRecommendations;

	/**
	 * Filled by getBookDetails and read by getBook, so a book viewed again can come from memory.
	 */
	private final Cache<Integer, LibraryBook> mLastBooksViewed = new Cache<Integer, LibraryBook>(
			LIBRARY_BOOKS_VIEWED_CACHE);

	private final DrarorenManager mDraroren = DrarorenManager.getInstance();

	/**
	 * Runnable that processes queued operations and returns; its thread is started by setUserId.
	 */
	private final TransactionTracker mTracker = new TransactionTracker();

	private String mToken;

	private Thread mTrackerThread;

	/**
	 * Last network state, set in init and by update; volatile so writes from update are seen by
	 * other threads.
	 */
	private volatile boolean mIsNetworkAvailable;

	/**
	 * Read by update to decide whether to wake a thread waiting on this object.
	 */
	private volatile boolean mIsWaitingNotification;

	private LibraryBookManager() {

	}

	/**
	 * Order matters: the stored list is loaded, the network state taken and the observer added
	 * before the tracker is initialised and its thread started by setUserId. The last logged-in
	 * user is used, or the anonymous token string when there is none.
	 */
	public void init(Context context) {
		loadRecommendedBooksFromDB(context);

		mIsNetworkAvailable = NetworkUtil.isNetworkAvailable(context);
		NetworkManager.getInstance(context).addObserver(this);

		mTracker.init(context);
		String lastUser = ((MBooksApplication) context.getApplicationContext()).getLastLoggedUser();

		if (!TextUtils.isEmpty(lastUser)) {
			setUserId(lastUser);
		} else {
			setUserId(context.getString(R.string.anonymous_user_token));
		}
	}

	/**
	 * Clears the recommended list and the viewed cache in memory but leaves the table rows, stops
	 * the tracker and interrupts its thread if still running, then unregisters from
	 * NetworkManager. It expects setUserId to have set mTrackerThread.
	 */
	public void finish(Context context) {
		if (mRecommendations != null && !mRecommendations.isEmpty()) {
			mRecommendations.clear();
		}
		mLastBooksViewed.clear();

		mTracker.stopTracker();
		if (mTrackerThread.isAlive()) {
			mTrackerThread.interrupt();
		}

		NetworkManager.getInstance(context).deleteObserver(this);
	}

	/**
	 * The first non-empty token also starts the tracker thread; later non-empty tokens only
	 * replace mToken, and since mToken is never set back to empty the thread is started at most
	 * once. An empty token is logged and ignored in both cases.
	 */
	public synchronized void setUserId(String userToken) {
		if (TextUtils.isEmpty(mToken)) {
			if (TextUtils.isEmpty(userToken)) {
				Log.e(TAG, "DBG - Trying to set an empty user token");
			} else {
				mToken = userToken;

				mTrackerThread = new Thread(mTracker, mTracker.getThreadName());
				mTrackerThread.start();
			}
		} else {
			if (TextUtils.isEmpty(userToken)) {
				Log.e(TAG, "DBG - Trying to set an empty user token");
			} else {
				mToken = userToken;
			}
		}
	}

	/**
	 * Leaves mRecommendations null when the table has no rows, which makes getRecommendedBooks
	 * refetch.
	 */
	private final void loadRecommendedBooksFromDB(Context context) {
		mRecommendations = queryDB(context);
	}

	/**
	 * Returns the list as it stands, which may be null or stale when the network is down. The
	 * timestamp is shared with getRecommendedCategories, so a refresh here also marks the
	 * categories fresh for a day once their list is loaded.
	 */
	public final Result getRecommendedBooks(Context context, Comparator<? super LibraryBook> comparator) {
		if (!isDBSyncedWithDraroren(context) || mRecommendations == null) {
			if (NetworkUtil.isNetworkAvailable(context)) {
				loadBooksFromLibrary(context);
				// The timestamp is stored whatever the fetch returned.
				updateDrarorenSyncTimestamp(context);
			}
		}
		return new Result(0, mRecommendations);
	}

	public final Result getRecommendedCategories(Context context, Comparator<? super LibraryBook> comparator) {
		if (!isDBSyncedWithDraroren(context) || mCategoryRecommendations == null) {
			if (NetworkUtil.isNetworkAvailable(context)) {
				loadCategoriesFromLibrary(context);
				updateDrarorenSyncTimestamp(context);
			}
		}
		return new Result(0, mCategoryRecommendations);
	}

	/**
	 * Replaces the categories with a new list; after a failed fetch it is empty rather than null,
	 * so the null check in getRecommendedCategories does not fire again.
	 */
	private final void loadCategoriesFromLibrary(Context context) {
		final Result result = mDraroren.getRecommendedBooks();

		final List<RecommendedCategory> toBeDownloaded = result.isSuccess() ? (List<RecommendedCategory>) result
				.getContent() : null;
		mCategoryRecommendations = new ArrayList<RecommendedCategory>();
		if (toBeDownloaded != null) {
			mCategoryRecommendations.addAll(toBeDownloaded);
		}
	}

	/**
	 * Merges the featured list from the server with the stored one by id, touching only rows that
	 * changed. With stored {1,2,3} and fetched {2,3,4}: common is {2,3}, book 1 is deleted from
	 * the table, book 4 inserted, and the list becomes {4,2,3}, new books first. A failed fetch
	 * leaves list and table as they were.
	 */
	private final void loadBooksFromLibrary(Context context) {
		final Result result = mDraroren.getBooksFilteredBy(DrarorenManager.VALUE_FEATURED_LIST.getValue());

		List<LibraryBook> toBeDownloaded = result.isSuccess() ? (List<LibraryBook>) result.getContent() : null;

		if (mRecommendations != null && toBeDownloaded != null) {
			List<LibraryBook> booksInCommon = new ArrayList<LibraryBook>(mRecommendations);
			// retainAll uses LibraryBook.equals, so books match on id alone.
			booksInCommon.retainAll(toBeDownloaded);

			if (!booksInCommon.isEmpty()) {
				toBeDownloaded.removeAll(booksInCommon);
				mRecommendations.removeAll(booksInCommon);
			}

			// What is left in mRecommendations here is only books the server no longer lists.
			if (!mRecommendations.isEmpty()) {
				deleteDB(context, mRecommendations);
				mRecommendations.clear();
			}

			if (!toBeDownloaded.isEmpty()) {
				insertDB(context, toBeDownloaded);
				mRecommendations.addAll(toBeDownloaded);
			}

			if (!booksInCommon.isEmpty()) {
				mRecommendations.addAll(booksInCommon);
			}
		} else if (toBeDownloaded != null && !toBeDownloaded.isEmpty()) {
			insertDB(context, toBeDownloaded);
			mRecommendations = new ArrayList<LibraryBook>();
			mRecommendations.addAll(toBeDownloaded);
		}
	}

	/**
	 * Fetches details from the server on each call; the cover is copied from a recommended book
	 * with the same id when present, else loaded through DrarorenManager. A successful result goes
	 * into the viewed cache; a failure returns null and caches nothing.
	 */
	public final LibraryBook getBookDetails(Context context, int id) {
		final Result result = mDraroren.getBookDetails(id);
		LibraryBook content = result.isSuccess() ? (LibraryBook) result.getContent() : null;

		if (content != null) {
			boolean coverFound = false;
			if (mRecommendations != null) {
				for (LibraryBook tmp : mRecommendations) {
					if (tmp.getId() == id) {
						content.setCoverImage(tmp.getCoverImage());
						coverFound = true;
						break;
					}
				}
			}
			if (!coverFound) {
				mDraroren.loadBookCoverImage(content);
			}

			mLastBooksViewed.put(content.getId(), content);
		}
		return content;
	}

	/**
	 * Sorts a successful result's list in place with the comparator and returns the same Result
	 * object.
	 */
	public final Result searchBook(int type, Comparator<? super LibraryBook> comparator, String text) {
		Result result = mDraroren.searchBooks(type, text);
		if (result.isSuccess()) {
			List<LibraryBook> list = (List<LibraryBook>) result.getContent();
			if (list != null)
				Collections.sort(list, comparator);
		}
		return result;
	}

	public void returnRentedBook(Context context, int bookId, int format) {
		addReturn(context, bookId, format);
	}

	/**
	 * Stale when more than a day has passed since the stored time, while exactly one day still
	 * counts as synced; a missing entry reads as 0, so it counts as stale.
	 */
	private boolean isDBSyncedWithDraroren(Context context) {
		boolean isSynced = false;
		SharedPreferences settings = context.getSharedPreferences(PREFS_STATUS, 0);
		long lastUpdate = settings.getLong("lastRecommendedBooksUpdate", 0);
		long today = Utils.getCurrentDateInMillis();

		if (MBooksConfig.Logging) {
			Log.d(TAG, "DBG - Checking if last update: [" + lastUpdate + "] is equal to today: [" + today + "]");
		}

		if ((today - lastUpdate) <= ONE_DAY_IN_MILLISECONDS) {
			isSynced = true;
		}
		return isSynced;
	}

	private void updateDrarorenSyncTimestamp(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_STATUS, 0);
		SharedPreferences.Editor editor = settings.edit();
		long today = Utils.getCurrentDateInMillis();

		if (MBooksConfig.Logging) {
			Log.d(TAG, "DBG - Saving library books date: " + today);
		}

		editor.putLong("lastRecommendedBooksUpdate", today);
		editor.commit();
	}

	/**
	 * Writes one row per book with id, title, author and cover URL in a single bulkInsert; a null
	 * or empty list writes nothing.
	 */
	private void insertDB(Context context, List<LibraryBook> recommendations) {
		if (recommendations != null && recommendations.size() != 0) {
			ContentResolver cr = context.getContentResolver();
			final ContentValues[] values = new ContentValues[recommendations.size()];

			for (int i = 0; i < recommendations.size(); i++) {
				LibraryBook tmp = recommendations.get(i);

				if (MBooksConfig.Logging) {
					Log.d(TAG, "DBG - Saving at DB the following book: " + tmp.getTitle());
				}

				final ContentValues content = new ContentValues();
				content.put(RecommendedInfo.BOOK_ID.getColumnName(), tmp.getId());
				content.put(RecommendedInfo.TITLE.getColumnName(), tmp.getTitle());
				content.put(RecommendedInfo.AUTHOR.getColumnName(), tmp.getAuthor());
				content.put(RecommendedInfo.COVER_URL.getColumnName(), tmp.getCoverImageURL());

				values[i] = content;
			}
			cr.bulkInsert(BooksProvider.CONTENT_URI_RECOMMENDED, values);
		}
	}

	/**
	 * Reads every row into LibraryBooks, decoding the stored cover blob into a bitmap when
	 * present. Returns null when the query gives no cursor or no rows, never an empty list.
	 */
	private List<LibraryBook> queryDB(Context context) {
		List<LibraryBook> recommendations = null;
		ContentResolver cr = context.getContentResolver();
		final Cursor cursor = cr.query(BooksProvider.CONTENT_URI_RECOMMENDED, RecommendedTable.ALL_FIELDS, null, null,
				null);

		if (cursor != null) {
			final int id = cursor.getColumnIndex(RecommendedInfo.BOOK_ID.getColumnName());
			final int title = cursor.getColumnIndex(RecommendedInfo.TITLE.getColumnName());
			final int author = cursor.getColumnIndex(RecommendedInfo.AUTHOR.getColumnName());
			final int coverUrl = cursor.getColumnIndex(RecommendedInfo.COVER_URL.getColumnName());
			final int coverImg = cursor.getColumnIndex(RecommendedInfo.COVER_IMG.getColumnName());

			if (cursor.moveToFirst()) {
				recommendations = new ArrayList<LibraryBook>(cursor.getCount());

				do {
					LibraryBook recommendation = new LibraryBook();
					recommendation.setId(cursor.getInt(id));
					recommendation.setTitle(cursor.getString(title));
					recommendation.setAuthor(cursor.getString(author));
					recommendation.setCoverImageURL(cursor.getString(coverUrl));

					byte[] data = cursor.getBlob(coverImg);
					if (data != null) {
						recommendation.setCoverImage(BitmapFactory.decodeByteArray(data, 0, data.length));
					} else {
						recommendation.setCoverImage(null);
					}

					recommendations.add(recommendation);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} else {
			Log.e(TAG, "DBG - The Recommended DB is empty.");
		}
		return recommendations;
	}

	/**
	 * Deletes each book by appending its id to the table URI, so id 42 gives ".../42", with one
	 * provider call per book.
	 */
	private void deleteDB(Context context, List<LibraryBook> booksToRemove) {
		ContentResolver cr = context.getContentResolver();

		if (booksToRemove != null) {
			for (LibraryBook book : booksToRemove) {
				cr.delete(Uri.withAppendedPath(BooksProvider.CONTENT_URI_RECOMMENDED, String.valueOf(book.getId())),
						null, null);
			}
		}
	}

	/**
	 * Serves from the viewed cache when it holds the id; otherwise getBookDetails fetches the book
	 * and caches it.
	 */
	public LibraryBook getBook(Context context, int id) {
		LibraryBook result = null;
		if (mLastBooksViewed.size() > 0 && mLastBooksViewed.containsKey(id)) {
			result = mLastBooksViewed.get(id);
		} else {
			result = getBookDetails(context, id);
		}
		return result;
	}

	public Result getCategoriesList() {
		return mDraroren.getCategoriesList();
	}

	/**
	 * Adiciona uma nova transaçao a lista de transaçoes a serem processadas.
	 * 
	 * @param bookId
	 *            id do livro para Transaçao.
	 * 
	 * @param format
	 *            formato do livro para Transaçao.
	 * 
	 * @param token
	 *            token de usuario para Transaçao.
	 * 
	 * @param type
	 *            tipo de Transaçao.
	 * 
	 * @param link
	 *            link da Transaçao.
	 */
	public void addOperation(Context context, int bookId, int format, String token, BookFacade.TYPE type, String link) {
		// op.exists checks the stored operations, so a duplicate is neither saved nor queued
		// again; saving comes before queueing.
		final Operation op = new Operation(bookId, format, 0, token, type, link, 0);
		if (!op.exists(context)) {
			op.saveOperation(context);
			VLog.d(TAG, "DBG - Adding book operation to TransactionTracker.");
			mTracker.addTransaction(op);
		}
	}

	/**
	 * Adiciona uma nova transaçao a lista de livros para devoluçao.
	 * 
	 * @param bookId
	 *            id do livro para devoluçao.
	 * @param format
	 *            formato do livro para devoluçao.
	 */
	public void addReturn(Context context, int bookId, int format) {
		// Uses the account token, or the anonymous token string when the account has none.
		final Return dev = new Return(bookId, TextUtils.isEmpty(Account.getInstance().getToken()) ? context
				.getString(R.string.anonymous_user_token) : Account.getInstance().getToken(), format, 0);
		// A return already stored is neither saved nor queued a second time.
		if (!dev.exists(context)) {
			dev.saveReturn(context);
			if (MBooksConfig.Logging) {
				Log.d(TAG, "DBG - Adding book to be removed to TransactionTracker.");
			}
			mTracker.addTransaction(dev);
		}
	}

	/**
	 * Takes only NetworkManager notifications carrying a Boolean. notify must be called while
	 * holding this object's monitor, hence the synchronized block; it wakes one waiting thread
	 * only when a waiter is flagged and the network is up.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof NetworkManager) {
			if (data != null) {
				synchronized (this) {
					mIsNetworkAvailable = (Boolean) data;

					if (mIsWaitingNotification && mIsNetworkAvailable) {
						notify();
					}
				}
			}
		}
	}
}
