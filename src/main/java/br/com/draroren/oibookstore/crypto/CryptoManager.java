package br.com.draroren.oibookstore.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.util.Base64;

import com.draroren.corelibrary.util.VLog;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;

public final class CryptoManager {

	private static final String DEFAULT_STRING_ENCONDING = "UTF-8";
	
	private static CryptoManager INSTANCE = null;
	
	private AsymmetricEncryption mAsymCrypto;
	private KeyPair mAsymKeys;
	
	private static final String TAG = "CryptoManager";

	private volatile boolean mAreAsymKeysAvailable = false;
	
	public CryptoManager() {
			
		try {
			mAsymCrypto = new AsymmetricEncryption();
			mAsymKeys = null;
		} catch (Exception ex) {
			Log.e(TAG, "DBG - Error generating Asymmetric pair of keys.", ex);
		}
		

	}
	
	public synchronized static CryptoManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CryptoManager();
		}
		return INSTANCE;
	}
	
	public void init(Context context) {
		//Check if the asymmetric keys are available in the files folder
		mAreAsymKeysAvailable = mAsymCrypto.areKeysAvailable(context.getFilesDir());
		mAsymKeys = (mAreAsymKeysAvailable == true) ? loadAsymKeys(context) : generateAsymKeys(context);
	}
	
	public void finish(Context context) {
		mAsymKeys = null;
	}
	
	public boolean areKeysAvailable() {
		return mAreAsymKeysAvailable;
	}
	
	private synchronized KeyPair generateAsymKeys(Context context) {
		VLog.d(TAG, "Generating new keys");
		KeyPair kp = mAsymCrypto.generateKeys();
		if (kp != null) {
			mAsymCrypto.saveKeys(kp, context.getFilesDir());
		}

		return kp;
	}
	
	private synchronized KeyPair loadAsymKeys(Context context) {
		VLog.d(TAG, "Loaing keys");
		return mAsymCrypto.loadKeys(context.getFilesDir());
	}
	
	public synchronized String getPublicKey() {
		return Base64.encodeBytes(mAsymKeys.getPublic().getEncoded());
	}
	
	/**
	 * Decrypt a given string using the Asymmetric encoder.
	 * 
	 * @param cryptedData The string to be decrypted.
	 * @return The decrypted string.
	 */
	public synchronized String decryptAsymData(String cryptedData) {
		String result = null;
		try {
			if (TextUtils.isEmpty(cryptedData)) {
				Log.e(TAG, "Trying to decrypt asym an empty string");
			} else {
				byte[] decrypted = mAsymCrypto.decrypt(mAsymKeys.getPrivate(), Base64.decode(cryptedData));
				if (decrypted != null) {
					result = new String(decrypted);
				}
			}
		} catch (IOException ioe) {
			Log.e(TAG, "DBG - Error decrypting string", ioe);
		}

		return result;
	}
	
	/**
	 * Encrypt a text with the asymmetric encoder.
	 * 
	 * @param data The data to be encrypted.
	 * @return The encrypted data
	 */
	public synchronized String encryptAsymData(String data) {
		String result = null;
		if (TextUtils.isEmpty(data)) {
			Log.e(TAG, "Trying to encrypt an empty string.");
		} else {
			result = Base64.encodeBytes(mAsymCrypto.encrypt(mAsymKeys.getPublic(), data.getBytes()));
		}
		
		return result;
	}
	
	/**
	 * Decrypt a cryptographed file based on a given password. The password is
	 * also decrypted with the private asymmetric key.
	 * 
	 * @param passwd The password used to decrypt the file.
	 * @param cryptedFile The file containing the cryptograph data.
	 * @return A string representing the content of the file.
	 */
	public synchronized String decryptSymData(String passwd, File cryptedFile) {
		String result = null;
		if ((TextUtils.isEmpty(passwd)) || (cryptedFile == null) || !cryptedFile.exists()) {
			Log.e(TAG, "Trying to decrypt an empty file");
		} else {
			String decryptedPasswd = decryptAsymData(passwd);
			if (decryptedPasswd != null) {
				SymmetricEncryption symEncoder = new SymmetricEncryption(decryptedPasswd.toCharArray());
				byte[] data = symEncoder.decrypt(cryptedFile);

				if (data != null) {
					result = new String(data);
				}
			}
		}
		
		return result;
	}
}
