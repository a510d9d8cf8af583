/*
 * Holds the two file paths of one magazine page, one for its content and one for its image, and
 * logs each new value through VLog when it is set.
 */
package br.com.draroren.oibookstore.models.magazine;

import com.draroren.corelibrary.util.VLog;

/**
 * Represents a MagazinePage.
 */
public class MagazinePage {

    private static final String TAG = "MagazinePage";
	
	private String contentPath;
	private String imagePath;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
        VLog.d(TAG, "imagePath: " + imagePath);
		this.imagePath = imagePath;
	}

	public String getContentPath() {
		return contentPath;
	}

	public void setContentPath(String contentPath) {
        VLog.d(TAG, "contentPath: " + contentPath);
		this.contentPath = contentPath;
	}
	
	@Override
	public String toString() {
		return "ContentPath: " + contentPath + ", image: " + imagePath;
	}
}
