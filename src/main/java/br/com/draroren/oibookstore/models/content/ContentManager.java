package br.com.draroren.oibookstore.models.content;

import android.content.Context;
import android.os.Handler;

import br.com.draroren.oibookstore.interfaces.ExecutionController;
import br.com.draroren.oibookstore.interfaces.PresenterCallback;

import java.io.File;
import java.util.List;
import java.util.Observer;

/**
 * Manages the currently opened content file, should not 
 * hold more than one content in memory at the same time.
 */
public final class ContentManager {
	/** Singleton. */
	private static ContentManager INSTANCE;
	/** Instance of the {@linkplain ContentAbstract} object. */
	private ContentAbstract mContent;
	
	/**
	 * Singleton.
	 * @return
	 * 			this instance.
	 */
	public static synchronized ContentManager getInstance() {
		// Creation happens inside the synchronized method, so concurrent first calls still share a
		// single instance.
		if (INSTANCE == null) {
			INSTANCE = new ContentManager();
		}
		
		return INSTANCE;
	}
	
	/**
	 * Singleton.
	 */
	private ContentManager() {
		super();
	}
	
	/**
	 * Opens a specific content file, deciding what type of content factory
	 * will be instantiated and calling it's open procedure. 
	 * @param context
	 * 			context object required to get the app's path.
	 * @param file
	 * 			the {@code File} object, which points to the {@code File} to be opened.
	 * @param pwd
	 * 			the password used to open the content.
	 * @return
	 * 			the generated error, if any.
	 */
	public final int openContent(final Context context, final File file, final String pwd) {
		// The previous content object is replaced here, not closed. Call closeContent() first so
		// its resources are released. Observers registered on the old object stay with it, so they
		// must be registered again after this call.
		mContent = ContentFactory.getContentFactory(file);
		// Only names ending in .epub or .zip can be opened. For any other name the factory yields
		// null, and the open fails with ERROR.
		return (mContent == null) ? ContentAbstract.ERROR : mContent.open(context, file, pwd);
	}
	
	/**
	 * Closes the current open content file instance, 
	 * freeing resources, closing streams, etc.
	 * @return
	 * 			a {@code boolean} which represent if this close was complete 
	 * 			successfully or not.
	 */
	public final boolean closeContent() {
		boolean isClosed = false;
		
		// Returns false only if nothing was ever opened. mContent is kept after closing, so a
		// second call runs close() again and also returns true.
		if (mContent != null) {
			mContent.close();
			isClosed = true;
		}
		
		return isClosed;
	}
	
	/**
	 * Sets the content configuration which are needed i.e.: content fonts 
	 * sizes, test theme, text colors, text size, etc.
	 * @param contentController
	 * 			content controller which will be set.
	 * @param params 
	 * 			params to be set.
	 */
	public final void setConfiguration(final int contentController, final int... params) {
		// This and every delegating method below require openContent() to have run first. Before
		// that, mContent is null.
		mContent.setConfiguration(contentController, params);
	}
	
	/**
	 * Sets a controller for the content, such as the presenter's callback and UI thread's handler.
	 * 
	 * @param controller
	 *            instance of the {@linkplain PresenterCallback} object.
	 * @param handler
	 *            instance of the {@linkplain Handler} in the UI thread.
	 * @see PresenterCallback
	 */
	public final void setConfiguration(final PresenterCallback controller, final Handler handler) {
		mContent.setConfiguration(controller, handler);
	}
	
	/**
	 * Gets all the content's Table of Content items.
	 * @return
	 * 			the TOC, it may be null if the content doesn't have a TOC.
	 */
	public final List<String> getTOC() {
		return mContent.getTOC();
	}
	
	/**
	 * Gets the content and shows it, considering the parameters to 
	 * navigate through the content.
	 * @param config
	 * 			the config of what content must be provided.
	 * @param parameters
	 * 			parameters to cope with de desired content.
	 */
	public final void getContent(final int config, final double... parameters) {
		mContent.getContent(config, parameters);
	}
	
	/**
	 * Searches for a certain item in the available content.
	 * @param item
	 * 			the searched item.
	 * @param controller
	 * 			the execution controller is used to cancel the execution or 
	 * 			to forward the progress.
	 * 			
	 * @return
	 * 			error code.
	 * @see ExecutionController
	 */
	public final int searchContent(final String item, final ExecutionController controller) {
		return mContent.searchContent(item, controller);
	}
	
	/**
	 * Registers a new observer to the notifications list.
	 * @param observer
	 * 			the new observer.
	 */
	public final void registerObserver(final Observer observer) {
		// Observers attach to the current content object, not to the manager. They are therefore
		// lost when openContent() creates a new one.
		if (mContent != null) {
			mContent.addObserver(observer);
		}
	}
	
	/**
	 * Unregisters an observer from the notifications list.
	 * @param observer
	 * 			the old observer.
	 */
	public final void unregisterObserver(final Observer observer) {
		if (mContent != null) {
			mContent.deleteObserver(observer);
		}
	}
}
