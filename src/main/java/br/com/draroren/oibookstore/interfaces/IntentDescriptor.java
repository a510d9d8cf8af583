/*
 * Constant string keys naming an EPUB root path, a chapter XHTML id and a table-of-contents
 * selection index.
 */
package br.com.draroren.oibookstore.interfaces;

public interface IntentDescriptor {
	public static final String EPUB_ROOT_PATH = "EpubRootPath";
	public static final String CHAPTER_XHTML_ID = "ChapterXhtmlId";
	public static final String TOC_SELECTION_INDEX = "SelectionTOC";
}
