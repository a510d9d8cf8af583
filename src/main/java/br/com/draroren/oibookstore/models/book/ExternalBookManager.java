/*
 * Imports ebooks that the user drops into an import folder under the app's external media path,
 * turning each chosen file into a LocalBook with a negative id. init must run first: it creates
 * the folder and loads the id counter from shared preferences, and generateLocalBookId writes each
 * new value back. An .acsm file is parsed and its book queued with DownloadManager. A .pdf or
 * .epub file is moved into books/available and saved directly through LocalBookManager.
 */
package br.com.draroren.oibookstore.models.book;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.DownloadManager;
import br.com.draroren.oibookstore.util.XmlParserACSM;

import com.draroren.corelibrary.util.FileUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExternalBookManager {

	private static final String TAG = "ExternalBookManager";

	private static final String LOCAL_BOOKS_COLLECTION_PREFERENCE = "local_books_collection_pref";

	/**
	 * Preference key holding the last id handed out, so numbering continues from it after a
	 * restart.
	 */
	private static final String CURRENT_LOCAL_BOOK_ID = "currentLocaBookId";

	private static final int INVALID_BOOK_ID = -1;

	/**
	 * Format pattern filled with the external media app path, giving "<path>/import".
	 */
	private static final String IMPORT_FOLDER = "%s/import";

	/**
	 * A file needs one of these extensions to be listed for import; importFiles picks entries by
	 * index, with 0 being .pdf and 2 being .acsm.
	 */
	private static final String[] ALLOWED_FILE_EXTENSIONS = { ".pdf", ".epub", ".acsm" };

	private File mImportDir = null;

	private AtomicInteger mCurrentLocalBookId;

	private static ExternalBookManager INSTANCE = null;

	/**
	 * Lazily creates the single shared instance; the method is synchronized so two first callers
	 * cannot both create one.
	 */
	public static synchronized ExternalBookManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ExternalBookManager();
		}
		return INSTANCE;
	}

	private ExternalBookManager() {
	}

	public void init(Context context) {
		mImportDir = FileUtil.createDir(String.format(IMPORT_FOLDER, FileUtil.getExternalMediaAppPath(context)));

		SharedPreferences sharedPref = context.getSharedPreferences(LOCAL_BOOKS_COLLECTION_PREFERENCE,
				Context.MODE_PRIVATE);
		// With no stored value the counter starts at INVALID_BOOK_ID (-1). Ids are taken below it
		// and count down: -2, -3, -4, so no book gets the invalid id.
		mCurrentLocalBookId = new AtomicInteger(sharedPref.getInt(CURRENT_LOCAL_BOOK_ID, INVALID_BOOK_ID));
	}

	public void finish(Context context) {
	}

	/**
	 * Returns the names of the allowed files in the import folder in listing order, or null when
	 * the listing is null; positions in this array are what importFiles takes as indexes.
	 */
	public String[] getFilesToBeImported() {
		File[] files = FileUtil.getFilesInDirectory(mImportDir, FileUtil.getFileFilter(ALLOWED_FILE_EXTENSIONS));
		String[] fileName = null;

		if (files != null) {
			int i = 0;
			fileName = new String[files.length];
			for (File file : files) {
				fileName[i++] = file.getName();
			}
		}
		return fileName;
	}

	/**
	 * Imports the files at the given positions of a fresh listing of the import folder; a position
	 * not below the listing's length is skipped. Each book is owned by owner and gets a new id
	 * before its type is checked. Returns true once the loop ends.
	 */
	public boolean importFiles(Context context, List<Integer> indexes, String owner) {

		StringBuilder arquivos = new StringBuilder();
		arquivos.append("[");
		File currentFile;
		Iterator<Integer> iterator = indexes.iterator();
		while (iterator.hasNext()) {
			int i = iterator.next();
			arquivos.append(i + ", ");
		}
		// Turns the last comma into the closing bracket: indexes 3 and 5 build "[3, 5, " and end
		// as "[3, 5] "; an empty list has no comma and gets "]" appended, giving "[]".
		int start = arquivos.lastIndexOf(",");
		if (start >= 0) {
			int end = start + 1;
			arquivos.replace(start, end, "]");
		} else {
			arquivos.append("]");
		}
		Log.d(TAG, "DBG - Importando arquivos " + arquivos);

		File[] files = FileUtil.getFilesInDirectory(mImportDir, FileUtil.getFileFilter(ALLOWED_FILE_EXTENSIONS));

		iterator = indexes.iterator();

		while (iterator.hasNext()) {
			int i = iterator.next();

			if (i < files.length) {
				currentFile = files[i];

				LocalBook localBook = new LocalBook();
				// The id is drawn here, before either branch, so the counter moves on even for a
				// file that is later skipped as already present.
				localBook.setId(generateLocalBookId(context));
				localBook.setOwner(owner);
				localBook.setPassword("");

				// The name is matched in lower case, so "BOOK.ACSM" also takes this branch.
				if (currentFile.getName().toLowerCase().endsWith(ALLOWED_FILE_EXTENSIONS[2])) {
					XmlParserACSM parser = XmlParserACSM.getInstance();
					// When the parser cannot open the file, nothing is saved or queued for it.
					if (parser.openFile(currentFile)) {

						localBook.setAuthor(parser.getAuthor());
						localBook.setTitle(parser.getTitle());
						localBook.setDownloadTimeStamp(Calendar.getInstance().getTimeInMillis());

						localBook.setInfo(20);

						// A format naming epub gets code 512 and the epub cover; any other gets
						// 256 and the pdf cover, the same codes the branch below gives to .epub
						// and .pdf.
						if (parser.getFormat().contains("epub")) {
							localBook.setFormat(512);
							localBook.setCoverImage(((BitmapDrawable) context.getResources().getDrawable(
									R.drawable.capa_generica_epub)).getBitmap());

						} else {
							localBook.setFormat(256);
							localBook.setCoverImage(((BitmapDrawable) context.getResources().getDrawable(
									R.drawable.capa_generica_pdf)).getBitmap());
						}

						// The book is saved first, then a download is queued under its id with the
						// path of the .acsm file.
						LocalBookManager.getInstance().saveBook(context, localBook);
						DownloadManager.getInstance().addDownload(localBook.getId(), localBook.getFormat(), owner,
								currentFile.getAbsolutePath());
					}
				} else {
					String fileName = currentFile.getName();
					File newFile = new File(String.format("%s/books/available/%s",
							FileUtil.getExternalMediaAppPath(context), fileName));

					// A file whose name already exists in books/available is left in the import
					// folder and only logged.
					if (!newFile.exists()) {
						localBook.setAuthor("LocalBook");
						// Title is the name up to the last dot: "My.Book.pdf" gives "My.Book".
						localBook.setTitle(fileName.substring(0, fileName.lastIndexOf('.')));
						localBook.setInfo(36);

						// Any name not ending in .pdf is given the epub code and cover here.
						if (currentFile.getName().toLowerCase().endsWith(ALLOWED_FILE_EXTENSIONS[0])) {
							localBook.setFormat(256);
							localBook.setCoverImage(((BitmapDrawable) context.getResources().getDrawable(
									R.drawable.capa_generica_pdf)).getBitmap());
						} else {
							localBook.setFormat(512);
							localBook.setCoverImage(((BitmapDrawable) context.getResources().getDrawable(
											R.drawable.capa_generica_epub)).getBitmap());
						}

						// The move comes before the path is stored and the book saved, so the
						// saved path is the new location under books/available.
						FileUtil.moveFileToDir(currentFile, newFile.getParentFile(), newFile.getName());

						localBook.setEbookPath(newFile.getAbsolutePath());
						localBook.setDownloadTimeStamp(Calendar.getInstance().getTimeInMillis());
						LocalBookManager.getInstance().saveBook(context, localBook);
					}
					else {
						Log.e(TAG, "DBG - Trying to import a file that is already available in my books.");
					}
				}
			}
		}

		return true;
	}

	/**
	 * Takes the next lower id and commits the counter to preferences before returning it, so a
	 * restart resumes below the last id given. Needs init to have set the counter.
	 */
	private int generateLocalBookId(Context context) {
		int id = mCurrentLocalBookId.decrementAndGet();

		SharedPreferences sharedPref = context.getSharedPreferences(LOCAL_BOOKS_COLLECTION_PREFERENCE,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(CURRENT_LOCAL_BOOK_ID, mCurrentLocalBookId.get());
		editor.commit();

		return id;
	}
}
