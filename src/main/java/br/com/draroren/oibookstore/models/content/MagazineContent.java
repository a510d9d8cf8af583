/*
 * Unzips a magazine archive into the app's decompression directory and parses its meta.json into a
 * LocalMagazine, which setConfiguration later hands to a MagazinePresenterCallback through the UI
 * handler. open must run before setConfiguration, because the posted task reads mMagazine only
 * when it runs. Closing, settings by action, navigation, table of contents and search do nothing
 * here.
 */
package br.com.draroren.oibookstore.models.content;

import android.content.Context;
import android.os.Handler;

import br.com.draroren.oibookstore.interfaces.ExecutionController;
import br.com.draroren.oibookstore.interfaces.MagazinePresenterCallback;
import br.com.draroren.oibookstore.interfaces.PresenterCallback;
import br.com.draroren.oibookstore.models.magazine.LocalMagazine;
import br.com.draroren.oibookstore.parser.json.MagazineParser;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;
import com.draroren.corelibrary.util.ZipUtil;

import java.io.File;
import java.util.List;

/**
 * Content implementation for zipped magazines.
 */
public class MagazineContent extends ContentAbstract {
	/** Logging tag. */
	private final String TAG = "MagazineContent";
	/** Root directory where the magazine decompression took place. */
	private File mRootDir = null;
	/** The meta.json file which has all the magazine's information. */
	private static final String MAGAZINE_DESCRIPTOR = "%s/meta.json";
	/** The used callback to communicate with the UI thread. */
	private MagazinePresenterCallback mCallback;
	/** The UI thread's handler. */
	private Handler mHandler;
	/** The local magazine. */
	private LocalMagazine mMagazine;
	
	
	@Override
	public int open(Context context, File file, String password) {
		int error = SUCCESS;
		
		mRootDir = FileUtil.createDir(String.format(CONTENT_DECOMPRESSION_DIR, FileUtil.getInternalMediaAppPath(context)));
		
		// Empties the directory first so files from a previously opened content do not sit beside
		// the new ones.
		FileUtil.deleteFilesFromDirectory(mRootDir);
		// Only decompression decides the error code; whatever the meta.json parse returns is
		// stored as is.
		if (mRootDir != null && ZipUtil.decompress(file, mRootDir)) {
			VLog.d(TAG, "Decompreess successfully");
			mMagazine = MagazineParser.parseMetaJson(mRootDir.getAbsolutePath(), MagazineParser.getContentDescriptor(String.format(MAGAZINE_DESCRIPTOR, mRootDir.getAbsolutePath())));
		} else {
			error = ERROR_DECOMPRESSING_FILE;
		}
		// parseError logs the code and returns it unchanged.
		return parseError(error);
	}

	@Override
	public void close() {
		
	}

	@Override
	public void setConfiguration(PresenterCallback controller, Handler handler) {
		mHandler = handler;
		// Other callback types only leave the handler stored.
		if (controller instanceof MagazinePresenterCallback) {
			mCallback = (MagazinePresenterCallback) controller;
			// Posting makes setMagazineContent run on the handler's thread rather than the
			// caller's.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mCallback.setMagazineContent(mMagazine);
				}
			});
		}
	}
	
	@Override
	public void setConfiguration(int contentController, int... params) {

	}

	@Override
	public List<String> getTOC() {
		return null;
	}

	@Override
	public void getContent(int page, double... references) {
		
	}

	@Override
	public int searchContent(String word, ExecutionController controller) {
		// Always reports SUCCESS.
		return 0;
	}
}
