/*
 * Keeps one shared reading session for magazines. openBook opens the edition's local file through
 * the shared ContentManager, using the magazine's own password, and then registers this object as
 * its observer. closeBook reverses that, unregistering before closing. The current page number is
 * stored here for callers and is not checked against any range.
 */
package br.com.draroren.oibookstore.models.magazine;

import android.content.Context;
import android.os.Handler;

import br.com.draroren.oibookstore.interfaces.PresenterCallback;
import br.com.draroren.oibookstore.models.content.ContentManager;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Represents a MagazineContext.
 */
public final class MagazineContext implements Observer {
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final MagazineContext INSTANCE = new MagazineContext();

    public static synchronized MagazineContext getInstance() {
        return INSTANCE;
    }
    
    private int mCurrentPageNumber = 0;
    private final ContentManager mContentManager = ContentManager.getInstance();

    /**
     * Creates a MagazineContext object.
     */
    private MagazineContext() {
    }

    public void init(Context activity) {
    }

    public void finish(Context activity) {
    }
    

    /**
     * Opens a book.
     */
    public int openBook(Context activity, LocalMagazine magazine, String pw) {

        // Builds the File from the content path, so that path must be non-null. The observer is
        // registered after this call whatever value it returns.
        int retValue = mContentManager.openContent(activity,
                new File(magazine.getContentLocalPath()),
                magazine.getPassword());
        
        mContentManager.registerObserver(this);
        return retValue;
    }

    /**
     * Closes a book.
     */
    public void closeBook() {
        mContentManager.unregisterObserver(this);
        mContentManager.closeContent();
    }
    

    @Override
    public void update(Observable observable, Object data) {
    }

    public void setPresenter(PresenterCallback presenterCallback,
            Handler uiHandler) {
        mContentManager.setConfiguration(presenterCallback, uiHandler);
        
    }

    public void setCurrentPage(int number) {
        mCurrentPageNumber = number;
        
    }

    public int getCurrentPage() {
        return mCurrentPageNumber;
    }

}
