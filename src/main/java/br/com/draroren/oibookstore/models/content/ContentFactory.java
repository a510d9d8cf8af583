package br.com.draroren.oibookstore.models.content;

import br.com.draroren.oibookstore.models.content.epub.EpubContent;

import java.io.File;

/**
 * Works as a factory in order to build a suitable {@code ContentAbstract}
 * for each type of content. 
 */
public class ContentFactory {
	/** ePub constant. */
	private static final String EPUB = ".epub";
	/** zip constant. */
	private static final String ZIP = ".zip";
	
	/**
	 * Gets the right content implementation for the content's type.
	 * @return
	 * 			the content object, or null if the type is not supported.
	 * @throws NullPointerException
	 * 			if the file is null.
	 */
	public static ContentAbstract getContentFactory(final File file) {
		// The choice rests only on the file name's suffix, ignoring case: "Book.EPUB" yields an
		// EpubContent and "issue.zip" a MagazineContent. The file's contents are never inspected.
		if (file.getName().toLowerCase().endsWith(EPUB)) {
			return new EpubContent();
		} else if (file.getName().toLowerCase().endsWith(ZIP)) {
			return new MagazineContent();
		}

		// Any other suffix, including a name with no extension, yields null.
		return null;
	}
}
