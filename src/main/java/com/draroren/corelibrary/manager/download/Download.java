/*
 * Models one download with its URL, local file path, priority and database id, plus a mutable
 * status, reason and retry counter. getState packs the last three into one int, and the
 * five-argument constructor unpacks such an int. The packed value is what DownloadDAO stores in
 * and reads back from the database. The mutable fields are read and written under the object's
 * monitor. Equality and hashing use the id alone, while ordering uses priority first and id
 * second.
 */
package com.draroren.corelibrary.manager.download;

import android.content.ContentValues;

/**
 * A download tracked by its database id. Its state packs into one int: status in the low byte,
 * reason in bits 8 to 23, retry counter in the top byte.
 */
public class Download implements Comparable<Download> {

    // ERROR REASONS
    public static final int ERROR_UNKNOWN = 0x1000;
    public static final int ERROR_INSUFFICIENT_SPACE = 0x4000;
    public static final int ERROR_FILE_NOT_CREATED = 0x8000;
    public static final int ERROR_NO_NETWORK = 0x10000;
    public static final int ERROR_ATTEMPTS_LIMIT_EXCEEDED = 0x2000;

    // PAUSED REASONS
    public static final int PAUSED_WAITING_TO_RETRY = 0x200;
    public static final int PAUSED_WAITING_FOR_NETWORK = 0x400;
    public static final int PAUSED_UNKNOWN = 0x800;

    /** Reason when ERROR and PAUSED is unknown */
    public static final int REASON_EMPTY = 0x100;

    /** Masks */
    public static final int MASK_COUNTER = 0xFF000000;
    public static final int MASK_REASON = 0xFFFF00;
    public static final int MASK_STATUS = 0xFF;

    /** status */
    public static final int STATUS_PENDING = 0x1;
    public static final int STATUS_RUNNING = 0x2;
    public static final int STATUS_PAUSED = 0x4;
    public static final int STATUS_SUCCESSFULLY = 0x8;
    public static final int STATUS_FAILED = 0x10;

    /**
     * Stays -1 until DownloadDAO.addDownload assigns the row id returned by the insert.
     */
    private long id;

    private final Priority priority;

    private final String contentUrl;

    private final String contentFile;

    private int status;

    private int reason;

    private int counter;

    /**
     * Defaults to the configuration builder's DEFAULT_RETRIES (10) until setMaxiumRetries
     * overrides it.
     */
    private int mRetries = DownloadConfiguration.Builder.DEFAULT_RETRIES;

    public Download(Priority priority, long id, String contentUrl, String contentFile, int status, int reason, int counter) {
        this.id = id;
        this.priority = priority;
        this.contentUrl = contentUrl;
        this.contentFile = contentFile;
        this.status = status;
        this.reason = reason;
        this.counter = counter;
    }

    public Download(Priority priority, String contentUrl, String contentFile) {
        // A new download starts with no row id (-1), status PENDING, reason REASON_EMPTY and zero
        // attempts.
        this(priority, -1L, contentUrl, contentFile, STATUS_PENDING, REASON_EMPTY, 0);
    }

    public Download(Priority priority, long id, String contentUrl, String contentFile, int state) {
        // Reverses getState: status and reason are masked in place without shifting, and the
        // counter is taken from the top byte. For example, 0x03000202 gives status 0x2, reason
        // 0x200 and counter 3.
        this(priority, id, contentUrl, contentFile, state & MASK_STATUS, state & MASK_REASON, (state & MASK_COUNTER) >> 24);
    }

    public synchronized long getId() {
        return id;
    }

    public synchronized void setId(long id) {
        this.id = id;
    }

    public Priority getPriority() {
        return priority;
    }

    public String getUrl() {
        return contentUrl;
    }

    public String getLocalFilePath() {
        return contentFile;
    }

    public synchronized int getStatus() {
        return status;
    }

    public synchronized int getReason() {
        return reason;
    }

    public synchronized int getCounter() {
        return counter;
    }

    /**
     * A value outside its numeric range leaves that field as it was. Status must lie between 0x1
     * and 0x10, and reason between 0x100 and 0x10000, so setState(0, PAUSED_UNKNOWN) changes only
     * the reason.
     */
    public synchronized void setState(int status, int reason) {
        if (status >= STATUS_PENDING && status <= STATUS_FAILED) {
            this.status = status;
        }
        if (reason >= REASON_EMPTY && reason <= ERROR_NO_NETWORK) {
            this.reason = reason;
        }
    }

    public synchronized boolean hasRetry() {
        // With the default limit of 10, this is true for counters 0 to 9.
        return counter < mRetries;
    }

    public synchronized void increaseRetry() {
        counter++;
    }

    synchronized void setMaxiumRetries(int retries) {
        mRetries = retries;
    }

    public synchronized int getState() {
        // Example: RUNNING (0x2), PAUSED_WAITING_TO_RETRY (0x200) and counter 3 give 0x00000002 |
        // 0x00000200 | 0x03000000 = 0x03000202.
        return (status & MASK_STATUS) | (reason & MASK_REASON) | (counter << 24 & MASK_COUNTER);
    }

    /**
     * Holds the link, file name and packed state, but not the id; DownloadDAO passes the id
     * separately as the selection argument.
     */
    public synchronized ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(DownloadTable.LINK.getColumnName(), contentUrl);
        cv.put(DownloadTable.FILENAME.getColumnName(), contentFile);
        cv.put(DownloadTable.STATE.getColumnName(), getState());
        return cv;
    }

    @Override
    public int compareTo(Download dwnl) {
        int compare = -1;
        if (priority.equals(dwnl.priority)) {
            if (id >= dwnl.id) {
                compare = 1;
            }
        } else {
            if (priority.ordinal() >= dwnl.priority.ordinal()) {
                compare = 1;
            }
        }
        return compare;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int, matching equals, which compares only the id.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Download other = (Download) obj;
        if (id != other.id)
            return false;
        return true;
    }

}
