/*
 * Maps URLs to files in the app's cache directory and empties that directory on finish. getFile
 * keeps only the text after the last '/', so "a/b/cover.jpg" yields cover.jpg inside the cache
 * directory; it returns null before init, when the URL has no slash or when it ends with one.
 */
package br.com.draroren.oibookstore.models;

import android.content.Context;
import android.text.TextUtils;

import com.draroren.corelibrary.util.FileUtil;

import java.io.File;

public final class FileCache 
{
    private static FileCache INSTANCE = null;
    private File mCacheDir;

    public static synchronized FileCache getInstance()
    {
        if (INSTANCE == null)
            INSTANCE = new FileCache();

        return INSTANCE;
    }

    private FileCache()
    {
        super();
    }
    
    public void init(final Context ctx)
    {
        final String cacheDir = ctx.getCacheDir().getAbsolutePath();
        mCacheDir = FileUtil.createDir(cacheDir);
    }
    
    public void finish()
    {
        // Relies on init having set mCacheDir.
        FileUtil.deleteFilesFromDirectory(mCacheDir);
    }
    
    public File getFile(final String url)
    {
        File file = null;
        if (mCacheDir != null)
        {
            final int index = url.lastIndexOf('/');
            if (index >= 0)
            {
                final String fileName = url.substring(index + 1);
                if (!TextUtils.isEmpty(fileName))
                    file = FileUtil.createFile(mCacheDir.getAbsolutePath(), fileName);
            }
        }
        
        return file;
    }
}
