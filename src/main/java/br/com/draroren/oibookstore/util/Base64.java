package br.com.draroren.oibookstore.util;

import java.io.IOException;

/**
 * Base64 encoding and decoding (standard alphabet, with padding) of the keys and data exchanged
 * by the {@link br.com.draroren.oibookstore.crypto.CryptoManager}.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Encodes the given bytes in a single line, with no line breaks, since the result is sent as
     * a request parameter.
     * 
     * @param source The bytes to encode.
     * @return The Base64 text.
     */
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Decodes a Base64 text. Line breaks and spaces in the text are skipped.
     * 
     * @param source The Base64 text.
     * @return The decoded bytes.
     * @throws IOException If the text is not valid Base64.
     */
    public static byte[] decode(String source) throws IOException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (final IllegalArgumentException iae) {
            throw new IOException("Invalid Base64 data", iae);
        }
    }
}
