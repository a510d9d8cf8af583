package com.draroren.corelibrary.manager.download;

/**
 * The priority level a Download will have.
 */
public enum Priority {
    /**
     * Order matters: Download.compareTo compares ordinals, so HIGH sorts first.
     */
    HIGH, MEDIUM, LOW
}
