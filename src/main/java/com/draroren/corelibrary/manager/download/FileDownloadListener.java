package com.draroren.corelibrary.manager.download;

/**
 * Listener that track the operations and status of a Download
 */
interface FileDownloadListener {

    /**
     * Invoked when the download is started.
     */
    void onDownloadStart();

    /**
     * Notifies progress change in download process.
     */
    void onDownloadProgressChange(int newProgress);

    /**
     * Notifies when the download is completed.
     * 
     * {@code file} the new downloaded file absolute path name.
     */
    void onDownloadComplete(String file);

    /**
     * Invoked when the download is failed.
     * 
     * @param attempt attempt number when the download failed.
     */
    void onDownloadFailed(int attempt);

}
