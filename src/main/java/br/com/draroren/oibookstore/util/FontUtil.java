/*
 * Loads a typeface from assets once and returns that cached instance on every later call.
 */
package br.com.draroren.oibookstore.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtil {

    private static Typeface mFont;

    public static Typeface getFont(final Context context, final String path) {
        // Path is only read here, on the first call.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(context.getAssets(), path);
        }

        return mFont;
    }
}
