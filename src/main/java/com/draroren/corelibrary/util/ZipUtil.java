/*
 * Extracts a zip archive into an output directory, entry by entry. Any entry whose resolved path
 * falls outside that directory is skipped. Folders are made for directory entries and for each
 * file's parent, then file bytes are copied through a shared 8 KB buffer. It returns true only
 * when every entry was handled and the archive closed, and false on a missing source, a folder
 * that cannot be made, or an I/O error.
 */
package com.draroren.corelibrary.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtil {

    private static final String TAG = "ZilUtil";
    /**
     * Joins the output dir and an entry name with a slash, e.g. "/data/out" and "img/" give
     * "/data/out/img/".
     */
    private static final String NEW_DIR_PATH = "%s/%s";

    /**
     * @param src source file
     * @param outputDir directory to decompress the file
     *
     * @return true, if the decompression succeeds.
     */
    public static boolean decompress(File src, File outputDir) {
        // Every early return and every caught exception leaves this false.
        boolean isDecompressed = false;
        try {
            // A missing source returns false without logging anything.
            if (!src.exists()) { return isDecompressed; }

            int BUFFER = 8192;
            byte data[] = new byte[BUFFER];
            ZipFile zf = new ZipFile(src, ZipFile.OPEN_READ);
            try {
                Enumeration<?> enu = zf.entries();// get all zip entries.
                while (enu.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry) enu.nextElement();
                    // A name such as "../x" resolves outside outputDir and is skipped, while the
                    // other entries still extract.
                    if (!isInsideDir(outputDir, new File(outputDir, ze.getName()))) {
                        Log.e(TAG, "DBG - Skipping zip entry outside the output dir: " + ze.getName());
                        continue;
                    }
                    if (ze.isDirectory()) {
                        File dir = FileUtil.createDir(String.format(NEW_DIR_PATH, outputDir, ze.getName()));
                        if (dir != null) {
                            VLog.d(TAG, "Unzipping dir: [" + dir.getAbsolutePath() + "]");
                        } else {
                            // Returning here leaves any entries already written on disk.
                            Log.e(TAG, "DBG - Could not unzip the dir " + ze.getName() + ", please check storage available space.");
                            // Stop at the first entry that cannot be created
                            return isDecompressed;
                        }
                    } else {
                        File file = new File(outputDir, ze.getName());
                        // The parent is requested first because a file entry may come before, or
                        // without, an entry for its folder.
                        if ((FileUtil.createDir(file.getParent())) != null) {

                            VLog.d(TAG, "Unzipping file: [" + file.getAbsolutePath() + "]");

                            BufferedInputStream bis = new BufferedInputStream(zf.getInputStream(ze));
                            try {
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), BUFFER);
                                try {
                                    int count;
                                    // Reads up to 8192 bytes per pass into the shared buffer, and
                                    // read returns -1 at the end of the entry.
                                    while ((count = bis.read(data, 0, BUFFER)) != -1) {
                                        bos.write(data, 0, count);
                                    }
                                    bos.flush();
                                } finally {
                                    bos.close();
                                }
                            } finally {
                                bis.close();
                            }
                        } else {
                            Log.e(TAG, "DBG - Could not unzip the file " + ze.getName() + ", please check storage available space.");
                            // Stop at the first entry that cannot be created
                            return isDecompressed;
                        }

                    }
                }
            } finally {
                // Runs even on the early returns, so the archive is closed on every path out of
                // the loop.
                zf.close();
            }

            // Reached only after the loop has finished every entry.
            isDecompressed = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "DBG - Could not find the zipped file to decompress.", e);
        } catch (IOException e) {
            Log.e(TAG, "DBG - Error decompressing zip file.", e);
        }
        return isDecompressed;
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, so "out/../etc" is
     * compared as its real location outside out.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // Adding the separator keeps a sibling such as "/data/out2" from matching the base
        // "/data/out".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The output directory itself counts as inside, e.g. an entry named "./".
        return path.equals(base) || path.startsWith(prefix);
    }

}
