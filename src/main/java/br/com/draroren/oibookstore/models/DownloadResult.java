/*
 * Holds one download outcome code and the downloaded file, shared through a lazily created
 * instance; the fields start as SUCCESS and null and are read and replaced through plain getters
 * and setters.
 */
package br.com.draroren.oibookstore.models;

import java.io.File;

/**
 * This singleton helps in communication between the different views abstractions, contains the download result and the downloaded file.
 */
public final class DownloadResult 
{
    /**
     * Outcome codes stored through setDownloadResult; SUCCESS is also the initial value.
     */
    public static final int SUCCESS           = 0x00;
    public static final int ERROR             = 0x01;
    public static final int ERROR_DOWNLOAD    = 0x02;
    public static final int ERROR_FULFILLMENT = 0x03;
    public static final int ERROR_ACTIVATION  = 0x04;
    
    private static DownloadResult INSTANCE = null;
    
    private int mDownloadResult;
    private File mDownloadedFile;
    
    /**
     * Creates the instance on first call without locking; the public constructor also allows
     * separate instances.
     */
    public static DownloadResult getInstance()
    {
        if (INSTANCE == null)
            INSTANCE = new DownloadResult();

        return INSTANCE;
    }

    public DownloadResult()
    {
        super();
        mDownloadResult = SUCCESS;
        mDownloadedFile = null;
    }    
    
    public final File getDownloadedFile() 
    {
        return mDownloadedFile;
    }

    public final void setDownloadedFile(File mFile) 
    {
        this.mDownloadedFile = mFile;
    }

    public final int getDownloadResult() 
    {
        return mDownloadResult;
    }

    public final void setDownloadResult(int mResult) 
    {
        this.mDownloadResult = mResult;
    }
}
