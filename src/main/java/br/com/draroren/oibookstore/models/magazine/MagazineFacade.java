package br.com.draroren.oibookstore.models.magazine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.crypto.CryptoManager;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Facade;
import br.com.draroren.oibookstore.models.Result;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a MagazineFacade.
 */
public final class MagazineFacade {

    private static final String TAG = "MagazineFacade";
    
    private final Facade mFacade;
    private final MagazineContext mMagazineContext;
    private final LocalMagazineManager mLocalManager;
    private final LibraryMagazineManager mLibraryManager;
    /**
     * Created lazily. The Facade passed on the first call is kept, and later calls ignore their
     * argument.
     */
    private static MagazineFacade INSTANCE;

    private MagazineFacade(Facade facade) {
        this.mFacade = facade;
        this.mMagazineContext = MagazineContext.getInstance();
        this.mLocalManager = LocalMagazineManager.getInstance();
        this.mLibraryManager = LibraryMagazineManager.getInstance();
    }

    public static synchronized MagazineFacade getInstance(Facade facade) {
        if (INSTANCE == null) {
            INSTANCE = new MagazineFacade(facade);
        }
        return INSTANCE;
    }

    public void init(Context activity) {
        mLibraryManager.init(activity);
        mLocalManager.init(activity);
        mMagazineContext.init(activity);
    }

    public void finish(Context activity) {
        mLibraryManager.finish(activity);
        mLocalManager.finish();
        mMagazineContext.finish(activity);
    }

    /**
     * Opens a magazine.
     * 
     * @return a Result with the result of this operation.
     */
    public Result openMagazine(Context activity, int magazineId) {

        LocalMagazine mag = this.mLocalManager.getMagazineFromCollection(magazineId);

        // Any nonzero code from openBook() becomes result 1, and only 0 counts as success.
        int retValue = this.mMagazineContext.openBook(activity, mag, mag.getPassword());
        if (retValue == 0)
            return Result.valueOf(0);
        else
            return Result.valueOf(1);
    }

    public void closeMagazine() {
        this.mMagazineContext.closeBook();
    }
    
    /**
     * Reads a page file, decrypting it when a key is given.
     *
     * @return a Result with the page content.
     */
    public Result getHtmlPage(String pageFileName, String privateKey) {

        VLog.d(TAG, "Trying to open: " + pageFileName);
        
        // Default failure, returned only when the file name is empty and the key is not.
        Result result = Result.valueOf(1);
        String content = null;

        // With both a file name and a key, the file is decrypted with the key.
        if ((!TextUtils.isEmpty(pageFileName)) && (!TextUtils.isEmpty(privateKey))) {

            content = CryptoManager.getInstance().decryptSymData(privateKey,
                    new File(pageFileName));
            result = new Result(0, content);
        } else if (TextUtils.isEmpty(privateKey)) {
            // With no key the file is read as plain text, and this branch is taken even when the
            // file name is also empty.
            content = FileUtil.readTextFile(pageFileName);
            result = new Result(0, content);
        } else {
            Log.e(TAG, "DBG - The magazine file is corrupted or invalid.");
        }
        
        return result;
    }

    /**
     * Try to rent a magazine with the back-end and save it in the user
     * collection.
     * 
     * @return Result with the result of this operation and its retrieved
     *         content.
     */
    public final Result rentMagazine(Context activity, int magazineId, boolean forced) {
        return mLibraryManager.rentMagazine(activity, magazineId, forced);
    }

    /**
     * Compare the magazines, from parameter and local storage and sync. 
     * Download the magazines isn't in local storage and remove the books is not in from parameter. 
     */
    private void syncMyMagazines(Context activity, List<LocalMagazine> itemsServer) {
        // Retrieves all locally stored Magazines of the user.
        List<LocalMagazine> localMagazines = new ArrayList<LocalMagazine>(this.mLocalManager.getMyMagazineCollection(false));
        // Copies are taken so the removeAll calls below do not change the caller's list or the
        // stored collection. itemsServer must not be null, because copying a null list throws
        // NullPointerException.
        List<LocalMagazine> serverMagazines = new ArrayList<LocalMagazine>(itemsServer);

        if ((localMagazines != null) && (!localMagazines.isEmpty())
                && (serverMagazines != null) && (!serverMagazines.isEmpty())) {

            List<LocalMagazine> common = new ArrayList<LocalMagazine>(localMagazines);
            // Matching uses LocalMagazine.equals. Local {1,2,3} and server {2,3,4} give common
            // {2,3}. After removal, 1 is deleted locally and 4 is rented.
            common.retainAll(serverMagazines);

            if (!common.isEmpty()) {
                serverMagazines.removeAll(common);
                localMagazines.removeAll(common);
            }

            // Magazines stored locally but no longer listed by the server are removed with
            // permission already granted.
            for (LocalMagazine magazine : localMagazines) {
                VLog.d(TAG, "[ DELETING MAGAZINE " + magazine.getId() + " FROM DB ]");
                removeMagazineFromMyMagazines(activity, magazine, true);
            }

            for (LocalMagazine magazine : serverMagazines) {
                mFacade.getDraroren().loadMagazineCoverImage(magazine);
                VLog.d(TAG, "DBG - [ SAVING MAGAZINE " + magazine.getId() + " FROM SERVER ]");
                // Forced rent of every server magazine missing locally. The cover is loaded before
                // the rent.
                rentMagazine(activity, magazine.getId(), true);
            }

        } else if ((localMagazines != null) && (!localMagazines.isEmpty())
                && (serverMagazines != null) && (serverMagazines.isEmpty())) {

            // The server lists nothing, so every local magazine is removed.
            for (LocalMagazine magazine : localMagazines) {
                removeMagazineFromMyMagazines(activity, magazine, true);
            }
        } else {

            // Nothing is stored locally, so every server magazine is rented.
            if ((serverMagazines != null) && (!serverMagazines.isEmpty())) {
                for (LocalMagazine magazine : serverMagazines) {
                    rentMagazine(activity, magazine.getId(), true);
                }
            } else {
                VLog.d(TAG, "DBG - The user has no books yet.");
            }
        }
    }

    public void syncMyBooksAndMagazine(Context activity) {

        Result result = mFacade.getDraroren().getMyBooksAndMagazinesFromServer();

        if (result.isSuccess()) {
            // The content is an array of collections. Index 1 holds the magazines as LocalMagazine
            // objects.
            Collection<?>[] allItems = (Collection<?>[]) result.getContent();
            
            if (allItems != null && allItems.length>0){
                List<LocalMagazine> itemsMagazine = (List<LocalMagazine>) allItems[1];
                this.syncMyMagazines(activity, itemsMagazine);
            }
        }

    }
    /**
     * Retrieves the list of magazines of the store.
     * 
     * @return a Result with the result of this operation and
     *         its retrieved content.
     */
    public final Result getMagazineStoreList(Context activity, Comparator<? super LocalMagazine> comparator) {
        return mLibraryManager.getMagazineStoreList(activity, comparator);
    }

    /**
     * Retrieves the list of editions of the magazine.
     * 
     * @return a Result with the result of this operation and
     *         its retrieved content.
     */
    public final Result getMagazineEditionList(int magazineId) {
        return mLibraryManager.getMagazineEditionList(magazineId);
    }

    /**
     * Removes a magazine from the user collection.
     * 
     * @return a Result with the result of this operation.
     */
    public final Result removeMagazineFromMyMagazines(Context activity, LocalMagazine magazine, boolean havePermission) {
        // The weekly library rent count is decremented before the removal and whether or not the
        // removal succeeds.
        mFacade.getDraroren().decrementRentsInWeek(Account.Type.LIBRARY);
        if (this.mLocalManager.removeMagazine(activity, magazine, havePermission)) {
            return Result.valueOf(0);
        } else {
            return Result.valueOf(1);
        }
    }
}
