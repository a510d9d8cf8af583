package br.com.draroren.oibookstore.models.content.epub;

import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.parser.xml.XMLParser;

import com.draroren.corelibrary.util.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser specific to eBook files, more specifically to epubs.
 */
public final class EpubXMLParser extends XMLParser {
	/** Logging tag. */
	private static final String TAG = "EpubXMLParser";

	/* XML Tags for parsing. */
	/** XML rootfile tag. */
	private static final String XML_ELEM_TAG_ROOT_FILE_PATH = "rootfile";
	/** XML item tag. */
	private static final String XML_ELEM_TAG_ITEM = "item";
	/** XML item reference tag. */
	private static final String XML_ELEM_TAG_ITEM_REF = "itemref";
	/** XML navigation map tag. */
	private static final String XML_ELEM_TAG_NAV_MAP = "navMap";
	/** XML navigation point tag. */
	private static final String XML_ELEM_TAG_NAV_POINT = "navPoint";
	/** XML navigation label tag. */
	private static final String XML_ELEM_TAG_NAV_LABEL = "navLabel";
	/** XML manifest tag. */
	private static final String XML_ELEM_TAG_MANIFEST = "manifest";
	/** XML metadata tag. */
	private static final String XML_ELEM_TAG_METADATA = "metadata";
	/** XML spine tag. */
	private static final String XML_ELEM_TAG_SPINE = "spine";
	/** XML content tag. */
	private static final String XML_ELEM_TAG_CONTENT = "content";
	/** XML text tag. */
	private static final String XML_ELEM_TAG_TEXT = "text";

	/* XML Key Attributes for parsing. */
	/** XML full path key. */
	private static final String XML_ELEM_ATTR_KEY_FULL_PATH = "full-path";
	/** XML media type key. */
	private static final String XML_ELEM_ATTR_KEY_MEDIA_TYPE = "media-type";
	/** XML ID key. */
	private static final String XML_ELEM_ATTR_KEY_ID = "id";
	/** XML href key. */
	private static final String XML_ELEM_ATTR_KEY_HREF = "href";
	/** XML source key. */
	private static final String XML_ELEM_ATTR_KEY_SRC = "src";
	/** XML ID reference key. */
	private static final String XML_ELEM_ATTR_KEY_ID_REF = "idref";
	/** XML TOC key. */
	private static final String XML_ELEM_ATTR_KEY_TOC = "toc";
	/** XML play order key. */
	private static final String XML_ELEM_ATTR_KEY_PLAY_ORDER = "playOrder";
	
	/* XML Attributes value for parsing. */
	/** XML OEBPS package value. */
	private static final String XML_ELEM_ATTR_VALUE_OEBPS_PACKAGE = "application/oebps-package+xml";
	/** XML XHTML value. */
	private static final String XML_ELEM_ATTR_VALUE_XHTML = "application/xhtml+xml";
	/** XML DTB value. */
	private static final String XML_ELEM_ATTR_VALUE_DTBNCX = "application/x-dtbncx+xml";

	/** Decompression directory. */
	private static final String DECOMPRESSION_DIR = "/sdcard/Android/data/br.com.draroren.oibookstore/files/epubtemp";
	/** Chapters file path. */
	private static final String CHAPTER_FILE_PATH = "%s/%s";
	/** Container's file path. */
	private static final String CONTAINER_FILE_PATH = "%s/META-INF/container.xml";

	/** The manifest of all chapters. */
	private final LinkedHashMap<String, String> mManifest;
	/** The Epub's sequence. */
	private final ArrayList<String> mSpine;
	/** The Table of Content items. */
	private final ArrayList<TableOfContentItem> mTOCItems;
	/** Singleton. */
	private static EpubXMLParser INSTANCE;

	/**
	 * Singleton.
	 * 
	 * @return the parser instance.
	 */
	public static synchronized EpubXMLParser getInstance() {
		// One shared parser holds the manifest, spine and TOC. They accumulate across parses, so
		// reset() must run before parsing another book.
		if (INSTANCE == null) {
			INSTANCE = new EpubXMLParser();
		}

		return INSTANCE;
	}

	/**
	 * Singleton constructor.
	 */
	private EpubXMLParser() {
		super();
		mManifest = new LinkedHashMap<String, String>();
		mSpine = new ArrayList<String>();
		mTOCItems = new ArrayList<TableOfContentItem>();
	}

	/**
	 * Resets the parser to another parsing.
	 */
	public void reset() {
		// The collections are cleared in place. Lists and maps returned earlier by getTOC(),
		// getSpine() and getManifest() are these same objects, so they empty too.
		mManifest.clear();
		mSpine.clear();
		mTOCItems.clear();
	}

	/**
	 * Gets the default contents file path from the container of the
	 * informed root directory.
	 * 
	 * @param decompressionRoot
	 *            the file's root directory.
	 * @return the Epub's contents file path.
	 */
	public File getContent(final String decompressionRoot) {
		File file = null;
		// The container is expected at META-INF/container.xml under the decompressed root.
		Document doc = getDomElement(parse(new File(String.format(CONTAINER_FILE_PATH, decompressionRoot))));
		NamedNodeMap nnm = null;

		if (doc == null) {
			Log.e(TAG, "DBG - Error parsing container.");
		} else {
			Element el = doc.getDocumentElement();
			NodeList nl = el.getElementsByTagName(XML_ELEM_TAG_ROOT_FILE_PATH);

			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					Node item = nl.item(i);
					nnm = item.getAttributes();
					if (nnm != null) {
						// Every rootfile must carry a media-type attribute, since getNamedItem
						// returns null for a missing one. The first entry of the OEBPS package
						// type with a non-empty full-path wins. That path is resolved against
						// decompressionRoot. The method returns null if the container fails to
						// parse or no entry matches.
						String mediaType = nnm.getNamedItem(XML_ELEM_ATTR_KEY_MEDIA_TYPE).getNodeValue();
						if (!TextUtils.isEmpty(mediaType) && XML_ELEM_ATTR_VALUE_OEBPS_PACKAGE.equalsIgnoreCase(mediaType)) {
							String filePath = nnm.getNamedItem(XML_ELEM_ATTR_KEY_FULL_PATH).getNodeValue();
							if (!TextUtils.isEmpty(filePath)) {
								file = new File(decompressionRoot, filePath);
								break;
							}
						}
					}
				}
			}
		}

		return file;
	}

	/**
	 * Parses the content file, filling the manifest and the spine and
	 * parsing the TOC.
	 * 
	 * @param file
	 *            the content file.
	 * @return if it could be parsed or not.
	 */
	public boolean parseContentFile(final File file) {
		boolean success = true;
		Document doc = getDomElement(parse(file));
		NamedNodeMap nnm = null;

		if (doc == null) {
			Log.e(TAG, "DBG - Could not parse the Content XML.");
			success = false;
		} else {
			Element el = doc.getDocumentElement();

			// Manifest
			NodeList nl = el.getElementsByTagName(XML_ELEM_TAG_ITEM);
			// Every item element in the document is collected, and each must carry id and href. An
			// href is resolved against the content file's directory: content at
			// root/OEBPS/content.opf with "ch1.xhtml" maps to "root/OEBPS/ch1.xhtml". A duplicate
			// id overwrites the path but keeps its first position. One bad item sets success to
			// false without stopping the loop.
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					Node item = nl.item(i);
					nnm = item.getAttributes();
					if (nnm != null) {
						String key = nnm.getNamedItem(XML_ELEM_ATTR_KEY_ID).getNodeValue();
						if (TextUtils.isEmpty(key)) {
							Log.e(TAG, "DBG - Attribute key ID with invalid value.");
							success = false;
						} else {
							String value = nnm.getNamedItem(XML_ELEM_ATTR_KEY_HREF).getNodeValue();
							if (TextUtils.isEmpty(value)) {
								Log.e(TAG, "DBG - Valid ID with invalid HREF.");
								success = false;
							} else {
								mManifest.put(key, String.format(CHAPTER_FILE_PATH, file.getParent(), value));
							}
						}
					}
				}
			}

			// Spine
			String tocKey = "";
			// The first spine element and its toc attribute are required. The attribute's value is
			// the manifest id of the navigation file.
			Node node = el.getElementsByTagName(XML_ELEM_TAG_SPINE).item(0);
			nnm = node.getAttributes();
			tocKey = nnm.getNamedItem(XML_ELEM_ATTR_KEY_TOC).getNodeValue();
			nl = el.getElementsByTagName(XML_ELEM_TAG_ITEM_REF);
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					Node item = nl.item(i);
					nnm = item.getAttributes();
					if (nnm != null) {
						// Spine entries keep document order. Duplicates are allowed, and they are
						// not checked against the manifest.
						String value = nnm.getNamedItem(XML_ELEM_ATTR_KEY_ID_REF).getNodeValue();
						if (TextUtils.isEmpty(value)) {
							Log.e(TAG, "DBG - Attribute key IDREF with invalid value.");
							success = false;
						} else {
							mSpine.add(value);
						}
					}
				}
			}

			// Without a TOC the result is false, even though the manifest and spine were filled.
			if (TextUtils.isEmpty(tocKey)) {
				Log.e(TAG, "DBG - This book does not have a TOC.");
				success = false;
			} else {
				// The manifest is filled before this lookup, so tocKey must be one of its ids. The
				// result of parseTOC is ignored here.
				parseTOC(new File(mManifest.get(tocKey)));
			}
		}

		return success;
	}

	/**
	 * Parses the epub's Table of Content.
	 * 
	 * @param file
	 *            the TOC file.
	 * @return if it could be parsed or not.
	 */
	public boolean parseTOC(final File file) {
		boolean success = true;
		Document doc = getDomElement(parse(file));

		if (doc == null) {
			Log.e(TAG, "DBG - Could not parse the TOC XML.");
			success = false;
		} else {
			Element el = doc.getDocumentElement();
			// getElementsByTagName returns navPoints at every depth, in document order.
			NodeList nl = el.getElementsByTagName(XML_ELEM_TAG_NAV_POINT);

			if (nl != null) {
				int position = 0;
				// item() returns null past the end, which ends the loop.
				while (nl.item(position) != null) {
					Node navPoint = nl.item(position++);
					if (!XML_ELEM_TAG_NAV_POINT.equalsIgnoreCase(navPoint.getParentNode().getNodeName())) {
						addTOCItem(navPoint, mTOCItems, 0);
					}
				}
			} else {
				Log.e(TAG, "DBG - The Table of Content is empty.");
			}
		}

		return success;
	}

	/**
	 * Adds a new navigation point to a list.
	 * 
	 * @param item
	 *            navigation point item (node).
	 * @param list
	 *            list which will contain the item's value.
	 * @param level
	 *            TOC entry's level (root, child, ...).
	 */
	private void addTOCItem(final Node item, final ArrayList<TableOfContentItem> list, final int level) {
		NodeList nl = item.getChildNodes();
		TableOfContentItem newItem = new TableOfContentItem(level);
		final int index = list.size();

		for (int i = 0; i < nl.getLength(); i++) {
			String nodeName = nl.item(i).getNodeName();
			if (XML_ELEM_TAG_NAV_POINT.equalsIgnoreCase(nodeName)) {
				addTOCItem(nl.item(i), list, level + 1);
			} else if (XML_ELEM_TAG_CONTENT.equalsIgnoreCase(nodeName)) {
				// A content child must carry a src attribute.
				newItem.setSource(nl.item(i).getAttributes().getNamedItem(XML_ELEM_ATTR_KEY_SRC).getNodeValue());
			} else if (XML_ELEM_TAG_NAV_LABEL.equalsIgnoreCase(nodeName)) {
				NodeList childList = nl.item(i).getChildNodes();
				for (int j = 0; j < childList.getLength(); j++) {
					if (XML_ELEM_TAG_TEXT.equalsIgnoreCase(childList.item(j).getNodeName())) {
						// The text element's first child must be a text node. If a label has
						// several text elements, the last one wins.
						newItem.setDescription(childList.item(j).getFirstChild().getNodeValue());
						VLog.d(TAG, "DBG - XML TOC item:[" + childList.item(j).getFirstChild().getNodeValue() + "]");
					}
				}
			}
		}

		// Both id and playOrder are optional. When they are absent or empty, the field stays null.
		NamedNodeMap nnm = item.getAttributes();
		Node attr = nnm.getNamedItem(XML_ELEM_ATTR_KEY_ID);
		if (attr != null) {
			String value = attr.getNodeValue();
			if (!TextUtils.isEmpty(value)) {
				newItem.setId(value);
			}
		}

		attr = nnm.getNamedItem(XML_ELEM_ATTR_KEY_PLAY_ORDER);
		if (attr != null) {
			String value = attr.getNodeValue();
			if (!TextUtils.isEmpty(value)) {
				newItem.setPlayOrder(value);
			}
		}

		list.add(index, newItem);
	}

	/**
	 * Gets the current TOC items.
	 * 
	 * @return the list of all TOC items. It could be empty.
	 */
	public List<TableOfContentItem> getTOC() {
		// This is the live list, not a copy. reset() and later parses change it.
		return mTOCItems;
	}

	/**
	 * Gets the root path for all files.
	 * 
	 * @return the book's root path.
	 */
	public String getRootPath() {
		// This is a fixed path, independent of the root passed to getContent().
		return DECOMPRESSION_DIR;
	}

	/**
	 * Gets the sequence of files the book uses to form a content.
	 * 
	 * @return the sequence as it is defined in the content.opf.
	 */
	public ArrayList<String> getSpine() {
		return mSpine;
	}

	/**
	 * Gets the manifest, mapping each item's ID to its file path.
	 * 
	 * @return manifest as it is defined in the content.opf.
	 */
	public Map<String, String> getManifest() {
		return mManifest;
	}
}
