/*
 * Abstract base for a book's catalogue data: price, text metadata, a cover bitmap or its URL, a
 * local content path, a free flag and one packed int holding acquisition type, availability,
 * format and origin. Subclasses supply the rest of the Content methods. getContentValues turns a
 * subset of the fields into a row for the BooksProvider books table. The static Title and Author
 * comparators order books for sorting, and getFormatFromFileExtension maps a file extension to the
 * format bits of that packed int.
 */
package br.com.draroren.oibookstore.models.book;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import br.com.draroren.oibookstore.interfaces.Content;
import br.com.draroren.oibookstore.providers.BooksProvider;

import java.io.ByteArrayOutputStream;
import java.util.Comparator;

public abstract class Book implements Parcelable, Content {
	/**
	 * Acquisition types sit in the low nibble of mInfo; setAcquisitionType replaces that whole
	 * nibble with its argument.
	 */
	public static final int ACQUISITION_TYPE_RENT = 1;
	public static final int ACQUISITION_TYPE_BUY = 2;
	public static final int ACQUISITION_TYPE_IMPORT = 4;
	
	public static final int ORIGIN_SYNC = 0x1000;
	public static final int ORIGIN_NEW = 0x2000;
	
	public static int BOOK_FORMAT_E_PUB = 2;
	
	// masks for getters and setters
	private static final int ACQUISITION_TYPE_MASK = 0xF;
	/**
	 * Layout of mInfo: bits 0-3 acquisition type, 4-7 availability, 8-11 format, 12-15 origin;
	 * each constant group in this class lies inside its own mask.
	 */
	private static final int FORMAT_MASK = 0xF00;
	private static final int AVAILABILITY_MASK = 0xF0;
	private static final int ORIGIN_MASK = 0xF000;
	
	public static final int AVAILABILITY_DOWNLOADING = 0x10;
	public static final int AVAILABILITY_AVAILABLE = 0x20;
	
	public static final int AVAILABILITY_RETURNED = 0x40;
	
	public static final int FORMAT_PDF = 0x100;
	public static final int FORMAT_EPUB = 0x200;
	
	protected int mId;
	private float mPrice;
	private String mTitle;
	private String mAuthor;
	private String mPublisher;
	private Bitmap mCoverImage;
	private String mCoverImageURL;
	private String mISBN;
	private int mNumPages;
	private String mPublicationDate;
	private String mCollection;
	private int mEditionNumber;
	private int mEditionYear;
	private String mCountryOrigin;
	private String mLanguage;
	private int mInfo;
	/**
	 * Only the value 1 counts as free in isFree; any other value is treated as paid.
	 */
	private int mFree;
	private String mContentLocalPath;
	
	public Book() {
		mId = 0;
		mPrice = 0.0f;
		mTitle = null;
		mAuthor = null;
		mPublisher = null;
		mCoverImage = null;
		mCoverImageURL = null;
		mISBN = null;
		mNumPages = 0;
		mPublicationDate = null;
		mEditionNumber = 0;
		mLanguage = null;
		mInfo = 0;
		mFree = 0;
	}

	public Book(Book book) {
		mId = book.mId;
		mPrice = book.mPrice;
		mTitle = book.mTitle;
		mAuthor = book.mAuthor;
		mPublisher = book.mPublisher;
		// The cover is copied into a new mutable bitmap so the two books do not share pixel data;
		// the Strings are shared, which is fine since they are immutable.
		mCoverImage = (book.mCoverImage != null) ? book.mCoverImage.copy(book.mCoverImage.getConfig(), true) : null;
		mCoverImageURL = book.mCoverImageURL;
		mISBN = book.mISBN;
		mNumPages = book.mNumPages;
		mPublicationDate = book.mPublicationDate;
		mCollection = book.mCollection;
		mEditionNumber = book.mEditionNumber;
		mEditionYear = book.mEditionYear;
		mCountryOrigin = book.mCountryOrigin;
		mLanguage = book.mLanguage;
		mInfo = book.mInfo;
		mFree = book.mFree;
		mContentLocalPath = book.mContentLocalPath;
	}

	public final int getId() {
		return mId;
	}
	
	public final void setId(int id) {
		mId = id;
	}
	
	public final float getPrice() {
		return mPrice;
	}

	public final void setPrice(float price) {
		mPrice = price;
	}

	public final String getTitle() {
		return mTitle;
	}

	public final void setTitle(String title) {
		mTitle = title;
	}

	public final String getAuthor() {
		return mAuthor;
	}

	public final void setAuthor(String author) {
		mAuthor = author;
	}

	public final String getPublisher() {
		return mPublisher;
	}

	public final void setPublisher(String publisher) {
		mPublisher = publisher;
	}

	public Bitmap getCoverImage() {
		return mCoverImage;
	}

	public final void setCoverImage(Bitmap coverImage) {
		// A null argument is ignored, so this setter cannot clear an existing cover.
		if (coverImage != null) {
			mCoverImage = coverImage;
		}
	}

	public final void setCoverImageURL(String coverImageUrl) {
		// Null or empty URLs are ignored, leaving any earlier URL in place.
		if(!TextUtils.isEmpty(coverImageUrl)) {
			mCoverImageURL = coverImageUrl;
		}
	}
	
	public String getCoverImageURL() {
		return mCoverImageURL;
	}
	
	public final String getISBN() {
		return mISBN;
	}

	public final void setISBN(String iSBN) {
		mISBN = iSBN;
	}

	public final int getNumPages() {
		return mNumPages;
	}

	public final void setNumPages(int numPages) {
		mNumPages = numPages;
	}

	public final String getPublicationDate() {
		return mPublicationDate;
	}

	public final void setPublicationDate(String pubDate) {
		mPublicationDate = pubDate;
	}

	public final String getCollection() {
		return mCollection;
	}

	public final void setCollection(String mCollection) {
		this.mCollection = mCollection;
	}

	public final int getEditionNumber() {
		return mEditionNumber;
	}

	public final void setEditionNumber(int mEditionNumber) {
		this.mEditionNumber = mEditionNumber;
	}

	public final int getEditionYear() {
		return mEditionYear;
	}

	public final void setEditionYear(int mEditionYear) {
		this.mEditionYear = mEditionYear;
	}
	
	public final String getCountryOrigin() {
		return mCountryOrigin;
	}

	public final void setCountryOrigin(String mCountryOrigin) {
		this.mCountryOrigin = mCountryOrigin;
	}

	public final String getLanguage() {
		return mLanguage;
	}

	public void setContentLocalPath(String mContentLocalPath) {
		this.mContentLocalPath = mContentLocalPath;
	}

	public String getContentLocalPath() {
		return mContentLocalPath;
	}
	
	public final void setLanguage(String language) {
		mLanguage = language;
	}

	public final int getFormat() {
		return (mInfo & FORMAT_MASK);
	}
	
	public final void setFormat(int format) {
		// Clears the format bits, then ORs in the argument unmasked, so the argument must hold
		// only format bits; e.g. mInfo 0x1022 with FORMAT_EPUB gives 0x1222, other fields
		// untouched.
		mInfo = (mInfo & ~FORMAT_MASK) | format;
	}
	
	public final int getAcquisitionType() {
		return (mInfo & ACQUISITION_TYPE_MASK);
	}
	
	public final void setAcquisitionType(int acquisitionType) {
		// Same clear-then-OR pattern on the low nibble; an argument above 0xF would also change
		// the availability bits.
		mInfo = (mInfo & ~ACQUISITION_TYPE_MASK) | acquisitionType; 
	}

	public int getAvailability() {
		return mInfo & AVAILABILITY_MASK;
	}

	public void setAvailability(int availabilityType) {
		mInfo = (mInfo & ~AVAILABILITY_MASK) | availabilityType;		
	}
	
	public int getOrigin() {
		return mInfo & ORIGIN_MASK;
	}

	public void setOrigin(int originType) {
		mInfo = (mInfo & ~ORIGIN_MASK) | originType;		
	}

	public void setInfo(int info) {
		mInfo = info;		
	}
	
	public int getInfo() {
		return mInfo;
	}

	public void setFree(int free) {
		mFree = free;
	}
	
	public boolean isFree() {
		return mFree == 1;
	}
	
	public ContentValues getContentValues() {
		ContentValues result = new ContentValues();

		// Only id, title, author, info, free and cover are written; price, ISBN and the other
		// metadata do not reach this row.
		result.put(BooksProvider.Books.BOOK_ID.getColumnName(), mId);
		result.put(BooksProvider.Books.TITLE.getColumnName(), mTitle);
		result.put(BooksProvider.Books.AUTHOR.getColumnName(), mAuthor);
		result.put(BooksProvider.Books.INFO.getColumnName(), mInfo);
		result.put(BooksProvider.Books.FREE.getColumnName(), mFree);
		
		if(mCoverImage != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 0 does not degrade the stored cover.
			mCoverImage.compress(Bitmap.CompressFormat.PNG, 0, bos); 
			
			result.put(BooksProvider.Books.COVER_IMG.getColumnName(), bos.toByteArray());
		} else {
			// An explicit null is put instead of leaving the key out, so an update with these
			// values clears a stored cover.
			result.put(BooksProvider.Books.COVER_IMG.getColumnName(), (byte[])null);
		}

		return result;
	}
	
	public static int getFormatFromFileExtension(String ext) {
		int result = 0;
		
		// Matching expects the leading dot and ignores case: ".EPUB" gives FORMAT_EPUB, while
		// "epub", null or any other extension gives 0.
		if(".pdf".equalsIgnoreCase(ext))
			result = Book.FORMAT_PDF;
		else if(".epub".equalsIgnoreCase(ext))
			result = Book.FORMAT_EPUB;
		
		return result;
	}
	
	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	public static class Title implements Comparator<Book> {

		@Override
		public int compare(Book lhs, Book rhs) {
			// Case-sensitive String.compareTo on titles; a null title on either side throws
			// NullPointerException.
			return lhs.getTitle().compareTo(rhs.getTitle());
		}
	}
	
	public static class Author implements Comparator<Book> {

		@Override
		public int compare(Book lhs, Book rhs) {
			// Same rules as Title, applied to the author.
			return lhs.getAuthor().compareTo(rhs.getAuthor());
		}
	}
}
