/*
 * Describes a content item as paired setters and getters: text metadata, integer codes for
 * acquisition type, format and availability, a local file path, an integer id, and a cover held
 * both as a Bitmap and as a URL string.
 */
package br.com.draroren.oibookstore.interfaces;

import android.graphics.Bitmap;

public interface Content {
	public void setTitle(String title);

	public void setPublisher(String publisher);

	public void setLanguage(String language);

	public void setPublicationDate(String publicationDate);

	public void setAcquisitionType(int acquisitionType);

	public void setFormat(int format);

	public void setAvailability(int availability);

	public void setContentLocalPath(String path);

	public void setCoverImage(Bitmap cover);

	public void setId(int itemIndex);

	public String getTitle();

	public String getPublisher();

	public String getLanguage();

	public String getPublicationDate();

	public int getAcquisitionType();

	public int getFormat();

	public int getAvailability();

	public String getContentLocalPath();

	public Bitmap getCoverImage();

	public String getCoverImageURL();

	public void setCoverImageURL(String coverId);

	public int getId();

}
