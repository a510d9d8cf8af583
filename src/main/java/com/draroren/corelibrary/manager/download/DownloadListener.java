package com.draroren.corelibrary.manager.download;

/**
 * Operation listeners for downloading process.
 */
public interface DownloadListener {

    /**
     * Invoked when the download is started.
     * @param idDownload download id
     */
    void onDownloadStart(long idDownload);

    /**
     * Notifies progress change while downloading a file.
     * @param idDownload download id
     * @param progress download progress
     */
    void onDownloadProgressChange(long idDownload, int progress);

    /**
     * Notifies when the download is completed.
     * @param idDownload download id
     * @param file the new downloaded file absolute path name.
     */
    void onDownloadComplete(long idDownload, String file);

    /**
     * Invoked when the download is failed.
     * @param idDownload download id
     * @param counter attempt number when the download failed.
     */
    void onDownloadFailed(long idDownload, int counter);

    /**
     * Triggers state changes for this <code>Download</code>
     * @param idDownload download id
     * @param status download status
     * @param flag download flag
     */
    void onDownloadStatusChange(long idDownload, int status, int flag);

}
