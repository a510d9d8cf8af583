/*
 * Holds settings for the download code: thread pool size, queue priority, retry limit, buffer size
 * and whether debug logs are written. Instances are built only through the nested Builder;
 * createDefault builds one with every default. The builder clamps the thread pool size and copies
 * the other values unchanged into the package-private final fields.
 */
package com.draroren.corelibrary.manager.download;

import android.content.Context;

public final class DownloadConfiguration {

    final Context mContext;

    final boolean mWriteLogs;

    final int mThreadPoolSize;

    /** Priority for downloading files residing in a queue. */
    final Priority mDownloadPriority;

    /**
     * Copied from the builder's mRetries; Download.setMaxiumRetries is the setter that takes such
     * a limit.
     */
    final int mMaximumRetries;

    final int mDownloadBuffer;

    public static DownloadConfiguration createDefault(Context context) {
        return new Builder(context).build();
    }

    private DownloadConfiguration(Builder builder) {
        this.mContext = builder.mContext;
        this.mWriteLogs = builder.writeLogs;
        this.mThreadPoolSize = builder.mThreadPoolSize;
        this.mDownloadPriority = builder.mDownloadPriority;
        this.mMaximumRetries = builder.mRetries;
        this.mDownloadBuffer = builder.mBuffer;
    }

    public static class Builder {

        /**
         * Note that the builder itself starts at AUTO_THREAD_POOL_SIZE, not at this value.
         */
        public static final int DEFAULT_THREAD_POOL_SIZE = 3;

        private static final int MAX_NUMBERS_THREADS = 8;

        private static final int MIN_NUMBERS_THREADS = 1;

        /**
         * Sentinel passed through threadPoolSize without clamping.
         */
        public static final int AUTO_THREAD_POOL_SIZE = -1;

        public static final Priority DEFAULT_DOWNLOAD_FILE_PRIORITY = Priority.MEDIUM;

        public static final int DEFAULT_RETRIES = 10;

        public static final int DEFAULT_DOWNLOAD_BUFFER = 8192;

        private final Context mContext;

        private int mThreadPoolSize = AUTO_THREAD_POOL_SIZE;

        private Priority mDownloadPriority = DEFAULT_DOWNLOAD_FILE_PRIORITY;

        private int mRetries = DEFAULT_RETRIES;

        private int mBuffer = DEFAULT_DOWNLOAD_BUFFER;

        private boolean writeLogs = false;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder writeDebugLogs() {
            this.writeLogs = true;
            return this;
        }

        /**
         * Apart from the -1 sentinel, sizes are clamped to 1..8. For example, 0 becomes 1, 12
         * becomes 8 and 5 stays 5.
         */
        public Builder threadPoolSize(int threadPoolSize) {
            if (threadPoolSize == AUTO_THREAD_POOL_SIZE) {
                mThreadPoolSize = AUTO_THREAD_POOL_SIZE;
            } else {
                if (threadPoolSize < MIN_NUMBERS_THREADS) {
                    this.mThreadPoolSize = MIN_NUMBERS_THREADS;
                } else if (threadPoolSize > MAX_NUMBERS_THREADS) {
                    this.mThreadPoolSize = MAX_NUMBERS_THREADS;
                } else {
                    this.mThreadPoolSize = threadPoolSize;
                }
            }
            return this;
        }

        public Builder downloadFilePriority(Priority priority) {
            this.mDownloadPriority = priority;
            return this;
        }

        /**
         * No range check is applied here, unlike threadPoolSize.
         */
        public Builder retriesValue(int retry) {
            this.mRetries = retry;
            return this;
        }

        public Builder downloadBuffer(int buffer) {
            this.mBuffer = buffer;
            return this;
        }

        public DownloadConfiguration build() {
            return new DownloadConfiguration(this);
        }
    }

}
