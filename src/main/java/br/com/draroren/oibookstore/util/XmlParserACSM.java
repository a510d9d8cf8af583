package br.com.draroren.oibookstore.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Util class to parse the ACSM XML file.
 * <pre><Code>
 * &ltfulfillmentToken xmlns="http://ns.adobe.com/adept" fulfillmentType="mimimal"&gt<br>
 * 		&lt;version&gt1.0&lt;/version&gt<br>
 * 		&lt;signature&gt<br>
 * 		 &lt;SignedInfo&gt...&lt;/SignedInfo&gt<br>
 * 		&lt;/signature&gt<br>
 * 		&lt;operatorURL&gt...&lt;/operatorURL&gt<br>
 * 		... <br>
 * &lt;/fulfillmentToken&gt<br<br>
 *
 *
 * &lt;license:license xmlns:license="http://ns.adobe.com/adept"  ....&gt<br>
 *  &lt;rights&gt<br>
 *    &lt;license:resource&gt...&lt;/license:resource&gt
 *    &lt;license:licenseURL&gt...&lt;/license:licenseURL&gt<br>
 *                      ...<br>
 *    &lt;dc:title&gtSherlock Holmes: The Pop-Up Book&lt;/dc:title&gt<br>
 *    &lt;dc:format&gtepub&lt;/dc:format&gt<br>
 *    &lt;dc:creator&gtAlexander Conan Doyle&lt;/dc:creator&gt<br>
 *    &lt;thumbnailURL&gtURL&lt;/thumbnailURL&gt<br>
 *  &lt;rights&gt<br>
 *                      ...<br>
 *  &lt;signature&gt
 *   &lt;SignedInfo&gt....&lt;/SignedInfo&gt<br>
 *   &lt;/signature&gt<br>
 * &lt;/license:license&gt <br>
 * </pre></Code>
 */
public class XmlParserACSM extends XmlParser {
	private static final String TAG = "XmlParserACSM";

	/** COver img URL tag. */
	private static final String COVER_IMAGE = "thumbnailURL";
	
	/** Tag with the book title. */
	private static final String TITLE = "dc:title";
	
	/** Tag with the book format. */
	private static final String FORMAT = "dc:format";
	
	/** Tag with the book's author name. */
	private static final String AUTHOR = "dc:creator";
	
	/** The singleton instance of the XmlParserACSM class. */
	private static XmlParserACSM INSTANCE = null;
	
	/** The Document object used to retrieve data. */
	private Document mDocument;
	
	/**
	 * Returns the single instance of this class. Use this method to get a reference to the
	 * XmlParserACSM object.
	 * @return The reference to the only instance of this class.
	 */
	public static synchronized XmlParserACSM getInstance() {
		// Created lazily under the class lock. Every caller shares one instance, so openFile from
		// one caller replaces the document the others read.
		if (INSTANCE == null) {
			INSTANCE = new XmlParserACSM();
		}

		return INSTANCE;
	}

	/**
	 * Open the .acsm file and parses it to get the DOM representation.
	 */
	public boolean openFile(File acsmXmlFile) {
        boolean result = false;
        
        final String xml = parse(acsmXmlFile);
        // making DOMelement from xml
        if (xml != null) {
        	// A null parse result leaves the previous document in place. A non-null result
        	// replaces it, with null when DOM building fails, and false is returned in that case.
        	mDocument = getDomElement(xml);

	        if (mDocument != null) {
	            result = true;
	        } else {
	            result = false;
	        }
        }
        
        return result;
    }
	
	/**
	 * Return the title of the book.
	 * @return The book title.
	 */
	public String getTitle() {
		// getElementsByTagName matches the qualified name, so only elements written with the dc:
		// prefix are found. This requires an earlier successful openFile; otherwise mDocument is
		// null. Only the first child of the first match is read, and an element child there gives
		// a null value and the fallback.
		NodeList nl = mDocument.getElementsByTagName(TITLE);
		String result = null;
		final Node titleNode = nl.item(0);
		
		if (titleNode != null) {
			final Node titleInfo = titleNode.getFirstChild();
			
			if (titleInfo != null) {
				result = titleInfo.getNodeValue();
			}
		}
		
		if (result == null) {
			result = "Title";
		}
				
		return result;
	}
	
	/**
	 * Return the author's name of the book.
	 * @return The author name.
	 */
	public String getAuthor() {
		NodeList nl = mDocument.getElementsByTagName(AUTHOR);
		String result = null;
		final Node authorNode = nl.item(0);
		
		if (authorNode != null) {
			final Node authorInfo = authorNode.getFirstChild();
			
			if (authorInfo != null) {
				result = authorInfo.getNodeValue();
			}
		}
		
		if (result == null) {
			result = "Autor";
		}
				
		return result;
	}
	
	/**
	 * Return the format of the book. Defaults to "epub".
	 * @return The book format.
	 */
	public String getFormat() {
		// Same first-match lookup as getTitle; a missing or empty format element yields "epub".
		NodeList nl = mDocument.getElementsByTagName(FORMAT);
		String result = null;
		final Node formatNode = nl.item(0);
		
		if (formatNode != null) {
			final Node formatInfo = formatNode.getFirstChild();
			
			if (formatInfo != null) {
				result = formatInfo.getNodeValue();
			}
		}
		
		if (result == null) {
			result = "epub";
		}
				
		return result;
	}
	
	/**
	 * Retrieve the URL where the book cover image is available.
	 * @return The cover img URL. NULL if path is unavailable.
	 */
	public URL getCoverImg() {
		URL result = null;
		final NodeList nl = mDocument.getElementsByTagName(COVER_IMAGE);
		String coverUrl = null;
		
		try {
			final Node coverNode = nl.item(0);
			if (coverNode != null) {
				final Node coverInfo = coverNode.getFirstChild();
				
				if (coverInfo != null) {
					coverUrl = coverInfo.getNodeValue();
				}
			}
			
			// An absent or empty element gives null; a malformed URL is logged and also gives
			// null.
			if (!TextUtils.isEmpty(coverUrl)) {
				result = new URL(coverUrl);
			}
		} catch (final MalformedURLException mue) {
			Log.e(TAG, "DBG - < getCoverImg() >", mue);
	    }
		
		return result;
	}
}
