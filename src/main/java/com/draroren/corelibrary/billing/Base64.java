package com.draroren.corelibrary.billing;

/**
 * Base64 encoding (standard alphabet, with padding, no line breaks).
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Encodes the given bytes as Base64.
     * 
     * @param source
     *            the bytes to encode.
     * @return the Base64 text, in one line.
     */
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
