package br.com.draroren.oibookstore.models.content.epub;

import android.text.TextUtils;

import br.com.draroren.oibookstore.crypto.CryptoManager;
import br.com.draroren.oibookstore.parser.xml.XMLParser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a chapter, which is a file containing a piece of the book's text.
 */
public final class Chapter {
	/** Logging tag. */
	private static final String TAG = "Chapter";
	
	/* Strings used to create regular expressions patterns. */
	/** String associated with an HTML head tag. */
	private static final String HTML_HEAD_TAG_PATTERN = "(<\\s*head[^>]*>)";
	/** String associated with an HTML pattern. */
	private static final String HTML_CONTENT_PATTERN = ">([^<]*)?(\\b%s\\b)([^>]*)?<";
	
	/** The chapter's index in the content. */
	private final int mIndex;
	/** The chapter's ID in the manifest. */
	private final String mId;
	/** The chapter's file path. */
	private final File mChapFilePath;
	/** The chapter's header, inserted after the head tag. */
	private final String mHeader;
	/** The chapter's content. */
	private String mContent;
	/** The chapter's current page. */
	private int mCurrentPage;
	/** The chapter's total of pages. */
	private int mTotalOfPages;
	/** The chapter's start page (book's page reference). */
	private int mStartPage;
	
	/**
	 * Constructor.
	 * @param index
	 * 			the chapter's index.
	 * @param id
	 * 			the chapter's id, the id got from the manifest.
	 * @param chapFilePath
	 * 			the chapter's file path.
	 * @param header
	 * 			the text inserted after the chapter's head tag.
	 */
	public Chapter(final int index, final String id, final String chapFilePath, final String header) {
		super();
		mIndex = index;
		mId = id;
		mChapFilePath = new File(chapFilePath);
		mHeader = header;
		mContent = null;
		mCurrentPage = 0;
		mTotalOfPages = 0;
		mStartPage = 0;
	}
	
	/**
	 * Gets the chapter's ID.
	 * @return
	 * 			the identification found in the manifest.
	 */
	public final String getId() {
		return mId;
	}
	
	/**
	 * Gets the chapter's index.
	 * @return
	 * 			the index associated with this part of the book.
	 */
	public final int getIndex() {
		return mIndex;
	}
	
	/**
	 * Gets the chapter's current page.
	 * @return
	 * 			the current page.
	 */
	public final int getCurrentPage() {
		return mCurrentPage;
	}
	
	/**
	 * Sets the chapter's current page.
	 * @param page
	 * 			the current page to be set.
	 */
	public final void setCurrentPage(final int page) {
		mCurrentPage = page;
	}
	
	/**
	 * Sets the current page as a percentage of the chapter.
	 * @param page
	 * 			the current page as a double percent.
	 */
	public final void setCurrentPage(final double page) {
		// The page is a fraction of the chapter, e.g. 0.5 of 20 pages gives page 10. Valid indexes
		// run from 0 to mTotalOfPages - 1, and a rounded result past the last page is kept on the
		// last page.
		mCurrentPage = Math.max(0, Math.min((int)Math.round(mTotalOfPages * page), mTotalOfPages - 1));
	}
	
	/**
	 * Gets the current page percentage of the chapter.
	 * @return
	 * 			the current page percentage.
	 */
	public final double getChapterPageInPercent() {
		// This is the inverse of setCurrentPage(double): page 10 of 20 gives 0.5. Before
		// setTotalOfPages() runs, the total is 0, and floating-point division gives NaN or
		// infinity instead of throwing.
		return (double)mCurrentPage / mTotalOfPages;
	}
	
	/**
	 * Gets the chapter's file.
	 * @return
	 * 			the chapter's file.
	 */
	public final File getChapterFile() {
		return mChapFilePath;
	}
	
	/**
	 * Forwards the current page to the next page in the chapter.
	 */
	public final void goToNextPage() {
		// Pages are 0-based. On the last page the call does nothing, and with a total of 0 it
		// never advances.
		if (mCurrentPage + 1 < mTotalOfPages) {
			mCurrentPage++;
		}
	}
	
	/**
	 * Rolls back the current page to the previous page in the chapter.
	 */
	public final void goToPreviousPage() {
		if (mCurrentPage > 0) {
			mCurrentPage--;
		}
	}
	
	/**
	 * Gets to the chapter first page.
	 */
	public final void goToFirstPage() {
		mCurrentPage = 0;
	}
	
	/**
	 * Gets to the chapter last page.
	 */
	public final void goToLastPage() {
		// With a total of 0, this sets the current page to -1.
		mCurrentPage = mTotalOfPages - 1;
	}
	
	/**
	 * Check if there's a next page based on the current page offset.
	 * @return
	 *         if there is a next page, {@code true} is returned, {@code false} otherwise. 
	 */
	public final boolean hasNext() {
		return (mCurrentPage + 1 < mTotalOfPages);
	}
	
	/**
	 * Check if there's a previous page based on the current page offset.
	 * @return
	 *         if there is a previous page, {@code true} is returned, {@code false} otherwise. 
	 */
	public final boolean hasPrevious() {
		return (mCurrentPage > 0);
	}

	/**
	 * Gets the total of pages in the chapter.
	 * @return
	 * 			the total of pages.
	 */
	public final int getTotalOfPages() {
		return mTotalOfPages;
	}
	
	/**
	 * Sets the total of pages in the chapter, based on the 
	 * content which would fit in the screen's dimensions and font size.
	 * @param totalOfPages
	 * 			the total of pages.
	 */
	public final void setTotalOfPages(final int totalOfPages) {
		mTotalOfPages = totalOfPages;
	}
	
	/**
	 * Gets the start page of this chapter in the book.
	 * @return
	 * 			the book's page number where this chapter starts.
	 */
	public final int getStartPage() {
		return mStartPage;
	}
	
	/**
	 * Sets the start page of this chapter in the book.
	 * @param startPage
	 * 			the book's number page where this chapter starts.
	 */
	public final void setStartPage(int startPage) {
		mStartPage = startPage;
	}
	
	/**
	 * Gets the book's page that follows this chapter.
	 * @return
	 * 			the start page plus the total of pages in the chapter.
	 */
	public final int getLastBookPage() {
		// The result is an exclusive end: a chapter starting at book page 12 with 5 pages returns
		// 17, the first page after it.
		return mStartPage + mTotalOfPages;
	}
	
	/**
	 * Figures out if a specific page is present in this chapter.
	 * @param pageNumber
	 * 			the book's page number, which is being searched.
	 * @return
	 * 			true if the page is in this chapter, false otherwise.
	 */
	public final boolean hasBookPage(int pageNumber) {
		// The range is half-open. In the example above, pages 12 to 16 match and 17 does not. A
		// chapter with 0 pages matches nothing.
		return pageNumber >= mStartPage && pageNumber < mStartPage + mTotalOfPages;
	}
	
	/**
	 * Sets the informed book page as the chapter's current page.
	 * @param bookPageNumber
	 * 			the book's page, which it will be positioned the current page.
	 */
	public final void setBookPageAsChapterPage(int bookPageNumber) {
		if (hasBookPage(bookPageNumber)) {
			// A page outside this chapter leaves the current page unchanged.
			mCurrentPage = bookPageNumber - mStartPage;
		}
	}
	
	/**
	 * Gets the current page in the book.
	 * @return
	 * 			the {@linkplain #getStartPage()} plus the {@linkplain #getCurrentPage()}.
	 */
	public final int getCurrentBookPage() {
		return mStartPage + mCurrentPage;
	}
	
	/**
	 * Figures out if the informed string is inside the chapter contents, if
	 * it is the text must be bound by tags, as in: &gt;searched_item&lt;.
	 * @param searchedItem
	 * 			the searched item.
	 * @return
	 * 			{@code false} if the chapter doens't have the item and {@code true} otherwise.
	 */
	public final boolean contains(final String searchedItem) {
		boolean found = false;
		
		// Only content already loaded by getContent() is searched. Before that, mContent is null
		// and the result is always false.
		if (!TextUtils.isEmpty(searchedItem) && !TextUtils.isEmpty(mContent)) {
			// Pattern.quote makes regex characters in the term literal. The term must be a whole
			// word (\b on both sides) inside text lying between a '>' and the next '<'. The
			// comparison is case-insensitive, including non-ASCII letters.
			Pattern padrao = Pattern.compile(String.format(HTML_CONTENT_PATTERN, Pattern.quote(searchedItem)), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		    Matcher pesquisa = padrao.matcher(mContent);
		    found = pesquisa.find();
		}
		
		return found;
	}
	
	/**
	 * Gets the chapter content. If it hasn't yet been decrypted, so that
	 * happens at this moment, and then the content is given.
	 * @return
	 * 		the actual processed chapter's content.
	 */
	public final synchronized String getContent(final String pwd) {
		// The decrypted text is cached after the first successful call, and later calls ignore
		// pwd. The method is synchronized so that two threads cannot decrypt the same chapter at
		// once.
		if (mContent == null) {
			// A book with no key (an imported one) has plain chapters.
			if (TextUtils.isEmpty(pwd)) {
				mContent = new XMLParser().parse(mChapFilePath);
			} else {
				mContent = CryptoManager.getInstance().decryptSymData(pwd, mChapFilePath);
			}
			// The header is inserted right after the first opening head tag; "$1" re-emits the
			// matched tag. With no head tag the text is unchanged. Since mHeader is part of a
			// replacement string, any '$' or '\' in it is read as a group reference or escape.
			mContent = mContent.replaceFirst(HTML_HEAD_TAG_PATTERN, "$1"+mHeader);
		}
		return mContent;
	}

	@Override
	public String toString() {
		// Only the index is printed, e.g. "3".
		return String.format("%d", mIndex);
	}
}
