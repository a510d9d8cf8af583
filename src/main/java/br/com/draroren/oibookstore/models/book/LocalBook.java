/*
 * A book stored on the device, adding owner, password, file path and download time to Book and
 * writing them into the provider row through getContentValues. Its cover comes back grayscale when
 * availability is 16, the value the second constructor sets for a true downloadFlag; Timestamp
 * orders books by download time.
 */
package br.com.draroren.oibookstore.models.book;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.TextUtils;

import br.com.draroren.oibookstore.providers.BooksProvider;

import java.util.Comparator;

public final class LocalBook extends Book {

	/**
	 * Ascending by download time: 100 against 200 gives -1, equal times give 0. It compares rather
	 * than subtracts, since a long difference narrowed to int could overflow.
	 */
	public static class Timestamp implements Comparator<LocalBook> {
		@Override
		public int compare(LocalBook lhs, LocalBook rhs) {
			int result = 0;
			if (lhs.getDownloadTimeStamp() < rhs.getDownloadTimeStamp()) {
				result = -1;
			} else if (lhs.getDownloadTimeStamp() > rhs.getDownloadTimeStamp()) {
				result = 1;
			}
			return result;
		}
	}

	private String mOwner;

	private String mPassword;

	private String mEbookPath;

	private long mDownloadTimeStamp;

	public LocalBook() {
		mOwner = null;
		mPassword = null;
		mEbookPath = null;
		mDownloadTimeStamp = 0;
	}

	public LocalBook(Book bk, String ebookPath, long dwnldTimeStamp, String owner, String passwd,
			boolean downloadFlag) {
		super(bk);
		mOwner = owner;
		mPassword = passwd;
		mEbookPath = ebookPath;
		mDownloadTimeStamp = dwnldTimeStamp;
		// downloadFlag true gives availability 16, false gives 32.
		setAvailability(downloadFlag ? 16 : 32);
	}

	public String getOwner() {
		return mOwner;
	}

	public void setOwner(String owner) {
		mOwner = owner;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public final String getEbookPath() {
		return mEbookPath;
	}

	public final void setEbookPath(String mEbookPath) {
		this.mEbookPath = mEbookPath;
	}

	public final long getDownloadTimeStamp() {
		return mDownloadTimeStamp;
	}

	public final void setDownloadTimeStamp(long mDownloadTimeStamp) {
		this.mDownloadTimeStamp = mDownloadTimeStamp;
	}

	/**
	 * Draws the cover into a new RGB_565 bitmap through a zero-saturation filter, building a fresh
	 * copy on every call; other availabilities get the stored bitmap unchanged.
	 */
	@Override
	public Bitmap getCoverImage() {
		Bitmap cover = super.getCoverImage();
		if (cover != null && getAvailability() == 16) {
			Bitmap bmpGrayscale = Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bmpGrayscale);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			c.drawBitmap(cover, 0, 0, paint);
			cover = bmpGrayscale;
		}
		return cover;
	}

	/**
	 * Timestamp and path are added only when set (above 0, non-empty), leaving those columns out
	 * otherwise; owner and password are always put, null included.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = super.getContentValues();

		if (mDownloadTimeStamp > 0) {
			cv.put(BooksProvider.Books.DOWNLOAD_TIMESTAMP.getColumnName(), mDownloadTimeStamp);
		}

		if (!TextUtils.isEmpty(mEbookPath)) {
			cv.put(BooksProvider.Books.EBOOK_PATH.getColumnName(), mEbookPath);
		}
		cv.put(BooksProvider.Books.OWNER.getColumnName(), mOwner);
		cv.put(BooksProvider.Books.PASSWD.getColumnName(), mPassword);
		return cv;
	}

	/**
	 * Equal only to another LocalBook with the same id, matching hashCode, which returns the id.
	 */
	@Override
	public boolean equals(Object o) {
		boolean retval = (o instanceof LocalBook);
		retval = retval && (getId() == ((Book) o).getId());
		return retval;
	}

	@Override
	public int hashCode() {
		return getId();
	}
}
