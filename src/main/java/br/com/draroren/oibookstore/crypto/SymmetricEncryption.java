package br.com.draroren.oibookstore.crypto;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles file encryption and decryption using a symmetric key.
 */
public final class SymmetricEncryption {

	// Constants -----------------------------------------------------
	/**
	 * The log tag identifying this set of messages.
	 *
     */
	private static final String TAG = "SymmetricEncryption";
	
	/**
	 * The identifier used in file IO operation indicating a read mode.
	 *
     */
	private static final String FILE_ACCESS_READ_ONLY = "r";
	
	/**
	 * The identifier used in file IO operation indicating a write mode.
	 *
     */
	private static final String FILE_ACCESS_READ_WRITE = "rw";
	
	/**
	 * The default charset encoding used.
	 *
     */
	private static final String DEFAULT_CHARSET_ENCODING = "UTF-8";
	
	/**
	 * Identifies the cryptography algorithm model and padding used.
	 *
     */
	private static final String CRYPTOGRAPHY_ALGO_MODEL_PADDING = "AES/CBC/PKCS5Padding";
	
	/**
	 * Identifies the cryptography algorithm used.   
	 *
     */
	private static final String CRYPTOGRAPHY_ALGORITHM = "AES";
	
	/**
	 * The iv length identifier
	 *
     */
	private static final int IV_LENGTH = 16;
	
	/**
	 * Identifies the algorithm name for generating a secret key.
	 *
     */
	private static final String SECRET_KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
	
	/**
	 * Used for specifying the number of iterations for the algorithm.
	 *
     */
	private static final int ITERATIONS = 0x400;
	
	/**
	 * The number of bits used by the algorithm.
	 *
     */
	private static final int KEY_LENGTH = 0x100;
    
	// Attributes ----------------------------------------------------
	/**
	 * The password used to encrypt files and decrypt them. 
	 *
     */
	private final char[] mPassword;
	
	/**
	 * The actual ciphering object used.
	 *
     */
	private Cipher mCipher;
	
	// Constructors --------------------------------------------------
	public SymmetricEncryption(char[] pass) {
		super();
		mPassword = pass;
		try {
			mCipher = Cipher.getInstance(CRYPTOGRAPHY_ALGO_MODEL_PADDING);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		} catch (NoSuchPaddingException nspe) {
			nspe.printStackTrace();
		}
	}

	/**
	 * Generates a secret key to be used to encrypt/decrypt a file.
	 *
	 * @param salt an array of bytes used to randomize the secret key.  
	 * @return the derived key, or null if it could not be generated.
     */
	private SecretKey getKey(byte[] salt) {
		SecretKey secret = null;
		try {
			KeySpec spec = new PBEKeySpec(mPassword, salt, ITERATIONS, KEY_LENGTH);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM); 
			secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), CRYPTOGRAPHY_ALGORITHM); 
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Error searching for encryption algorithm.");
		} catch (InvalidKeySpecException ikse) {
			ikse.printStackTrace();
		}
		return secret;
	}

	private SecretKey getKey() {
		SecretKey secret = (new SecretKeySpec(new String(mPassword).getBytes(), CRYPTOGRAPHY_ALGORITHM)); 
		return secret;
	}

	
	public byte[] encrypt(byte[] clear) {
		byte[] result;
		result = null;
		try {
			final SecureRandom random = new SecureRandom();
			final SecretKey key = getKey();
			if(key == null) {
				Log.e(TAG,
						"Could not get key to encrypt data.");
				return null;
			}
			final byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			final IvParameterSpec ivParameter = new IvParameterSpec(iv);
			mCipher.init(Cipher.ENCRYPT_MODE, key, ivParameter);
			final byte[] encryptedData = mCipher.doFinal(clear);
			if(encryptedData != null && encryptedData.length > 0) {
				result = new byte[encryptedData.length +
				                  IV_LENGTH];
				System.arraycopy(iv, 0, result, 0, IV_LENGTH);
				System.arraycopy(encryptedData, 0, result, IV_LENGTH,
						encryptedData.length);
				return result;
			}
			else {
				Log.e(TAG, "Could not encrypt data.");
				return null;
			}
		} catch (BadPaddingException bpe) {
			bpe.printStackTrace();
		} catch (IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		} catch (InvalidKeyException ike) {
			ike.printStackTrace();
		} catch (InvalidAlgorithmParameterException iape) {
			iape.printStackTrace();
		}
		return result;
	}

	public byte[] decrypt(byte[] encrypted) {
		byte[] result;
		result = null;
		try {
			if(encrypted == null || encrypted.length <= IV_LENGTH) {
				Log.e(TAG,
						"Encrypted data length is invalid or null.");
				return null;
			}
			final byte[] iv = new byte[IV_LENGTH];
			final int encryptedDataSize = encrypted.length - IV_LENGTH;
			final byte[] encryptedData = new byte[encryptedDataSize];
			System.arraycopy(encrypted, 0, iv, 0, IV_LENGTH);
			System.arraycopy(encrypted, IV_LENGTH, encryptedData, 0,
					encryptedDataSize);

			final SecretKey key = getKey();
			if(key == null) {
				Log.e(TAG, "Could not get the privK to decrypt data.");
				return null;
			}
			final IvParameterSpec ivParameter = new IvParameterSpec(iv);
			mCipher.init(Cipher.DECRYPT_MODE, key, ivParameter);
			result = mCipher.doFinal(encryptedData);
			return result;
		} catch (BadPaddingException bpe) {
			bpe.printStackTrace();
		} catch (IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		} catch (InvalidKeyException ike) {
			ike.printStackTrace();
		} catch (InvalidAlgorithmParameterException iape) {
			iape.printStackTrace();
		}
		return result;
	}
	
	public byte[] encrypt(File original) {
		final byte[] data = readFile(original);
		if(data == null) {
			return null;
		}
		final byte[] encryptedData = encrypt(data);
		return encryptedData;
	}

	public byte[] decrypt(File encrypted) {
		final byte[] encryptedData = readFile(encrypted);
		final byte[] decryptedData = decrypt(encryptedData);
		return decryptedData;
	}
	
	public void encrypt(File original, File output) {
		if(original == null || !original.exists()) {
			Log.e(TAG, "File to be encrypted was not found.");
			return;
		}
		if(output == null || !output.exists()) {
			Log.e(TAG, "File to save encryption was not found.");
			return;
		}
		final byte[] data = readFile(original);
		final byte[] encryptedData = encrypt(data);
		saveFile(output, encryptedData);
	}
	
	public void decrypt(File encrypted, File output) {
		if(encrypted == null || !encrypted.exists()) {
			Log.e(TAG, "File to be decripted was not found.");
			return;
		}
		if(output == null || !output.exists()) {
			Log.e(TAG, "File to save decryption was not found.");
			return;
		}
		final byte[] data = readFile(encrypted);
		final byte[] decryptedData = decrypt(data);
		saveFile(output, decryptedData);
	}
	
	/**
	 * Reads the file specified returning an array of bytes with its contents.
	 *
	 * @param file The file to be read.
	 * @return The data in the file.
	 */
	public byte[] readFile(File file) {
		byte[] fileRead = null;
		RandomAccessFile raf = null;
		try {
			if(file != null && file.exists()) {
				raf = new RandomAccessFile(file, FILE_ACCESS_READ_ONLY);
				if(raf != null) {
					fileRead = new byte[(int)raf.length()];
					raf.readFully(fileRead);
					raf.close();
					raf = null;
				}
			}
			else {
				Log.e(TAG, ">>>>[ FILE COULD NOT BE FOUND ]<<<<");
			}
		} catch(FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if(raf != null) {
				try {
					raf.close();
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return fileRead;
	}

	/**
	 * Saves the data specified into the file specified.
	 *
	 * @param file The file to save the data to.
	 * @param data The data to be saved to the file.
	 */
	public void saveFile(File file, byte[] data) {
		RandomAccessFile raf = null;
		try {
			if(file != null) {
				//Verifies if the directory to the file exists, If not we will create it!
				if(!file.getParentFile().exists()) {
					if(!file.getParentFile().mkdirs()) {
						Log.e(TAG, ">>>>[ COULD NOT CREATE THE DIRECTORY ]<<<<");
					}
				}
				if(data == null) {
					Log.e(TAG, "Trying to save an empty array of bytes");
					return;
				}
				raf = new RandomAccessFile(file, FILE_ACCESS_READ_WRITE);
				if(raf != null) {
					raf.write(data);
					raf.setLength(data.length);
					raf.close();
					raf = null;
				}
			}
			else {
				Log.e(TAG, "The file we are trying to write is null.");
			}
		} catch(FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if(raf != null) {
				try {
					raf.close();
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
}
