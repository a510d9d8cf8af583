package com.draroren.corelibrary.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * This class contains all the utility methods necessary to handle files.
 * 
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * 1048576 is 1024 * 1024, so megabytes and kilobytes here are binary units.
	 */
	private static final int NUMBER_OF_BYTES_IN_ONE_MEGABYTE = 1048576;
	private static final int NUMBER_OF_BYTES_IN_ONE_KBYTE = 1024;

	/**
	 * Return codes of isExternalMediaAvailable(); callers compare against these constants.
	 */
	public static final int AVAILABLE_RW = 0;
	public static final int AVAILABLE_RO = 1;
	public static final int NOT_AVAILABLE = 2;

	/**
	 * Get the size in megabytes, of available space where the path is.
	 * 
	 * @param path
	 *            Path to be computed.
	 * @return Size in megabytes, of available space where the path is.
	 */
	public static double getAvailableSpace(String path) {
		double availSize = -1L;
		// Dividing the double byte count keeps the fraction, so 1572864 bytes gives 1.5 megabytes.
		availSize = getAvailableSpaceInBytes(path) / NUMBER_OF_BYTES_IN_ONE_MEGABYTE;
		return availSize;
	}

	/**
	 * Returns the size in bytes, of available space where the path is.
	 * 
	 * @param path
	 *            Path to be computed.
	 * @return Size in bytes, of available space where the path is.
	 */
	public static double getAvailableSpaceInBytes(String path) {
		StatFs stat = new StatFs(path);
		// Both factors are cast to double before multiplying, so large volumes do not overflow
		// int: 1,000,000 blocks of 4096 bytes give 4,096,000,000, above the int maximum of
		// 2,147,483,647.
		double availSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
		return availSize;
	}

	/**
	 * Returns the size in megabytes, of available space on the external File
	 * system(SDcard).
	 * 
	 * @return Size in megabytes, of available space on the external File system
	 *         (SDcard).
	 */
	public static double getAvailableSpaceOnExternalFS() {
		String sdPath = Environment.getExternalStorageDirectory().getPath();
		return getAvailableSpace(sdPath);
	}

	/**
	 * Returns the size in bytes, of available space on the external File
	 * system(SDcard).
	 * 
	 * @return Size in bytes, of available space on the external File system
	 *         (SDcard).
	 */
	public static double getAvailableSpaceInBytesOnExternalFS() {
		String sdPath = Environment.getExternalStorageDirectory().getPath();
		return getAvailableSpaceInBytes(sdPath);
	}

	/**
	 * Returns the size in megabytes, of available space on the internal File
	 * system.
	 * 
	 * @return Size in megabytes, of available space on the internal File system.
	 */
	public static double getAvailableSpaceOnInternalFS() {
		String dataPath = Environment.getDataDirectory().getPath();
		return getAvailableSpace(dataPath);
	}

	/**
	 * Saves a file to external media.
	 * 
	 * @param fileName
	 *            - Name of the file to store.
	 * @param dirPath
	 *            - path to save the file.
	 * @param content
	 *            - is array of content data to be saved.
	 * @return The path of the file or null if there was any error at
	 *         the storing of the file.
	 */
	public static synchronized String saveFileToExternalMedia(String fileName, String dirPath, byte[] content) {
		// Synchronized on the class, so saves through any overload write one at a time. createFile
		// reuses an existing file and FileOutputStream truncates it, so a file with the same name
		// is overwritten. A path is returned only after the write succeeded; on failure the
		// created, possibly empty, file stays on disk.
		OutputStream out = null;
		String path = null;
		File file = createFile(dirPath, fileName);
		if (file != null) {
			try {
				out = new BufferedOutputStream(new FileOutputStream(file));
				out.write(content);
				path = file.getPath();
			} catch (IOException e) {
				Log.e(TAG, "DBG - Error writing file:" + fileName);
			} finally {
				if (out != null) {
					try {
						// Flushing pushes the buffered bytes to the file before the stream is
						// closed.
						out.flush();
						out.close();
					} catch (IOException fe) {
						Log.e(TAG, "DBG - IOException: ", fe);
					}
				}
			}
		}
		return path;
	}

	/**
	 * Saves a file to external media.
	 * 
	 * @param fileName
	 *            - Name of the file to store.
	 * @param dirPath
	 *            - path to save the file.
	 * @param stream
	 *            - is the data to be saved.
	 * @return The path of the file or null if there was any error at
	 *         the storing of the file.
	 */
	public static String saveFileToExternalMedia(String fileName, String dirPath, InputStream stream) {
		byte[] content = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int read;
			while ((read = stream.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			content = buffer.toByteArray();
			// The caller's stream is closed here and must not be reused.
			stream.close();
		} catch (IOException e) {
			Log.e(TAG, "DBG - Error at saveFileToExternalMedia()", e);
			return null;
		}
		return saveFileToExternalMedia(fileName, dirPath, content);
	}

	/**
	 * Saves a file to external media.
	 * 
	 * @param oldFile
	 *            - is the file to be used to get the name and path
	 * @param stream
	 *            - is data of the file.
	 * @return the path of the file.
	 */
	public static String saveFileToExternalMedia(File oldFile, InputStream stream) {
		// Name and parent folder of oldFile pick the target, so that file's content is replaced by
		// the stream data.
		return saveFileToExternalMedia(oldFile.getName(), oldFile.getParent(), stream);
	}

	/**
	 * Delete a single file from device.
	 * 
	 * @param file
	 *            Theatual file that is to be deleted
	 * @return true if the file was deleted.
	 * 
	 */
	public static boolean deleteFile(File file) {
		// Only existing regular files are deleted; null, missing paths and directories return
		// false with a log entry.
		boolean fileDeleted = false;
		if (file != null) {
			if (file.exists()) {
				if (file.isFile()) {
					fileDeleted = file.delete();
					if (fileDeleted) {
						String path = file.getAbsolutePath();
						// Only the name after the last "/" is logged.
						VLog.d(TAG, "The file " + path.substring(path.lastIndexOf("/") + 1)
								+ " was successfuly removed from sdcard.");
					}
				} else {
					Log.e(TAG, "DBG - You are trying to delete a directory instead of a file.");
				}
			} else {
				Log.e(TAG, "DBG - The file you are trying to delete does not exist.");
			}
		} else {
			Log.e(TAG, "DBG - A null reference file was passed to delete.");
		}
		return fileDeleted;
	}

	/**
	 * Delete a certain directory with all of its files.
	 * 
	 * @param dictory
	 *            The string path of directory that will have all of its files
	 *            deleted
	 * 
	 */
	public static void deleteDictory(String dictory) {
		// Nothing is deleted unless the path exists and is a directory; the directory itself is
		// removed after its contents.
		VLog.d(TAG, "Trying to delete following dir: [" + dictory + "]");
		File dir = new File(dictory);
		if (dir != null && dir.exists() && dir.isDirectory()) {
			deleteDictory(dir);
		}
	}

	/**
	 * Delete a certain directory with all of its files.
	 * 
	 * @param dir
	 *            The File path of directory that will have all of its files
	 *            deleted
	 * 
	 */
	private static void deleteDictory(File dir) {
		// Contents are removed first because File.delete() fails on a directory that is not empty.
		deleteFilesFromDirectory(dir);
		if (dir.delete()) {
			VLog.d(TAG, "Deleted directory " + dir.getPath() + " with success");
		} else {
			VLog.d(TAG, "Fail on delete directory " + dir.getPath());
		}
	}

	/**
	 * Delete all the files from a certain directory.
	 * 
	 * @param dir
	 *            The File path of directory that will have all of its files
	 *            deleted
	 * 
	 */
	public static void deleteFilesFromDirectory(File dir) {
		// A null filter lists every entry. A null result and an empty directory both end in the
		// log below, and the caller still deletes the folder.
		File[] files = getFilesInDirectory(dir, null);
		if (files != null && files.length > 0) {
			int filesCount = files.length;
			for (int i = 0; i < filesCount; i++) {
				File file = files[i];
				if (file.isFile()) {
					if (file.delete()) {
						VLog.d(TAG, "File delete with success, " + file.getName());
					} else {
						VLog.d(TAG, "File delete with fail, " + file.getName());
					}
				} else {
					// Anything that is not a regular file is treated as a subdirectory and removed
					// recursively, the subdirectory itself included.
					deleteDictory(file);
				}
			}
		} else {
			Log.e(TAG, "DBG - There is no file in this directory to be deleted.");
		}
	}

	/**
	 * Returns a file filter to be used in an array of files.
	 * 
	 * @param fileExtentionsToFilter
	 *            That is a list of extension to be listed.
	 * @return a new instance of the file filter with the file extensions that
	 *         could be filtered.
	 */
	@SuppressLint("DefaultLocale")
	public static FileFilter getFileFilter(final String[] fileExtentionsToFilter) {
		FileFilter fileFilter = null;
		// A null or empty list yields a null filter, which listFiles treats as accepting every
		// file.
		if ((fileExtentionsToFilter != null) && (fileExtentionsToFilter.length > 0)) {
			fileFilter = new FileFilter() {
				public boolean accept(File pathname) {
					boolean isAcceptableFile = false;
					final int numberOfTypes = fileExtentionsToFilter.length;
					for (int i = 0; i < numberOfTypes; i++) {
						// Names match as case-insensitive suffixes, so "jpg" accepts "PHOTO.JPG";
						// a suffix without a dot also accepts any name ending in those letters.
						// Locale.US keeps the case mapping independent of the device language.
						if (pathname.getName().toLowerCase(Locale.US)
								.endsWith(fileExtentionsToFilter[i].toLowerCase(Locale.US))) {
							isAcceptableFile = true;
							break;
						}
					}
					return isAcceptableFile;
				}
			};
		}

		return fileFilter;
	}

	/**
	 * Returns an array of files that are in a certain path and has an
	 * specifical fileextension.
	 * 
	 * @param baseDirectory
	 *            the base directory for search the files.
	 * @param ff
	 *            a file filter to filter the list of the files.
	 * @return an array that contains the resulting files from the request.
	 */
	public static File[] getFilesInDirectory(File baseDirectory, FileFilter ff) {
		// Null comes back for a null argument or a non-directory, and listFiles itself can also
		// return null, so callers must check before use.
		File listOfFiles[] = null;
		if (baseDirectory == null) {
			Log.e(TAG, "DBG - The directory being inspected is null.");
		} else if (baseDirectory.isDirectory()) {
			listOfFiles = baseDirectory.listFiles(ff);

		} else {
			Log.e(TAG, "DBG - The file passed is not a directory.");
		}
		return listOfFiles;
	}

	/**
	 * Calculate the size of a folder and its subfolders and files from the
	 * SDcard for example.
	 * 
	 * @param folder
	 *            is the folder to be checked.
	 * @return the size of a folder.
	 */
	public static double getFolderSize(File folder) {
		// The result is a byte count; a plain file gives its own length and null gives 0.
		double length = 0;
		if (folder != null) {
			if (folder.isDirectory()) {
				File[] files = folder.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile()) {
							length += file.length();
						} else {
							length += getFolderSize(file);
						}
					}
				}
			} else if (folder.isFile()) {

				length += folder.length();
			}
		}
		return length;
	}

	/**
	 * Converts a size in bytes into a string with the values in kBytes or
	 * MBytes correspondently.
	 * 
	 * @param sizeInBytes
	 *            the value of bytes to be shortened.
	 * @return the shortened size string.
	 */
	public static String convertSizeToString(double sizeInBytes) {
		double value;
		String text;
		// Sizes below one megabyte are shown in KB: 1536 gives "1.50 KB", 1048576 gives "1.00 MB".
		// String.format uses the default locale, so the decimal separator can be a comma.
		if ((sizeInBytes / NUMBER_OF_BYTES_IN_ONE_MEGABYTE) < 1) {
			value = sizeInBytes / NUMBER_OF_BYTES_IN_ONE_KBYTE;
			text = String.format("%.2f", value) + " KB";
		} else {
			value = sizeInBytes / NUMBER_OF_BYTES_IN_ONE_MEGABYTE;
			text = String.format("%.2f", value) + " MB";
		}

		return text;
	}

	/**
	 * Returns the application's directory where media can be saved. The function
	 * <code>isExternalMediaAvailable()</code> won't be need in this case, because this
	 * function calls it.
	 * 
	 * @return the String path of the application's directory for external media
	 *         or null when external media isn't available.
	 */
	public static String getExternalMediaAppPath() {
		String extMediaDir = null;
		if (isExternalMediaAvailable() == AVAILABLE_RW) {
			// Built from a fixed package folder with a trailing slash; the directory is not
			// created here.
			extMediaDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/br.com.cursodebolso/files/";
		}
		return extMediaDir;
	}

	/**
	 * Copies a file
	 * 
	 * @param src
	 *            the sorce file.
	 * @param dst
	 *            the destination file where to copy.
	 * @throws IOException
	 *             if for some reason, the method could not copy the file.
	 */
	public static void copyFile(File src, File dst) throws IOException {

		FileInputStream inputStream = new FileInputStream(src);
		// Opening dst creates or truncates it before any byte is copied, so a failed copy can
		// leave it empty or partial.
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(dst);
		} catch (IOException e) {
			inputStream.close();
			throw e;
		}
		FileChannel inChannel = inputStream.getChannel();
		FileChannel outChannel = outputStream.getChannel();
		try {
			long size = inChannel.size();
			long position = 0;
			while (position < size) {
				long count = inChannel.transferTo(position, size - position, outChannel);
				if (count <= 0) {
					throw new IOException("Could not copy the whole file.");
				}
				position += count;
			}
		} finally {
			// Channels are closed before the streams they came from.
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}

			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * Moves a file to a certain directory with a new name.
	 * 
	 * @param src
	 *            the source file.
	 * @param dir
	 *            the destine directory.
	 * @param newName
	 *            the name of file that will be seen in the new path. It's can
	 *            also be a new name for the file.
	 * @return true if the file was successfully moved and false if can't.
	 */
	public static boolean moveFileToDir(String src, String dir, String newName) {
		File srcFile = new File(src);
		File dirFile = new File(dir);
		return moveFileToDir(srcFile, dirFile, newName);
	}

	/**
	 * Moves a file to a certain directory with a new name.
	 * 
	 * @param src
	 *            the source file.
	 * @param dir
	 *            the destine directory.
	 * @param newName
	 *            the name of file that will be seen in the new path. It's can
	 *            also be a new name for the file.
	 * @return true if the file was successfully moved and false if can't.
	 */
	public static boolean moveFileToDir(File src, File dir, String newName) {
		boolean isFileMoved = false;
		// Missing directories, parents included, are created first; an empty newName returns false
		// and leaves src untouched.
		boolean isDirCreated = dir.exists();

		if (!isDirCreated) {
			isDirCreated = dir.mkdirs();
		}

		if (isDirCreated) {
			if (!TextUtils.isEmpty(newName)) {
				// Copy then delete, rather than rename, so the move can cross file systems. True
				// means the copy finished; the result of deleting src does not affect the return
				// value.
				File dst = new File(dir, newName);
				try {
					FileUtil.copyFile(src, dst);
					src.delete();
					isFileMoved = true;
				} catch (IOException e) {
					isFileMoved = false;
				}
			} else {
				Log.e(TAG, "DBG - Could not move file because the file name is empty.");
			}
		}

		return isFileMoved;
	}

	/**
	 * Changes the name of file in the current path or by passing its full path.
	 * 
	 * @param oldName
	 *            the old file that will have the name changed.
	 * @param newName
	 *            the new name for the file.
	 * @return true if the name was successfully changes and false if can't.
	 */
	public static boolean changeFileName(String oldName, String newName) {
		boolean isFileNameChanged = false;
		File oldFileName = new File(oldName);
		// newName is a path on its own, not relative to oldName's folder; pass a full path to keep
		// the file where it is.
		File newFileName = new File(newName);

		// An existing target is never overwritten; a missing source returns false without logging.
		if (newFileName.exists()) {
			Log.e(TAG, "DBG - Can not change the name of the file, because there is already a file with that name.");
		} else {
			if (oldFileName.exists()) {
				isFileNameChanged = oldFileName.renameTo(newFileName);
			}
		}

		return isFileNameChanged;
	}

	/**
	 * Low level function to create a directory.
	 * 
	 * @param dirAbsolutePath
	 *            the path where to create the directory.
	 * @return the file created.
	 */
	public static File createDir(String dirAbsolutePath) {
		boolean isDirAvailable;
		File dir = new File(dirAbsolutePath);
		// An existing path counts as available even if it is a regular file; null means mkdirs
		// failed.
		if (dir.exists()) {
			isDirAvailable = true;
		} else {
			isDirAvailable = dir.mkdirs();
		}
		if (isDirAvailable == false) {
			dir = null;
		}
		return dir;
	}

	/**
	 * Low level function to create a file.
	 * 
	 * @param fileAbsolutePath
	 *            the path where to create the file.
	 * @return the file created.
	 */
	public static File createFile(String fileAbsolutePath) {
		File file = null;
		try {
			file = new File(fileAbsolutePath);
			// An existing file is returned as is. The parent directory is not created, so a
			// missing parent ends in IOException and null.
			if (!file.exists()) {
				if (file.createNewFile() == false) {
					file = null;
					Log.e(TAG, "DBG - Could not create the file on external media.");
				}
			}
		} catch (IOException e) {
			file = null;
			Log.e(TAG, "DBG - Could not create the file that will store content data.", e);
		}
		return file;
	}

	/**
	 * Method to create a file.
	 * 
	 * @param dirPath
	 *            Directory path where the file will be saved
	 * @param fileName
	 *            Name of the file to be saved
	 * @return the file created.
	 */
	public static File createFile(String dirPath, String fileName) {
		File file = null;
		VLog.d(TAG, "Saving file [" + fileName + "] on dir: [" + dirPath + "]");
		// Unlike the single-path overload, the directory is created first. An existing file is
		// reused without being truncated.
		File dir = createDir(dirPath);
		if (dir == null) {
			file = null;
			Log.e(TAG, "DBG - Could not create the dir on external media.");
		} else {
			File content = new File(dir, fileName);
			// Create the file
			try {
				if (!content.exists()) {
					if (content.createNewFile() == false) {
						file = null;
						Log.e(TAG, "DBG - Could not create the file on external media.");
					} else {
						file = content;
					}
				} else {
					file = content;
				}
			} catch (IOException e) {
				file = null;
				Log.e(TAG, "DBG - Could not create the file that will store content data.", e);
			}
		}
		return file;
	}

	/**
	 * Returns the application's internal directory where files can be saved.
	 * 
	 * @param context
	 *            any application context.
	 * @return the String path of the application's internal files directory.
	 */
	public static String getInternalMediaAppPath(Context context) {
		return context.getFilesDir().toString();
	}

	/**
	 * Returns the application's directory where media can be saved.
	 * 
	 * @param context
	 *            any application context.
	 * @return the String path of the application's directory for external media
	 *         or null when external media isn't available.
	 */
	public static String getExternalMediaAppPath(Context context) {
		String extMediaDir = null;
		if (isExternalMediaAvailable() == AVAILABLE_RW) {
			File dir = context.getExternalFilesDir(null);
			// getExternalFilesDir can return null when shared storage is not ready, even after the
			// mounted check.
			extMediaDir = dir != null ? dir.getPath() : null;
		}
		return extMediaDir;
	}

	/**
	 * Checks if external media is available to be read and/or written.
	 * 
	 * @return <code>AVAILABLE_RW</code> if media can be read and written from,
	 *         <code>AVAILABLE_RO</code> if media can be read only and
	 *         <code>NOT_AVAILABLE</code> if the external media isn't mounted.
	 */
	public static int isExternalMediaAvailable() {
		int result = NOT_AVAILABLE;
		String state = Environment.getExternalStorageState();
		// Every state other than the two mounted ones maps to NOT_AVAILABLE.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = AVAILABLE_RW;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			result = AVAILABLE_RO;
		}
		return result;
	}

	/**
	 * Returns all lines from a given text file as a single string. Note: Do not
	 * use this method with a big file, because it's not safe.
	 * 
	 * @param filePath
	 *            String with the path of the text file.
	 * @return String result, null for an empty path and an empty string when
	 *         the file does not exist.
	 */
	public static String readTextFile(String filePath) {
		String result = null;
		StringBuilder stb = new StringBuilder();
		String line;
		BufferedReader reader = null;
		if (TextUtils.isEmpty(filePath)) {
			result = null;
		} else {
			File file = new File(filePath);
			if (file.exists()) {
				if (file != null) {
					try {
						reader = new BufferedReader(new FileReader(file));
						// readLine drops line terminators and lines are joined with nothing, so
						// "a\nb" comes back as "ab".
						while ((line = reader.readLine()) != null) {
							stb.append(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				Log.e(TAG, "DBG - The path to the text file you are trying to open is invalid.");
			}
			// A missing file gives an empty string, and a read error returns whatever was read
			// before it.
			result = stb.toString();
		}
		return result;
	}
}
