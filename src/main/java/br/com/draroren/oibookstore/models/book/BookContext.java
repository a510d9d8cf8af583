/*
 * Keeps the state of the one book being read and links it to the content manager and the app's
 * content provider. openBook picks an owner key and a format, loads or creates the stored reading
 * configuration and bookmarks, then opens the file and registers as an observer. From then on the
 * content manager's navigation updates arrive in update, which saves the reading position back.
 * Every database call goes through the Context given to init, so init must run before any book is
 * opened. Viewport, table-of-contents and search calls go to the content manager, and touches are
 * checked against the cached link map.
 */
package br.com.draroren.oibookstore.models.book;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.interfaces.ContextChangeListener;
import br.com.draroren.oibookstore.interfaces.ExecutionController;
import br.com.draroren.oibookstore.interfaces.PresenterCallback;
import br.com.draroren.oibookstore.models.Bookmark;
import br.com.draroren.oibookstore.models.Link;
import br.com.draroren.oibookstore.models.content.ContentAbstract;
import br.com.draroren.oibookstore.models.content.ContentManager;
import br.com.draroren.oibookstore.providers.BooksProvider;
import br.com.draroren.oibookstore.providers.table.BookmarkTable;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Built once, eagerly, when the class loads, and reached only through getInstance because the
 * constructor is private.
 */
public final class BookContext implements Observer {
	private static final String TAG = "BookContext";
																
	private static BookContext mInstance = new BookContext();
																				
	private Context mContext;
	
	/**
	 * Folder format; init fills the placeholder with the app's external media path.
	 */
	private static final String BOOK_STORAGE_LOCATION = "%s/books";

	/**
	 * These three values are the only ones ever stored in mBookMimeType. UNKNOWN is set by reset
	 * and stays until openBook picks PDF or EPUB.
	 */
	public static final int EPUB_MIME_TYPE = 1,
		PDF_MIME_TYPE = 0,
		UNKNOWN_MIME_TYPE = 2;

	/**
	 * The whole part is the chapter and the fraction is the position within it, as built in
	 * update: page 5 of 20 in chapter 3 gives 3.25. It is loaded from and saved to the
	 * last_page_read column.
	 */
	private double mChapterAndPage;

	/**
	 * mFormatConfigID is the id of the row in the PDF or EPUB config table that the book's
	 * bookconfig row points to through config_format.
	 */
	private int mFormatConfigID,
		mCurrentPageNumber,
		mTotalOfPages,
		mBookMimeType,
		mSelectedTOCItem;
    
    /**
     * Key for config rows and bookmarks: the caller's owner, or the book's own id for free and
     * imported books.
     */
    private String mOwner;
	private boolean mIsPageInfoAvailable, mIsScalable, mIsTranslatable, mIsScrollable;

	/**
	 * Final and reused: reset zeroes it in place, and getPageTranslation returns this same object.
	 */
	private final Point mPageTranslation = new Point(0,0);

	private LocalBook mBook;

	/**
	 * The add, remove and rename paths lock on this list before changing it.
	 */
	private final ArrayList<Bookmark> mBookmarks = new ArrayList<Bookmark>();

	private final ArrayList<Link> mMapOfLinks = new ArrayList<Link>();

	private ContentManager mContentManager;

	private ContextChangeListener mListener;

	public final static BookContext getInstance() {
		return mInstance;
	}

	private BookContext() {
		mContentManager = ContentManager.getInstance();
		reset();
	}

	/**
	 * Clears the flags, format, owner, book and cached lists. The page counters and the listener
	 * are left as they are; loadBookConfig zeroes the reading position on the next open.
	 */
	public void reset() {
		mIsScalable = false;
		mIsTranslatable = false;
		mIsScrollable = false;
		mBookMimeType = UNKNOWN_MIME_TYPE;
		mPageTranslation.set(0, 0);
		mBook = null;
        mOwner = null;
		mFormatConfigID = 0;
		mBookmarks.clear();
		mMapOfLinks.clear();
	}

	/**
	 * Stores the Context used by every later provider call and creates the books folder under the
	 * app's external media path.
	 */
	public void init(Context ctx) {
		mContext = ctx;

		FileUtil.createDir(String.format(BOOK_STORAGE_LOCATION, FileUtil.getExternalMediaAppPath(mContext)));
	}

	public void finish(Context ctx) {

	}

	/**
	 * The owner key and format must be set before loadBookConfig, because its queries filter by
	 * owner and pick the PDF or EPUB table by format. Any open book is closed first so its
	 * observer registration and content are released. The error code from openContent is returned
	 * as is, and the observer is registered whatever that code is.
	 */
	public int openBook(LocalBook book, String owner) {
		if(mBook != null) {
			closeBook();
		}

		mBook = book;
        // Free and imported books are keyed by their own id instead of the given owner, so their
        // stored position and bookmarks are shared by every owner, signed in or not.
        mOwner = (mBook.isFree() || mBook.getAcquisitionType() == Book.ACQUISITION_TYPE_IMPORT) ? String.valueOf(book.getId()) : owner;
		// Format 256 means PDF; every other format value is treated as EPUB.
		mBookMimeType = (mBook.getFormat() == 256) ? PDF_MIME_TYPE : EPUB_MIME_TYPE;

		loadBookConfig();

		// The configuration is already loaded at this point, so mChapterAndPage holds the restored
		// position when the file is opened.
		final int errorCode = mContentManager.openContent(mContext, new File(mBook.getEbookPath()), mBook.getPassword());
		mContentManager.registerObserver(this);
		return errorCode;
	}

	/**
	 * reset runs before the content is closed, so isBookOpen reports false from here on.
	 */
	public void closeBook() {
		reset();
		mContentManager.unregisterObserver(this);
		mContentManager.closeContent();
	}

	public boolean isBookOpen() {
		return mBook != null;
	}

	public Book getBook() {
		return mBook;
	}

	public int getMimeType() {
		return mBookMimeType;
	}

	public int getCurrentPage() {
		return mCurrentPageNumber;
	}

	public void setCurrentPage(int currentPage) {
		mCurrentPageNumber = currentPage;
	}
	
	public double getChapterAndPage() {
		return mChapterAndPage;
	}

	/**
	 * The position is written to the database before the field changes. This needs an open book,
	 * because the row is matched by book id and owner key.
	 */
	public void setChapterAndPage(double value) {
		VLog.d(TAG, "DBG - We are trying to store the following value:"+value);
		saveCurrentPageToDB(value);
		mChapterAndPage = value;
	}

	public int getTotalOfPages() {
		return mTotalOfPages;
	}

	public void setTotalOfPages(int totalOfPages) {
		mTotalOfPages = totalOfPages;
	}

	public void setFontSize(int size) {
	}

	public boolean isScalable() {
		return mIsScalable;
	}

	public boolean isTranslatable() {
		VLog.d(TAG, "DBG - Returning is translatable equal to: ["+mIsScalable+"]");
		return mIsTranslatable;
	}

	public boolean isScrollable() {
		return mIsScrollable;
	}

	public Point getPageTranslation() {
		return mPageTranslation;
	}

	/**
	 * Updates the scroll/scale/translation flags for the new display
	 * orientation and passes the page dimensions and presenter on.
	 * 
	 * @param displayDimensions the display size; adjusted for PDF books in landscape mode
	 */
	public void notifyViewportChange(PresenterCallback pc, Handler presenterHandler, Point displayDimensions) {
		// Landscape turns translation and scaling off and allows scrolling only for PDF. Portrait
		// turns scrolling off and allows translation and scaling only for PDF. A square display
		// leaves all three flags as they were, yet the dimensions and presenter are still passed
		// on.
		if(displayDimensions.x > displayDimensions.y) {
			VLog.d(TAG, "DBG - We are in landscape mode.");
			// For PDF the height becomes width squared over height in integer math: 1280x720
			// becomes 1280x2275 (1638400/720, truncated). This changes the caller's Point in
			// place.
			if(mBookMimeType == PDF_MIME_TYPE) {
				// PDF pages are rendered taller than the display so they can be scrolled.
				displayDimensions.set(displayDimensions.x,
						displayDimensions.x*displayDimensions.x/displayDimensions.y);
				mIsScrollable = true;
			} else {
				mIsScrollable = false;
			}

			mIsTranslatable = false;
			mIsScalable = false;
		} else if(displayDimensions.x < displayDimensions.y) {
			VLog.d(TAG, "DBG - We are in portrait mode.");
			if(mBookMimeType == PDF_MIME_TYPE) {
				VLog.d(TAG, "DBG - Reading a PDF book.");
				mIsTranslatable = true;
				mIsScalable = true;
			} else {
				VLog.d(TAG, "DBG - Reading an ePUB book.");
				mIsTranslatable = false;
				mIsScalable = false;
			}

			mIsScrollable = false;
		} else {
			Log.e(TAG, "DBG - Square display... not supported yet.");
		}
		
		VLog.d(TAG, "DBG - Calling to store scale factor from >> notifyViewportChange <<");
		// setPageDimensions gets the possibly enlarged height, and only then is the presenter set.
		setPageDimensions(displayDimensions.x, displayDimensions.y);
		
		setPresenter(pc, presenterHandler);
	}

	/**
	 * Starting position used when no stored config exists; startBookContext then stores this zero
	 * page as the last page read.
	 */
	private void loadDocumentDefaultConfig() {
		mCurrentPageNumber = 0;
		mChapterAndPage = 0;
	}

	/**
	 * Creates the stored config for a book seen for the first time under this owner key. It first
	 * inserts a format row with default values, then a bookconfig row that links the book id,
	 * owner, last page and that format row.
	 */
	private void startBookContext() {
		VLog.d(TAG, "Starting book context.");
		ContentResolver cr = mContext.getContentResolver();
		ContentValues cv = new ContentValues();
		Uri uri = null;

		if(mBookMimeType == BookContext.PDF_MIME_TYPE) {
            cv.put(BooksProvider.BookConfigPDF.SCALE_IN_PORTRAIT.getColumnName(), 1); // Default scale.
            cv.put(BooksProvider.BookConfigPDF.TRANSLATION_POINT_X.getColumnName(), mPageTranslation.x); // Default translation.
            cv.put(BooksProvider.BookConfigPDF.TRANSLATION_POINT_Y.getColumnName(), mPageTranslation.y);
            uri = cr.insert(BooksProvider.CONTENT_URI_BOOK_CONFIG_PDF, cv);
        } else {
            cv.put(BooksProvider.BookConfigEPUB.MARGIN_HORIZONTAL.getColumnName(), 5); // Default horizontal margin.
			cv.put(BooksProvider.BookConfigEPUB.MARGIN_VERTICAL.getColumnName(), 5); // Default vertical margin.
			uri = cr.insert(BooksProvider.CONTENT_URI_BOOK_CONFIG_EPUB, cv);
        }

        // The new format row id is taken from the second path segment of the returned URI, so a
        // path like /table/7 gives 7.
        mFormatConfigID = Integer.valueOf(uri.getPathSegments().get(1));
        cv.clear();
        cv.put(BooksProvider.BookConfig.BOOK_ID.getColumnName(), mBook.getId());
        cv.put(BooksProvider.BookConfig.OWNER.getColumnName(), mOwner);
        cv.put(BooksProvider.BookConfig.LAST_PAGE_READ.getColumnName(), mCurrentPageNumber);
        cv.put(BooksProvider.BookConfig.CONFIG_FORMAT.getColumnName(), mFormatConfigID);

        cr.insert(BooksProvider.CONTENT_URI_BOOK_CONFIG, cv);
		VLog.d(TAG, "DBG - Exiting book context.");
	}

	/**
	 * Resets the position to zero, then looks up the joined bookconfig and format rows for this
	 * book id and owner key. A found row restores the format row id and last page read. No row, or
	 * a null cursor, creates a fresh config instead. With UNKNOWN format neither branch runs.
	 * Bookmarks are loaded last for the same key in every case.
	 */
	public void loadBookConfig() {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;
		int idIdx = 0;
		int lastPageIdx = 0;

		loadDocumentDefaultConfig();
		
		if(mBookMimeType == PDF_MIME_TYPE) {
			cursor = cr.query(BooksProvider.CONTENT_URI_RAW_QUERY, 
							null, 
							"SELECT " +
                                "bcg.last_page_read, " +
                                "bcgpdf._id, " +
                                "bcgpdf.scale_portrait,  " +
                                "bcgpdf.translation_x, " +
                                "bcgpdf.translation_y " +
                           "FROM bookconfig bcg INNER JOIN bookconfigpdf bcgpdf ON bcg.config_format=bcgpdf._id " +
                           "WHERE bcg.book_id=? and bcg.owner=?", 
							new String[]{String.valueOf(mBook.getId()), mOwner}, 
							null);			
				
            if(cursor != null) {
            	VLog.d(TAG, "Cursor IS NOT NULL.");
            	if(cursor.moveToFirst()) {
            		idIdx = cursor.getColumnIndex(BooksProvider.BookConfigEPUB.ID.getColumnName()); // Alias for rawquey
            		lastPageIdx = cursor.getColumnIndex(BooksProvider.BookConfig.LAST_PAGE_READ.getColumnName()); // Alias for rawquey
            		
            		mFormatConfigID = cursor.getInt(idIdx);
            		mChapterAndPage = cursor.getDouble(lastPageIdx);
            	}  else {
            		VLog.d(TAG, "Adding a new config to DB.");
                    startBookContext();
                }
            	
            	cursor.close();
            } else {
            	VLog.d(TAG, "Cursor is NULL, adding a new config to DB.");
            	startBookContext();
            }
		} else if(mBookMimeType == EPUB_MIME_TYPE) {
			cursor = cr.query(BooksProvider.CONTENT_URI_RAW_QUERY,
					null,
					"SELECT " +
							"bcg.last_page_read, " +
							"bcgepub._id, " +
							"bcgepub.margin_vertical, " +
							" bcgepub.margin_horizontal " +
                           "FROM bookconfig bcg INNER JOIN bookconfigepub bcgepub ON bcg.config_format=bcgepub._id " +
                           "WHERE bcg.book_id=? and bcg.owner=?",
					new String[]{String.valueOf(mBook.getId()), mOwner},
					null);

			if(cursor != null) {
				if(cursor.moveToFirst()) {
                    idIdx = cursor.getColumnIndex(BooksProvider.BookConfigEPUB.ID.getColumnName()); // Alias for rawquey
                    lastPageIdx = cursor.getColumnIndex(BooksProvider.BookConfig.LAST_PAGE_READ.getColumnName()); // Alias for rawquey

					mFormatConfigID = cursor.getInt(idIdx);
                    mChapterAndPage = cursor.getDouble(lastPageIdx);
					VLog.d(TAG, "Last page read: "+ mChapterAndPage);
				} else {
					VLog.d(TAG, "DBG - Adding a new config to DB.");
					startBookContext();
				}

				cursor.close();
			} else {
                startBookContext();
			}
		}
		loadBookmarks();
	}

	/**
	 * Passes the page dimensions on to the content manager.
	 * 
	 * @param width
	 * @param height
	 */
	public void setPageDimensions(int width, int height) {
		mContentManager.setConfiguration(0, width, height);
	}
	
	public void setTheme() {
		mContentManager.setConfiguration(9);
	}
	
	/**
	 * Set the presenter to be used while rendering the content 
	 * 
	 * @param pc
	 * @param presenter
	 */
	public void setPresenter(PresenterCallback pc, Handler presenter) {
		mContentManager.setConfiguration(pc, presenter);
	}
	
	/**
	 * Updates the bookconfig rows matched by BOOK_CONTEXT_ID with the book id and owner key; a
	 * result of zero only logs "not saved".
	 */
	private void saveCurrentPageToDB(double page) {
		ContentResolver cr = mContext.getContentResolver();
        ContentValues cv = new ContentValues();
        int result = 0;
        
        cv.put(BooksProvider.BookConfig.LAST_PAGE_READ.getColumnName(), page);
        result = cr.update(BooksProvider.CONTENT_URI_BOOK_CONFIG, cv, 
        		BooksProvider.BOOK_CONTEXT_ID, new String[] { String.valueOf(mBook.getId()), mOwner });
        
        VLog.d(TAG, "DBG - Current page "+((result > 0) ? "saved with success." : "not saved."));
	}

	/**
	 * Uses the same owner rule as openBook, so free and imported books are removed under their own
	 * id. The format row is deleted first, and the bookconfig row only if that removed something.
	 * Success is logged when at least two rows were removed in total.
	 */
	public void removeBookContext(LocalBook book, String owner) {
		ContentResolver cr = mContext.getContentResolver();
		final String[] primaryKey = {String.valueOf(book.getId()),
				(book.isFree() || book.getAcquisitionType() == Book.ACQUISITION_TYPE_IMPORT) ? String.valueOf(book.getId()) : owner};
        int result;

        // Format 512 selects the EPUB table; every other format is handled as PDF.
        if(book.getFormat() == 512) {
            result = cr.delete(BooksProvider.CONTENT_URI_BOOK_CONFIG_EPUB, BooksProvider.DELETE_BOOK_CONFIG_EPUB, primaryKey);
        } else {
            result = cr.delete(BooksProvider.CONTENT_URI_BOOK_CONFIG_PDF, BooksProvider.DELETE_BOOK_CONFIG_PDF, primaryKey);
        }

		//TODO check id cr.delete lead to a cascata deletion.
        if(result > 0) {
            result += cr.delete(BooksProvider.CONTENT_URI_BOOK_CONFIG, BooksProvider.BOOK_CONTEXT_ID, primaryKey);
        }

        VLog.d(TAG, "DBG - Book "+((result >= 2) ? "deleted with success.": "not deleted."));
	}

	/**
	 * Stores the bookmark under the open book and owner key. When the insert returns a URI, the
	 * bookmark's index is set from the URI's id and the bookmark is cached. If the insert returns
	 * null, the index is unchanged and nothing is cached.
	 */
	public void addBookmark(Bookmark bkm) {
		ContentResolver cr = mContext.getContentResolver();
		ContentValues cv = new ContentValues();

		cv.put(BookmarkTable.BookmarkInfo.OWNER.getColumnName(), mOwner);
		cv.put(BookmarkTable.BookmarkInfo.BOOK_ID.getColumnName(), mBook.getId());
		cv.put(BookmarkTable.BookmarkInfo.DESCRIPTION.getColumnName(), bkm.getDescription());
		cv.put(BookmarkTable.BookmarkInfo.PAGE_NUMBER.getColumnName(), bkm.getPage());

		Uri bookmark = cr.insert(BooksProvider.CONTENT_URI_BOOKMARK, cv);

		if(bookmark != null) {
			bkm.setIndex(ContentUris.parseId(bookmark));
			if(TextUtils.isEmpty(bkm.getDescription())) {
				// Only the in-memory bookmark gets the default text, numbered by its database
				// index. The stored description stays empty.
				bkm.setDescription(String.format(mContext.getString(R.string.str_default_bookmark), bkm.getIndex()));
			}

			synchronized (mBookmarks) {
				mBookmarks.add(bkm);
			}
		}
	}

	/**
	 * The cached bookmark is removed only when the database delete matched rows, so memory follows
	 * storage. The loop stops right after the removal, so the for-each iterator never moves on
	 * over the changed list.
	 */
	public void removeBookmark(long bookmarkIndex) {
		final ContentResolver cr = mContext.getContentResolver();

		if(cr.delete(BooksProvider.CONTENT_URI_BOOKMARK, 
				BookmarkTable.SELECTION_BOOKMARK_INDEX, 
				new String[]{mOwner, String.valueOf(mBook.getId()), String.valueOf(bookmarkIndex)}) > 0) {

			synchronized (mBookmarks) {
				for(Bookmark bookmark : mBookmarks) {
					if(bookmark.getIndex() == bookmarkIndex) {
						mBookmarks.remove(bookmark);
						break;
					}
				}
            }
		}
	}

	/**
	 * The database gets the description as given, empty included. The cached bookmark gets the
	 * default numbered text when it is empty: an empty name for bookmark 4 shows the default
	 * string formatted with 4. Nothing changes in memory if the update matches no row.
	 */
	public void updateBookmark(long bookmarkIndex, String bookmarkDesc) {
		final ContentResolver cr = mContext.getContentResolver();
		final ContentValues cv = new ContentValues();
		String bkmDesc = bookmarkDesc;

		cv.put(BookmarkTable.BookmarkInfo.DESCRIPTION.getColumnName(), bookmarkDesc);

		if(TextUtils.isEmpty(bookmarkDesc)) {
			bkmDesc = String.format(mContext.getString(R.string.str_default_bookmark), bookmarkIndex);
		}

		if(cr.update(BooksProvider.CONTENT_URI_BOOKMARK,
				cv,
				BookmarkTable.SELECTION_BOOKMARK_INDEX,
				new String[]{mOwner, String.valueOf(mBook.getId()), String.valueOf(bookmarkIndex)}) > 0) {

			synchronized (mBookmarks) {
				for(Bookmark bookmark : mBookmarks) {
					if(bookmark.getIndex() == bookmarkIndex) {
						bookmark.setDescription(bkmDesc);
						break;
					}
				}
            }
		}
	}

	/**
	 * Appends one bookmark per stored row for this book and owner key, without clearing the list
	 * first; openBook reaches it after reset has emptied the list.
	 */
	public void loadBookmarks() {
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(BooksProvider.CONTENT_URI_BOOKMARK,
								BookmarkTable.SQL_SELECT_BOOKMARKS, 
								BookmarkTable.SELECTION_BOOKMARK_ALL,
								new String[]{mOwner, String.valueOf(mBook.getId())}, 
								null);
		int indexIdx, descIdx, pageIdx;
		
		if(cursor != null) {
			indexIdx = cursor.getColumnIndex(BookmarkTable.BookmarkInfo.BOOKMARK_ID.getColumnName());
			descIdx = cursor.getColumnIndex(BookmarkTable.BookmarkInfo.DESCRIPTION.getColumnName());
			pageIdx = cursor.getColumnIndex(BookmarkTable.BookmarkInfo.PAGE_NUMBER.getColumnName());
			
			if(cursor.moveToFirst()) {
				do {
				    long bookmarkIdx = cursor.getLong(indexIdx);
				    String bookmarkDesc = cursor.getString(descIdx);

					if(TextUtils.isEmpty(bookmarkDesc)) {
						// Loaded bookmarks with no description are numbered by their database
						// index, as in addBookmark.
						bookmarkDesc = String.format(mContext.getString(R.string.str_default_bookmark), bookmarkIdx);
					}

					mBookmarks.add(new Bookmark(bookmarkIdx,
												bookmarkDesc,
												cursor.getDouble(pageIdx)));
                } while(cursor.moveToNext());
			}
			
			cursor.close();
        }
	}
	
	/**
	 * Returns the cached list itself rather than a copy.
	 */
	public List<Bookmark> getBookmarks() {
		synchronized (mBookmarks) {
			return mBookmarks;
        }
	}

	public List<String> getTableOfContents() {
		return mContentManager.getTOC();
	}
	
	public void selectTOCItem(int index) {
		mSelectedTOCItem = index;
	}
	
	/**
	 * Replaces the previous link map with the given links; links must not be null.
	 */
	public void setMapOfLinks(ArrayList<Link> links) {
		mMapOfLinks.clear();
		mMapOfLinks.addAll(links);
	}

	/**
	 * Returns the first link, in map order, that reports the point as inside it, or null when none
	 * does or the map is empty.
	 */
	public Link checkTouch(int x, int y) {
		Link result = null;
		
		for (Link link: mMapOfLinks) {
			if(link.checkTouch(x, y)) {
				result = link;
				break;
			}
		}

		return result;
	}

	/**
	 * Acts only on notifications from ContentAbstract observables; data must then be an int array
	 * laid out as below.
	 */
	@Override
	public void update(Observable observable, Object data) {
		//TODO Needs to handle errors better.
		if(observable instanceof ContentAbstract) {
			// navInfo: [0] current page, [1] total of pages, [2] page in chapter, [3] pages in chapter, [4] chapter
			int[] navInfo = (int[]) data;
			// A -1 in either the current page or the total means the count is not ready. In that
			// case the page, the total and the listener are left untouched.
			mIsPageInfoAvailable = (navInfo[0] != -1) && (navInfo[1] != -1);
			
			if(mIsPageInfoAvailable) {
				setCurrentPage(navInfo[0]);
				setTotalOfPages(navInfo[1]);
				notifyContextListener(navInfo[0], navInfo[1]);
			}

    		// Avoids dividing by zero pages in the chapter; the position is saved only once the
    		// chapter's page count is known. For example, chapter 2, page 3 of 12 stores 2.25.
    		if (navInfo[3] > 0) {
        		// Total of pages has been loaded.
    			VLog.d(TAG, "DBG - Chapter: "+navInfo[4] + 
						" Current Page: "+navInfo[2]+
						" Total of Pages: "+ navInfo[3]+
						" Percentage: "+(((double) navInfo[2] / navInfo[3])));
    			setChapterAndPage(navInfo[4] + ((double) navInfo[2] / navInfo[3]));
        	}
		}
	}
	
	/**
	 * This method initializes the rendering process.
	 * 
	 * @param pageAction the page action passed on to the content manager
	 * @param value depending on the pageAction the value could be an index, page etc...
	 */
	public void getPage(int pageAction, double value) { //FIXME Inserir Mutex
		// Actions 0 and 5 take their value from state (the stored position and the selected TOC
		// index). Actions 2, 4, 7 and 8 use the caller's value, and any other action sends 0.
		double pageInfo = 0;

		switch (pageAction) {
			case 0:
				pageInfo = mChapterAndPage;
				break;
	
			case 5:
				pageInfo = mSelectedTOCItem;
				break;

			case 2:
			case 4:
			case 7:
			case 8:
				pageInfo = value;
				break;

			default:
				break;
		}
		
		mContentManager.getContent(pageAction, pageInfo);
	}
	
	public boolean isPageInfoAvailable() {
		return mIsPageInfoAvailable;
	}
	
	/**
	 * A null listener is ignored, so the previous one stays; it cannot be cleared through this
	 * method.
	 */
	public void setContextChangeListener(ContextChangeListener l) {
		if(l != null) {
			mListener = l;
		}
	}
	
	/**
	 * When called from update, this runs on whichever thread the content manager notifies
	 * observers on.
	 */
	public void notifyContextListener(int currentPage, int totalOfPages) {
		if(mListener != null) {
			VLog.d(TAG, "DBG - Listener is valid, notifying...");
			mListener.onPageCountFinished(currentPage, totalOfPages);
		}
	}

	/**
	 * Passes the text and controller to the content manager and returns its result unchanged.
	 */
	public int search(String text, ExecutionController controller) {
		return mContentManager.searchContent(text, controller);
	}
}
