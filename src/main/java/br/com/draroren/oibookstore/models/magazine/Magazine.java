/*
 * Holds the data of one magazine edition as a Periodical: titles, edition number and year, dates,
 * publisher, language, format, local content path, cover image and URL, and its page list.
 * Identity rests only on mId, which both equals and hashCode use, so list operations such as
 * retainAll or removeAll match magazines by id alone. The copy constructor copies references, so a
 * copy shares the same page list and cover Bitmap. getContentValues turns the id, name and
 * publication date into a database row, and SortByName orders magazines by title.
 */
package br.com.draroren.oibookstore.models.magazine;

import android.content.ContentValues;
import android.graphics.Bitmap;

import br.com.draroren.oibookstore.interfaces.Periodical;
import br.com.draroren.oibookstore.providers.table.MagazineTable;

import java.util.Comparator;
import java.util.List;

/**
 * Model of the Magazines objects.
 */
public class Magazine implements Periodical {

    private int mId;
    private String mEditionTitle;
    private String mDrmVersion;
    private int mEditionNumber;
    private String mName;
    private String mPublicationDate;
    private int mEditionYear;
    /**
     * Stays null until setPages is called, and getPages hands out this same list rather than a
     * copy.
     */
    private List<MagazinePage> mPages;
    /**
     * Once set to a non-null Bitmap it cannot be cleared again, because setCoverImage skips null.
     */
    private Bitmap mCoverImage;
    private int mISSN;
    private String mUrlSite;
    private String mPublisher;
    private String mLanguage;
    private int mFormat;
    private String mContentLocalPath;
    private String mCoverURL;

    /**
     * Every field starts at 0 or null, so two new magazines both have id 0 and count as equal
     * until setId gives them distinct ids.
     */
    public Magazine() {
        this.mId = 0;
        this.mEditionTitle = null;
        this.mDrmVersion = null;
        this.mEditionNumber = 0;
        this.mName = null;
        this.mPublicationDate = null;
        this.mEditionYear = 0;
        this.mPages = null;
        this.mCoverImage = null;
        this.mISSN = 0;
        this.mUrlSite = null;
        this.mPublisher = null;
        this.mLanguage = null;
        this.mFormat = 0;
        this.mContentLocalPath = null;
        this.mCoverURL = null;
    }

    /**
     * Copies field by field through the getters. mPages and mCoverImage end up pointing at the
     * same objects as in mag, so a change to the page list through either magazine shows in both.
     * Throws NullPointerException when mag is null.
     */
    public Magazine(Magazine mag) {
        this.mId = mag.getId();
        this.mEditionTitle = mag.getEditionTitle();
        this.mDrmVersion = mag.getDRMVersion();
        this.mEditionNumber = mag.getEditionNumber();
        // The title lives in mName, so getTitle and setTitle read and write this one field.
        this.mName = mag.getTitle();
        this.mPublicationDate = mag.getPublicationDate();
        this.mEditionYear = mag.getEditionYear();
        this.mPages = mag.getPages();
        this.mCoverImage = mag.getCoverImage();
        this.mISSN = mag.getISSN();
        this.mUrlSite = mag.getUrlSite();
        this.mPublisher = mag.getPublisher();
        this.mLanguage = mag.getLanguage();
        this.mFormat = mag.getFormat();
        this.mContentLocalPath = mag.getContentLocalPath();
        this.mCoverURL = mag.getCoverImageURL();
    }

    public String getEditionTitle() {
        return mEditionTitle;
    }

    public void setEditionTitle(String mEditionTitle) {
        this.mEditionTitle = mEditionTitle;
    }

    @Override
    public int getEditionNumber() {
        return mEditionNumber;
    }

    @Override
    public void setEditionNumber(int mEditionNumber) {
        this.mEditionNumber = mEditionNumber;
    }

    @Override
    public int getEditionYear() {
        return mEditionYear;
    }

    @Override
    public void setEditionYear(int mEditionYear) {
        this.mEditionYear = mEditionYear;
    }

    public List<MagazinePage> getPages() {
        return mPages;
    }

    public void setPages(List<MagazinePage> mPages) {
        this.mPages = mPages;
    }

    public void setDRMVersion(String DrmVersion) {
        this.mDrmVersion = DrmVersion;
    }

    public String getDRMVersion() {
        return mDrmVersion;
    }

    @Override
    public void setTitle(String title) {
        mName = title;
    }

    @Override
    public String getTitle() {
        return mName;
    }

    @Override
    public void setCoverImage(Bitmap image) {
        // A null image leaves the current cover in place instead of erasing it.
        if (image != null) {
            this.mCoverImage = image;
        }
    }

    @Override
    public void setCoverImageURL(String coverLink) {
        this.mCoverURL = coverLink;
    }

    @Override
    public String getCoverImageURL() {
        return this.mCoverURL;
    }

    @Override
    public Bitmap getCoverImage() {
        return mCoverImage;
    }

    @Override
    public int getAvailability() {
        return 0; //Not used in Magazine.
    }

    @Override
    public void setAvailability(int newDate) {
        //Not used in Magazine.
    }

    @Override
    public void setPublicationDate(String mPublicationDate) {
        this.mPublicationDate = mPublicationDate;
    }

    @Override
    public String getPublicationDate() {
        return mPublicationDate;
    }

    @Override
    public void setPublisher(String publisher) {
        this.mPublisher = publisher;
    }

    @Override
    public String getPublisher() {
        return this.mPublisher;
    }

    @Override
    public void setLanguage(String language) {
        this.mLanguage = language;
    }

    @Override
    public String getLanguage() {
        return this.mLanguage;
    }

    @Override
    public void setFormat(int format) {
        this.mFormat = format;
    }

    @Override
    public int getFormat() {
        return this.mFormat;
    }

    @Override
    public void setContentLocalPath(String path) {
        this.mContentLocalPath = path;
    }

    @Override
    public String getContentLocalPath() {
        return this.mContentLocalPath;
    }

    /**
     * Compare two Magazines.
     */
    public static class SortByName implements Comparator<Magazine> {
        @Override
        public int compare(Magazine lhs, Magazine rhs) {
            // Uses String.compareTo, which is case-sensitive, so "Zoom" sorts before "abc" because
            // 'Z' (90) is lower than 'a' (97). Both titles must be non-null, or this throws
            // NullPointerException.
            return lhs.getTitle().compareTo(rhs.getTitle());
        }
    }

    @Override
    public void setAcquisitionType(int acquisitionType) {
        //Not used in Magazine.
    }

    @Override
    public int getAcquisitionType() {
        return 0; //Not used in Magazine.
    }

    @Override
    public String toString() {
        return "Magazine Name: " + mName + "Edition Title: " + mEditionTitle + ", " + "DRM Version: " + mDrmVersion + ", " + "Publication Date: " + mPublicationDate + ", " + "pages: [" + mPages + "]";
    }

    /**
     * Two magazines are the same when their ids are, so the list merges can match them.
     */
    @Override
    public boolean equals(Object o) {
        // Only the id is compared: a magazine with id 5 equals any other Magazine with id 5
        // whatever its title, and the instanceof test makes a null argument give false.
        return (o instanceof Magazine) && ((Magazine) o).getId() == mId;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, so equal magazines fall into the
        // same hash bucket.
        return mId;
    }

    @Override
    public void setId(int id) {
        this.mId = id;
    }

    @Override
    public int getId() {
        return this.mId;
    }

    public void setUrlSite(String url) {
        this.mUrlSite = url;
    }

    public String getUrlSite() {
        return this.mUrlSite;
    }

    public void setISSN(int issn) {
        this.mISSN = issn;
    }

    public int getISSN() {
        return this.mISSN;
    }

    /**
     * Retrieves a ContentValues object with the data from this object to be inserted in the BD.
     * @return a ContentValues with the data from this object to be inserted in the BD.
     */
    public ContentValues getContentValues() {
        ContentValues mCV = new ContentValues();
        // Only id, name and publication date go into the row, while fields such as mEditionTitle
        // or mPages are not written here. For id 7 named Tech, the values map the MAGAZINE_ID
        // column to 7 and the NAME column to Tech.
        mCV.put(MagazineTable.MagazineInfo.MAGAZINE_ID.getColumnName(), mId);
        mCV.put(MagazineTable.MagazineInfo.NAME.getColumnName(), mName);
        mCV.put(MagazineTable.MagazineInfo.PUBLICATION_DATE.getColumnName(), mPublicationDate);
        return mCV;
    }

}
