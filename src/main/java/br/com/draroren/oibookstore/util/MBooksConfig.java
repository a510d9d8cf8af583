package br.com.draroren.oibookstore.util;

/**
 * This class contains global MBooks configurations values.
 */
public final class MBooksConfig {
    /**
     * Logging (used during debugging to hide/show MBooks logs)
     */
    public static volatile boolean Logging = false;
}
