/*
 * Holds single instances of the crypto, Draroren, download, USB and account managers and starts
 * and stops them together. The instance is created eagerly when the class loads, which also
 * creates each manager's singleton. init and finish are synchronized and guarded by
 * mIsInitialized, so repeated calls do nothing until the opposite call runs. init starts
 * CryptoManager first and DownloadManager after DrarorenManager, and finish shuts them down in the
 * same order.
 */
package br.com.draroren.oibookstore.models;

import android.content.Context;

import br.com.draroren.oibookstore.crypto.CryptoManager;

/**
 * Pattern Facade
 */
public final class Facade
{
    private static final Facade INSTANCE = new Facade();
    
    private boolean mIsInitialized;
    
    private final UsbManager mUsb;
    private final DrarorenManager mDraroren;
    private final Account mAccount;
    
    private final DownloadManager mDownloadManager;
    
    private final CryptoManager mCryptoManager;
    
    private Facade()
    {
        mIsInitialized = false;
        
        mDraroren = DrarorenManager.getInstance();
        mDownloadManager = DownloadManager.getInstance();

        mUsb = UsbManager.getInstance();
        mCryptoManager = CryptoManager.getInstance();
        mAccount = Account.getInstance();
    }

    public static synchronized Facade getInstance()
    {
        return INSTANCE;
    }

    public synchronized void init(final Context context)
    {
        if (!mIsInitialized)
        {
            mCryptoManager.init(context);
            mDraroren.init(context);
            mDownloadManager.init(context);
            mUsb.init(context);
            mAccount.init(context);
            
            mIsInitialized = true;
        }
    }

    public synchronized void finish(final Context context)
    {
        if (mIsInitialized)
        {
            mCryptoManager.finish(context);
            mDraroren.finish();
            mDownloadManager.finish();
            mUsb.finish();
            mAccount.finish();

            mIsInitialized = false;
        }
    }

    public final DrarorenManager getDraroren()
    {
        return mDraroren;
    }
    
    public final CryptoManager getCrypto()
    {
        return mCryptoManager;
    }

    public final DownloadManager getDownloader() 
    {
        return mDownloadManager;
    }

    public final UsbManager getUsb() 
    {
        return mUsb;
    }

    public final Account getAccount() 
    {
        return mAccount;
    }

    /**
     * Sends the CryptoManager public key to DrarorenManager as the trial key.
     */
    public Result registerTrialUser()
    {
        // The Result is whatever DrarorenManager returns for the registration; nothing is kept
        // here.
        final String trialKey = mCryptoManager.getPublicKey();
        
        return mDraroren.registerTrialPublicKey(trialKey);
    }
}
