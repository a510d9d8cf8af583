package br.com.draroren.oibookstore.models.magazine;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.TextUtils;

import br.com.draroren.oibookstore.providers.table.MagazineTable.MagazineInfo;

import java.util.Comparator;

/**
 * Magazine model which represents any Magazine saved in database.
 *
 */
public final class LocalMagazine extends Magazine {
    /**
     * path to the e-book file, relative to internal memory
     */
    private String mMagazinePath;
    /**
     * date value in millis that the e-book was downloaded to device
     */
    private long mDownloadTimeStamp;
    /**
     * id of the user owning the e-book. Each user have exclusive access to its downloaded e-book.
     */
    private String mOwner;

    private String mPassword;

    /**
     * default constructor.
     */
    public LocalMagazine() {
        mMagazinePath = null;
        mDownloadTimeStamp = 0;
        mOwner = null;
        mPassword = null;
    }

    /**
     * Creates a local magazine from an existing magazine.
     *
     * @param magazine
     * @param magazinePath      location of the e-book on the device
     * @param downloadTimeStamp the date value in millis that the e-book was downloaded to device
     * @param owner             user identification fetched from DB
     */
    public LocalMagazine(Magazine magazine, String magazinePath, long downloadTimeStamp, String owner, String password) {
        // The base fields are copied through the superclass constructor, then the local fields are
        // set.
        super(magazine);
        mMagazinePath = magazinePath;
        mDownloadTimeStamp = downloadTimeStamp;
        mOwner = owner;
        mPassword = password;
    }

    /**
     * Retrieve the Magazine path
     *
     * @return a String representing the Magazine path in internal memory
     */
    public String getMagazinePath() {
        return mMagazinePath;
    }

    /**
     * Set an Magazine path
     *
     * @param magazinePath the Magazine path in internal memory
     */
    public void setMagazinePath(String magazinePath) {
        mMagazinePath = magazinePath;
    }

    /**
     * Returns the time which the Magazine was downloaded
     *
     * @return the date from when the Magazine was downloaded in millis
     */
    public long getDownloadTimeStamp() {
        return mDownloadTimeStamp;
    }

    /**
     * Alters the time which the Magazine was downloaded
     *
     * @param downloadTimeStamp the date from when the Magazine was downloaded in millis
     */
    public void setDownloadTimeStamp(long downloadTimeStamp) {
        mDownloadTimeStamp = downloadTimeStamp;
    }

    /**
     * Retrieve the Magazine owner's identification
     *
     * @return a String representing the Magazine owner
     */
    public String getOwner() {
        return mOwner;
    }

    /**
     * Alters the reference of Magazine owner's identification
     *
     * @param owner the Magazine user ID
     */
    public void setOwner(String owner) {
        mOwner = owner;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Returns a grayscale copy of the cover image.
     */
    @Override
    public Bitmap getCoverImage() {
        Bitmap cover = super.getCoverImage();

        if (cover != null) {
            // A new bitmap is built on every call. RGB_565 has no alpha channel, so transparent
            // areas of the cover are not kept.
            Bitmap bmpGrayscale = Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), Bitmap.Config.RGB_565);
            Canvas c = new Canvas(bmpGrayscale);
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 maps every color to gray.
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            c.drawBitmap(cover, 0, 0, paint);

            cover = bmpGrayscale;
        }

        return cover;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = super.getContentValues();

        // A timestamp of 0 and an empty path are left out, so an update with these values keeps
        // what the row already holds.
        if (mDownloadTimeStamp > 0) {
            cv.put(MagazineInfo.DOWNLOAD_TIMESTAMP.getColumnName(), mDownloadTimeStamp);
        }
        if (!TextUtils.isEmpty(mMagazinePath)) {
            cv.put(MagazineInfo.MAGAZINE_PATH.getColumnName(), mMagazinePath);
        }

        // Owner and password are always put, null included.
        cv.put(MagazineInfo.OWNER.getColumnName(), mOwner);
        cv.put(MagazineInfo.PASSWORD.getColumnName(), mPassword);

        return cv;
    }

    /**
     * Comparator that compares the time which a LocalMagazine was downloaded. It sorts the Magazines downloaded
     * earlier to the list's top.
     */
    public static class SortByTimestamp implements Comparator<LocalMagazine> {

        @Override
        public int compare(LocalMagazine lhs, LocalMagazine rhs) {
            int result = 0;
            // The comparison avoids casting a long difference to int, so large timestamps cannot
            // overflow. Equal timestamps return 0.
            if (lhs.getDownloadTimeStamp() > rhs.getDownloadTimeStamp()) {
                result = 1;
            } else if (lhs.getDownloadTimeStamp() < rhs.getDownloadTimeStamp()) {
                result = -1;
            }
            return result;
        }

    }
}
