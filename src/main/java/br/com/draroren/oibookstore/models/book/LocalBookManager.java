package br.com.draroren.oibookstore.models.book;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.providers.BooksProvider;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Process-wide singleton that mirrors the book rows in memory and notifies its own observers when
 * they change. It observes Account so it can reload when the user token changes.
 */
public class LocalBookManager extends Observable implements Observer {
	
	private static LocalBookManager INSTANCE = null;
	
	private static final String TAG = "LocalBookManager";
	
	/**
	 * Every access goes through synchronized methods on the instance. Callers get copies via
	 * getMyBookCollection, never this list.
	 */
	private final List<LocalBook> mMyBooks = new ArrayList<LocalBook>();	
	
	/**
	 * Set only by init, and the Account callback reloads with it. Call init before any Account
	 * notification arrives.
	 */
	private Context mContext;
	
	private LocalBookManager(){}
	
	public static synchronized LocalBookManager getInstance(){
		if (INSTANCE == null) {
			INSTANCE = new LocalBookManager();
		}
		return INSTANCE;
	}
	
	/**
	 * Initializes the Manager with context.
	 * It loads the books belonging to the current user logged
	 * and starts observing the Account object.
	 * @param context The context to be used.
	 */
	public synchronized void init( Context context ){
		
		mContext = context;
		
		Account acc = Account.getInstance();
		// A null or empty token falls back to the anonymous token, so a logged-out user still sees
		// that owner's books.
		if( !TextUtils.isEmpty( acc.getToken() ) ){
			loadMyBookCollection( context, acc.getToken() );
		}else{
			loadMyBookCollection( context, 
								  mContext.getString( R.string.anonymous_user_token ) );
		}
		// Observable ignores an observer that is already registered, so calling init again does
		// not double the reload callbacks.
		acc.addObserver( this );
	}
	
	/**
	 * Clears the collection and stops observing the Account object.
	 */
	public synchronized void finish(){
		if( mMyBooks != null && !mMyBooks.isEmpty() ){
			mMyBooks.clear();
		}
		Account.getInstance().deleteObserver( this );
	}
	
	/**
	 * Saves a new book to database.
	 * 
	 * @param context Context to be used.
	 * @param book Book to be saved.
	 */
	public synchronized void saveBook( Context context, Book book, String userID, String passwd ){		
		saveBook( context, new LocalBook( book, 
										  null, 
										  Calendar.getInstance().getTimeInMillis(),
										  userID,
										  passwd,
										  true) );
		// Observers are notified with null whatever the insert returned.
		notifyChange( null );
	}
	
	synchronized void saveBook( Context context, LocalBook newBook ){
		ContentResolver cr = context.getContentResolver();
		if( newBook != null ){
			// The memory list changes only when the provider returns a row URI, which keeps it
			// aligned with the database.
			if( cr.insert(BooksProvider.CONTENT_URI_MY_BOOKS, newBook.getContentValues()) != null ){
				mMyBooks.add( newBook );
			}
		}
	}
	
	/**
	 * Remove book from collection maintaining file manager 
	 * up to date, saving space on device.
	 * @param context Context.
	 * @param cbook Book.
	 * @return Boolean value saving whether the remotion process 
	 * has succeeded or not.
	 */
	public synchronized boolean removeBook( Context context, 
			                                LocalBook cbook,
			                                boolean isSync ){
		boolean result = false;
		ContentResolver cr = context.getContentResolver();
		
		if( cbook == null ){
			Log.e( TAG, "DBG - Passing an null reference to be removed from my " +
					    "collection." );
		}else{
			//delete book in file system.
			if( cbook.getAvailability() == 32 ){
				VLog.d( TAG, 
						"DBG - Deleting book:[" + 
						cbook.getTitle() + "] " +
						"from my collection." );
				deleteBookFile( cbook );
			}
			// The library return happens only outside sync. removeAllBooks passes true so a bulk
			// clear returns nothing. A failed download passes false.
			if( !isSync ){
				LibraryBookManager.getInstance().returnRentedBook( context, 
						                                       cbook.getId(), 
						                                       cbook.getFormat() );
			}
			//delete from db to reflect on next updates.
			if( cr.delete( BooksProvider.CONTENT_URI_MY_BOOKS, 
					       BooksProvider.SELECTION_MY_BOOK, 
					       new String[]{ cbook.getOwner(), String.valueOf( cbook.getId() )} ) > 0 ){
				result = true;
			}else{
				result = false;
			}
			//delete from in memory collection to reflect on next raw queries.
			result &= mMyBooks.remove( cbook );
			
			if( result ){
				notifyChange( null );
			}
		}
		return result;
	}
	
	/**
	 * Iterates over a copy because removeBook shrinks mMyBooks. An empty collection returns true.
	 */
	public synchronized boolean removeAllBooks( Context context ){
		boolean result = true;
		for( LocalBook b : getMyBookCollection( false ) ){
			result &= removeBook( context, b, true );
		}
		return result;
	}
	
	/**
	 * Get the entire collection of my books.
	 * 
	 * @param shouldIncludeEmbeeded Currently ignored.
	 * @return A reference to a copy of the collection.
	 */	
	public synchronized List<LocalBook> getMyBookCollection( boolean shouldIncludeEmbeeded ){
		// A shallow copy: callers may iterate freely, but the LocalBook objects are shared.
		List<LocalBook> result = new ArrayList<LocalBook>( mMyBooks );
		return result;
	}
	
	/**
	 * Load collection to @mMyBooks from the local database,
	 * keeping only the books owned by the given token.
	 */
	public synchronized void loadMyBookCollection( Context context, String token ){
		
		// Cleared first, so a null cursor or an empty result leaves an empty collection.
		mMyBooks.clear();
		
		ContentResolver cr = context.getContentResolver();
		
		Cursor cursor = cr.query( BooksProvider.CONTENT_URI_MY_BOOKS, 
								  BooksProvider.SELECT_MY_BOOKS, 
								  BooksProvider.SELECTION_MY_BOOKS, 
				                  new String[]{ token }, 
				                  null );
		
		if( cursor != null ){
			int id, owner, passwd, title, autor, coverImg, ebookPath, dwnldTimeStamp, 
			    info, free;
			byte[] data;
			
			if( cursor.moveToFirst() ){
				
				VLog.d( TAG, 
						"DBG - Loading my collection." );
				
				// Column indexes are looked up once and reused for every row.
				id = cursor.getColumnIndex( BooksProvider.Books.BOOK_ID.getColumnName() );
				owner = cursor.getColumnIndex( BooksProvider.Books.OWNER.getColumnName() );
				passwd = cursor.getColumnIndex( BooksProvider.Books.PASSWD.getColumnName() );
				title = cursor.getColumnIndex( BooksProvider.Books.TITLE.getColumnName() );
				autor = cursor.getColumnIndex( BooksProvider.Books.AUTHOR.getColumnName() );
				coverImg = cursor.getColumnIndex( BooksProvider.Books.COVER_IMG.getColumnName() );
				ebookPath = cursor.getColumnIndex( BooksProvider.Books.EBOOK_PATH.getColumnName() );
				dwnldTimeStamp = cursor.getColumnIndex( BooksProvider.Books.DOWNLOAD_TIMESTAMP.getColumnName() );
				info = cursor.getColumnIndex( BooksProvider.Books.INFO.getColumnName() );
				free = cursor.getColumnIndex( BooksProvider.Books.FREE.getColumnName() );
				do{
					LocalBook book = new LocalBook();
					book.setId( cursor.getInt( id ) );
					book.setOwner( cursor.getString( owner ) );
					book.setPassword( cursor.getString( passwd ) );
					book.setAuthor( cursor.getString( autor ) );
					book.setTitle( cursor.getString( title ) );
					book.setEbookPath( cursor.getString( ebookPath ) );
					book.setDownloadTimeStamp( cursor.getLong( dwnldTimeStamp ) );
					book.setInfo( cursor.getInt( info ) );
					book.setFree( cursor.getInt( free ) );
					
					data = cursor.getBlob( coverImg );
					
					// A null blob means no cover. decodeByteArray also yields null for bytes it
					// cannot decode.
					if( data != null ){
						 book.setCoverImage( BitmapFactory.decodeByteArray( data, 0, data.length ) );
					}else{
						book.setCoverImage( null );
					}
					mMyBooks.add( book );
				}while( cursor.moveToNext() );
			}
			cursor.close();
		}
	}
	
	/**
	 * Load collection to @mMyBooks from the local database,
	 * including the books of every owner.
	 */
	public synchronized void loadMyBookCollectionIncludingAnonymousUser( Context context ){
		
		// Same row mapping as loadMyBookCollection, but with no selection, so books of every owner
		// are loaded.
		mMyBooks.clear();
		
		ContentResolver cr = context.getContentResolver();
		
		Cursor cursor = cr.query( BooksProvider.CONTENT_URI_MY_BOOKS, 
								  BooksProvider.SELECT_MY_BOOKS, 
								  null, 
				                  null, 
				                  null );
		
		if( cursor != null ){
			int id, owner, passwd, title, autor, coverImg, ebookPath, dwnldTimeStamp, 
				info, free;
			byte[] data;
			
			if( cursor.moveToFirst() ){
				
				VLog.d( TAG, 
						"DBG - Loading my collection." );
				
				id = cursor.getColumnIndex( BooksProvider.Books.BOOK_ID.getColumnName() );
				owner = cursor.getColumnIndex( BooksProvider.Books.OWNER.getColumnName() );
				passwd = cursor.getColumnIndex( BooksProvider.Books.PASSWD.getColumnName() );
				title = cursor.getColumnIndex( BooksProvider.Books.TITLE.getColumnName() );
				autor = cursor.getColumnIndex( BooksProvider.Books.AUTHOR.getColumnName() );
				coverImg = cursor.getColumnIndex( BooksProvider.Books.COVER_IMG.getColumnName() );
				ebookPath = cursor.getColumnIndex( BooksProvider.Books.EBOOK_PATH.getColumnName() );
				dwnldTimeStamp = cursor.getColumnIndex( BooksProvider.Books.DOWNLOAD_TIMESTAMP.getColumnName() );
				info = cursor.getColumnIndex( BooksProvider.Books.INFO.getColumnName() );
				free = cursor.getColumnIndex( BooksProvider.Books.FREE.getColumnName() );
				do{
					LocalBook book = new LocalBook();
					book.setId( cursor.getInt( id ) );
					book.setOwner( cursor.getString( owner ) );
					book.setPassword( cursor.getString( passwd ) );
					book.setAuthor( cursor.getString( autor ) );
					book.setTitle( cursor.getString( title ) );
					book.setEbookPath( cursor.getString( ebookPath ) );
					book.setDownloadTimeStamp( cursor.getLong( dwnldTimeStamp ) );
					book.setInfo( cursor.getInt( info ) );
					book.setFree( cursor.getInt( free ) );
					
					data = cursor.getBlob( coverImg );
					
					if( data != null ){
						 book.setCoverImage( BitmapFactory.decodeByteArray( data, 0, data.length ) );
					}else{
						book.setCoverImage( null );
					}
					mMyBooks.add( book );
				}while( cursor.moveToNext() );
			}
			cursor.close();
		}
	}
	
	/**
	 * Get a book from collection.
	 * @param bookId ID of the book belonging to collection.
	 * @return Book if it is contained into collection.
	 */
	public synchronized LocalBook getBookFromCollection( int bookId ){
		LocalBook result = null;
		if( mMyBooks != null ){
			// Returns the first match or null. After an all-owner load the same id may appear for
			// several owners.
			for( LocalBook book : mMyBooks ){
				if( bookId == book.getId() ){
					result = book;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the number of rented books.
	 * @return The number of rented books.
	 */
	public synchronized int getRentedBooks(){
		int result = 0;
		for( LocalBook book : mMyBooks ){
			// Counts acquisition type 1 with either of the 0x30 bits set. Availability 32 gives 32
			// & 0x30 = 32, so it counts. 16 counts too, while 8 gives 0 and does not.
			if( book.getAcquisitionType() == 1 &&
				(book.getAvailability() & 0x30) > 0 ){
				result++;
			}
		}
		Log.d( TAG, 
			   "DBG - The number of available rented books: " + 
			   result );
		return result;
	}
	
	/**
	 * Update book information in local database.
	 * @param book Book.
	 * @return True if at least one row was updated.
	 */
	public synchronized boolean update( Context context, LocalBook book ){
		int result = 0;
		ContentResolver cr = context.getContentResolver();
		
		VLog.d( TAG, 
				"DBG - Lets now update book info." );
		
		if( book == null ){
			Log.e( TAG, 
				   "DBG - Trying to update an empty book." );
		}else{
			result = cr.update( BooksProvider.CONTENT_URI_MY_BOOKS, 
					             book.getContentValues(), 
					             BooksProvider.SELECTION_MY_BOOK,
					             new String[]{ book.getOwner(), String.valueOf(book.getId()) } );
			// Observers receive the book only in state 32, otherwise null. They are notified even
			// when no row matched.
			notifyChange( book.getAvailability() == 32 ? book : null );
		}
		return result > 0 ? true : false;
	}
	
	/**
	 * A true status stores the path, sets state 32 and persists. A false status drops the book and
	 * returns it to the library. An unknown id is only logged.
	 */
	public synchronized void setDownloadStatus( Context context, 
							                    boolean status,
							                    int bookId,
							                    String bookFilePath ){
		LocalBook book = getBookFromCollection( bookId );
		if( book != null ){
			if( status ){
				VLog.d( TAG, "Updating book state to AVAILABLE");
				book.setEbookPath( bookFilePath );
				book.setAvailability( 32 );
				update( context, book );
			}else{
				removeBook( context, book, false );
			}
		}else{
			Log.e( TAG, 
				   "DBG - The download status could not be persisted because " +
				   "book was not found in collection."  );
		}
	}

	/**
	 * Delete Book file for physical system, to free space.
	 * @param cbook Book.
	 */
	private void deleteBookFile( LocalBook cbook ){
		// An empty or null path means no file to delete.
		if( !TextUtils.isEmpty( cbook.getEbookPath() ) ){
			VLog.d( TAG, 
					"DBG - Removing file:" + 
					"[" + cbook.getEbookPath() + "]." );
			FileUtil.deleteFile( new File( cbook.getEbookPath() ) );
		}
	}
	
	private void notifyChange( LocalBook book ){
		// Observable.notifyObservers does nothing unless the changed flag was set first.
		setChanged();
		notifyObservers( book );
	}

	@Override
	public synchronized void update( Observable observable, Object data ) {
		// Expects a String[] holding the new token at index 1; any other type fails the cast. Null
		// data is ignored.
		if( observable instanceof Account ){
			if( data != null ){
				mMyBooks.clear();
				loadMyBookCollection( mContext, 
						              ((String[])data)[1] );//reload for the new user token.
			}
		}
	}
}
