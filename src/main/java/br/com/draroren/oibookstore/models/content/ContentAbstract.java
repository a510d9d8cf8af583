package br.com.draroren.oibookstore.models.content;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import br.com.draroren.oibookstore.interfaces.ExecutionController;
import br.com.draroren.oibookstore.interfaces.PresenterCallback;

import java.io.File;
import java.util.List;
import java.util.Observable;

/**
 * Defines the content processing, so it knows how to decrypt, parse,
 * search, etc. Any format of content (ex: epub, cbz) must extend this class.
 */
public abstract class ContentAbstract extends Observable {
	/** Logging tag. */
	private static final String TAG = "ContentAbstract";
	
	/** Sucess's error code. */
	public static final int SUCCESS = 0;
	/** Generic error's code. */
	public static final int ERROR = 1;
	/** Error decompressing file's error code. */
	public static final int ERROR_DECOMPRESSING_FILE = 2;
	/** Corrupted file's error code. */
	public static final int ERROR_CORRUPTED_FILE = 3;
	/** Error parsing file's error code. */
	public static final int ERROR_PARSING = 4;
	/** Error file not found's error code. */
	public static final int ERROR_FILE_NOT_FOUND = 5;
	
	/** The content file path. */
	public static final String CONTENT_FILE_PATH = "%s/books/available/%s";
	/** The decompression content path. */
	protected static final String CONTENT_DECOMPRESSION_DIR = "%s/dec";
	
	/** Configuration action to set content dimensions. */
	public static final int CONFIG_ACTION_CONTENT_DIMENSIONS = 0;
	
	/* Navigation info. */
	
	/** Navigation info page from total of pages's id. */
	public static final int NAVIGATION_INFO_PAGE_FROM_TOTAL = 0;
	/** Navigation info page from chapter's id. */
	public static final int NAVIGATION_INFO_PAGE_FROM_CHAPTER = 1;
	/** Navigation info total of pages's id. */
	public static final int NAVIGATION_INFO_TOTAL_OF_PAGES = 2;
	
	/* Get content controllers.*/
	/** Get current page content's controller. */
	public static final int CONTENT_ACTION_CURRENT_PAGE = 0;
	/** Get next page content's controller. */
	public static final int CONTENT_ACTION_NEXT_PAGE = 1;
	/** Get specific page reference content's controller. */
	public static final int CONTENT_ACTION_SPECIFIC_PAGE = 2;
	/** Get chapter reference content's controller. */
	public static final int CONTENT_ACTION_CHAPTER = 3;
	/** Get specific chapter's page reference content's controller. */
	public static final int CONTENT_ACTION_CHAPTER_PAGE = 4;
	/** Get previous page content's controller. */
	public static final int CONTENT_ACTION_PREVIOUS_PAGE = -1;
	/** Get a TOC's selected item content's controller. */
	public static final int CONTENT_ACTION_TOC_SELECTION = 5;
	/** Get a content's set font size controller. */
	public static final int CONTENT_ACTION_SET_FONT_SIZE = 6;
	/** Get a content's search item controller. */
	public static final int CONTENT_ACTION_SEARCH_ITEM = 7;
	/** Get a content's selected bookmark (specific page reference) controller. */
	public static final int CONTENT_ACTION_BOOKMARK_SELECTION = 8;
	/** Get a content's set theme's controller. */
	public static final int CONTENT_ACTION_SET_THEME = 9;
	
	
	/**
	 * Parses pre-defined errors and output to the log.
	 * @param error
	 * 			the pre-defined error messages
	 * @return 
	 * 			the error code
	 */
	public int parseError(final int error) {
		// Logs a message for each known code and hands the same code back unchanged, so an
		// implementation can end open() with "return parseError(error)" and both log and report in
		// one step. The switch only writes to the log; it never maps or alters the value.
		switch (error) {
			// SUCCESS passes through without any log entry, so a normal open leaves nothing in the
			// error log.
			case SUCCESS:
				break;
				
			case ERROR:
				Log.e(TAG, "DBG - General error happened.");
					break;
				
			case ERROR_DECOMPRESSING_FILE:
				Log.e(TAG, "DBG - The content file could not be decompressed to the right dir.");
				break;
				
			case ERROR_CORRUPTED_FILE:
				Log.e(TAG, "DBG - The file is badly formatted or there are missing files.");
				break;
				
			case ERROR_PARSING:
				Log.e(TAG, "DBG - The content chapters structure is badly formated.");
				break;
				
			case ERROR_FILE_NOT_FOUND:
				Log.e(TAG, "DBG - The content file could not be found.");
				break;
				
			// Codes outside 0 to 5 pass through silently. A subclass that adds its own error codes
			// must log them itself or add a case here, or failures using those codes leave no
			// trace in the log.
			default:
				break;
		}
		// The argument is returned as given, including unknown values, so callers can compare the
		// result directly against SUCCESS and the ERROR_ constants.
		return error;
	}
	
	/**
	 * Open a content file with a password.
	 * @param context
	 * 			application's context.
	 * @param file
	 * 			file instance which is the pointer to the 
	 * 			available content which will be read.
	 * @param password
	 * 			used to decrypt the content.
	 * @return
	 * 			{@link #SUCCESS} if the file could be opened, otherwise an error code.
	 */
	public abstract int open(Context context, final File file, final String password);
	/**
	 * Close a content file instance, freeing resources, closing streams, etc.
	 */
	public abstract void close();
	/**
	 * Sets settings for the content, such as screen's dimension, margins, 
	 * content fonts, themes, etc.
	 * @param controller
	 * 			instance of the {@linkplain PresenterCallback} object.
	 * @param handler
	 * 			instance of the {@linkplain Handler} in the UI thread.
	 * @see PresenterCallback
	 */
	public abstract void setConfiguration(final PresenterCallback controller, final Handler handler);
	/**
	 * Sets settings for the content, such as screen's dimension, margins, 
	 * content fonts, themes, etc.
	 * @param contentController
	 * 			content controller which will be set.
	 * @param params 
	 * 			params to be set.
	 */
	public abstract void setConfiguration(final int contentController, final int...params);
	/**
	 * Gets all the content's Table of Content items.
	 * @return
	 * 			the TOC, it may be null if the content doesn't have a TOC.
	 */
	public abstract List<String> getTOC();
	/**
	 * Provides the content for the requested action.
	 * @param contentController
	 * 			the controller to be used in order to get the proper content.
	 * @param params
	 * 			params in a {@code double} format, used by the action.
	 */
	public abstract void getContent(final int contentController, final double...params);
	/**
	 * Searches for a specific item in the available content.
	 * @param item
	 * 			searched item.
	 * @param controller
	 * 			instance of the {@linkplain ExecutionController} objects, used to 
	 * 			track the execution of this method, it could be used to create a progress
	 * 			bar, forward the progress reference and many other things.
	 * @return
	 * 			error code, if any.
	 * @see ExecutionController
	 */
	public abstract int searchContent(final String item, final ExecutionController controller);
}
