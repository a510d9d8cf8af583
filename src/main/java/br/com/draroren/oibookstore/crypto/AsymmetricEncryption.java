package br.com.draroren.oibookstore.crypto;

import android.util.Log;

import com.draroren.corelibrary.util.VLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This class works with asymmetric encryption format (RSA). The idea is to use asymmetric
 * encryption to share keys between server and client to make safer the key creation process.
 */
public class AsymmetricEncryption {

	/** The name of the public key file */
	public static final String PUBLIC_KEY_FILE_NAME = "public.key";
	/** The name of the private key file */
	public static final String PRIVATE_KEY_FILE_NAME = "private.key";
	/** The size of the key */
	private static final int RSA_KEY_SIZE = 2048;
	/** Algorithm of the keys. */
	private static final String RSA_ASYM_ALGORITHM = "RSA";
	/** Transformation used by the cipher object; the padding is named so no provider picks none. */
	private static final String RSA_CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	/** Class log identifier */
	private static final String TAG = "AsymmetricEncryption";
	
	/** Cipher object used to encrypt and decrypt data */
	private Cipher mCipher;
	
	/**
	 * Default constructor.
	 * 
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 */
	public AsymmetricEncryption() throws NoSuchAlgorithmException, NoSuchPaddingException {
		try {
			mCipher = Cipher.getInstance(RSA_CIPHER_TRANSFORMATION);
		} catch(Exception e) {
			Log.e(TAG, "Error initialzing the Crypt", e);
		}
	}
	
	/**
	 * Generate a pair of keys (private and public) RSA.
	 * 
	 * @return The pair of public and private keys. 
	 */
	public KeyPair generateKeys() {
		KeyPair kp = null;
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(RSA_ASYM_ALGORITHM);
			kpg.initialize(RSA_KEY_SIZE);
			kp = kpg.genKeyPair();
			
			String logMsg = (kp == null) ? "Could not generate the code" : "The code was generated with success.";
			VLog.d(TAG, logMsg);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}
		
		return kp;
	}
	
	/**
	 * Check if the asymmetric keys are available. Observes if the public and 
	 * private keys are there.
	 * 
	 * @param keysFolder The place where the keys are saved.
	 * @return True if both public and private keys exist, {@code false} otherwise.
	 * @see #PUBLIC_KEY_FILE_NAME
	 * @see #PRIVATE_KEY_FILE_NAME
	 */
	public boolean areKeysAvailable(File keysFolder) {
		int keysFound = 0;
		
		if ((keysFolder != null) && (keysFolder.exists()) && (keysFolder.isDirectory())) {
			File[] keys = keysFolder.listFiles(new KeyFileFilter());
			for (File key : keys) {
				String fileName = key.getName();
				if ((PUBLIC_KEY_FILE_NAME.equals(fileName)) || (PRIVATE_KEY_FILE_NAME.equals(fileName))) {
					keysFound++;
				}
			}
		}
		
		return (keysFound == 2);
	}
	
	/**
	 * Load the previously saved keys from the given directory.
	 * 
	 * @param dir The directory containing the keys.
	 * @return A key pair; a key that could not be loaded is null.
	 */
	public KeyPair loadKeys(File dir) {
		return new KeyPair((PublicKey) loadKey(new File(dir, PUBLIC_KEY_FILE_NAME)), (PrivateKey) loadKey(new File(dir, PRIVATE_KEY_FILE_NAME)));
	}
	
	/**
	 * Save the given key pair in the application path.
	 * 
	 * @param kp The key pair containing the keys.
	 * @param dir The directory to save the keys.
	 * @return {@code true} if both keys where saved with success, {@code false} otherwise.
	 */
	public boolean saveKeys(KeyPair kp, File dir) {
		boolean result = false;
		
		Key privateKey = kp.getPrivate();
        Key publicKey = kp.getPublic();
        
        if (saveKey(privateKey, dir) && saveKey(publicKey, dir)) {
        	result = true;
        }
        
        return result;
	}
	
	/**
	 * Save the given key in the specified directory path.
	 * The key name is figured by the type of the key.
	 * 
	 * @param key The key to be saved
	 * @param dir The directory where the key will be saved.
	 * @return {@code true} if the key was saved correctly, {@code false} otherwise.
	 */
	public boolean saveKey(Key key, File dir) {
		boolean result = false;
		if (dir != null) {
			if (key != null) {
				try {
					KeyFactory fact = KeyFactory.getInstance(RSA_ASYM_ALGORITHM);
					
					if (key instanceof PrivateKey) {
						RSAPrivateKeySpec priv = fact.getKeySpec(key, RSAPrivateKeySpec.class);
						result = saveKey(new File(dir, PRIVATE_KEY_FILE_NAME), priv.getModulus(), priv.getPrivateExponent());
					} else { // Then it is definitely the public key. It must be!
						RSAPublicKeySpec pub = fact.getKeySpec(key, RSAPublicKeySpec.class);
						result = saveKey(new File(dir, PUBLIC_KEY_FILE_NAME), pub.getModulus(), pub.getPublicExponent());
					}
				} catch (NoSuchAlgorithmException nsae) {
					nsae.printStackTrace();
				} catch (InvalidKeySpecException ikse) {
					ikse.printStackTrace();
				}
			} else {
				Log.e(TAG, "Trying to save an empty key.");
			}
		}
		
		return result;
	}
	
	/**
	 * Save the public or the private key in the specified file.
	 * The modulus is written first, followed by the exponent.
	 * 
	 * @param file The file to be used to save the keys.
	 * @param mod The modulus
	 * @param exp The exponent
	 * @return {@code true} if no errors are found during data saving, {@code false} otherwise.
	 */
	public boolean saveKey(File file, BigInteger mod, BigInteger exp) {
		boolean result = false;
		
		if (file != null) {
			if ((file.getParentFile().exists()) || (file.getParentFile().mkdirs())) {
				if ((mod != null) && (exp != null)) {
					ObjectOutputStream oout = null;
					try {
						oout = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
						oout.writeObject(mod);
						oout.writeObject(exp);
						oout.close();
						result = true;
					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} finally {
						if (oout != null) {
							try {
								oout.close();
							} catch (IOException ignored) {
							}
						}
					}
				} else {
					Log.e(TAG, "Trying to save an empty array of bytes");
				}
			} else {
				Log.e(TAG, ">>>>[ COULD NOT CREATE THE DIRECTORY ]<<<<");
			}
		} else {
			Log.e(TAG, "The file we are trying to write is null.");
		}
		
		return result;
	}
	
	/**
	 * Load the key from the given input stream.
	 * This method reads the modulus and the exponent from the input stream.
	 *  
	 * @param keyType The type to identify the key.
	 * @param data The stream containing the key.
	 * @return The key identified by the given type.
	 */
	public Key loadKey(String keyType, InputStream data) {
		Key result = null;
		if (data != null) {
			try {
				ObjectInputStream oin = new ObjectInputStream(data);
				BigInteger mod = (BigInteger) oin.readObject();
				BigInteger exp = (BigInteger) oin.readObject();
				oin.close();
				
				if ((mod != null) && (exp != null)) {
					KeyFactory fact = KeyFactory.getInstance(RSA_ASYM_ALGORITHM);
					
					VLog.d(TAG, "Trying to load the key: [" + keyType + "]");
					if (PRIVATE_KEY_FILE_NAME.equals(keyType)) {
						RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(mod, exp);
						result = fact.generatePrivate(keySpec);
					} else if (PUBLIC_KEY_FILE_NAME.equals(keyType)) {
						RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, exp);
						result = fact.generatePublic(keySpec);
					} else {
						Log.e(TAG, "Could not identify the key type.");
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (InvalidKeySpecException ikse) {
				ikse.printStackTrace();
			} catch (NoSuchAlgorithmException nsae) {
				nsae.printStackTrace();
			} catch (ClassNotFoundException cnfe) {
				cnfe.printStackTrace();
			} finally {
				try {
					data.close();
				} catch (IOException ignored) {
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Load a key for a given byte array.
	 * 
	 * @param keyType The type of key to be returned: public or private.
	 * @param keyFile The data representing the key in form of bytes.
	 * @return The key of type of the given type.
	 * @see #loadKey(String, InputStream)
	 */
	public Key loadKey(String keyType, byte[] keyFile) {
		Key result = null;
		if ((keyFile != null) && (keyFile.length > 0)) {
			ByteArrayInputStream bais = new ByteArrayInputStream(keyFile);
			result = loadKey(keyType, bais);
		} else {
			Log.e(TAG, "The byte array representing the key is null.");
		}
		
		return result;
	}
	
	/**
	 * Load one of the encoded keys from the file system.
	 *  
	 * @param file The file representing the key.
	 * @return The key represented by the given file.
	 * @see #decrypt(PrivateKey, byte[])
	 */
	public Key loadKey(File file) {
		Key result = null;
		if ((file != null) && (file.exists())) {
			try {
				result = loadKey(file.getName(), new BufferedInputStream(new FileInputStream(file)));
			} catch(FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			}
		} else {
			Log.e(TAG, (file == null) ? "The key file you are trying to open is null." : "The key file " + file.getName() + " could not be found.");
		}
		
		return result;
	}
	
	/**
	 * Get the public code from the given stream.
	 * 
	 * @param serializedPublicKey The stream containing the public code.
	 * @return The public code containing the public key.
	 */
	public PublicKey getPublicKeyFromStream(byte[] serializedPublicKey) {
		PublicKey pubKey = null;
		try {
			X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(serializedPublicKey);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			pubKey = kf.generatePublic(x509Spec);
		} catch(NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		} catch (InvalidKeySpecException ikse) {
			ikse.printStackTrace();
		}
		
		return pubKey;
	}
	
	/**
	 * Encrypt a byte array using the RSA algorithm.
	 * 
	 * @param pubKey The key to used to encrypt the data
	 * @param toBeEncrypted The data we want to encrypt
	 * @return The encrypted byte array
	 */
	public byte[] encrypt(PublicKey pubKey, byte[] toBeEncrypted) {
		byte[] cipherData = null;
		try {
			if ((pubKey != null) && (toBeEncrypted != null) && (toBeEncrypted.length > 0)) {
				mCipher.init(Cipher.ENCRYPT_MODE, pubKey);
				cipherData = mCipher.doFinal(toBeEncrypted);
			} else {
				Log.e(TAG, "Trying to encrypt an empty byte array.");
			}
		} catch(InvalidKeyException ike) {
			ike.printStackTrace();
		} catch(IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		} catch(BadPaddingException bpe) {
			bpe.printStackTrace();
		}

		return cipherData;
	}

	/**
	 * Decrypt a byte array using the RSA algorithm.
	 * 
	 * @param privateKey The key to used to decrypt the data
	 * @param cipherData The data we want to decrypt
	 * @return The decrypted byte array
	 */
	public byte[] decrypt(PrivateKey privateKey, byte[] cipherData) {
		byte[] decryptedData = null;
		try {
			if ((privateKey != null) && (cipherData != null) && (cipherData.length > 0)) {
				mCipher.init(Cipher.DECRYPT_MODE, privateKey);
				decryptedData = mCipher.doFinal(cipherData);
			} else {
				Log.e(TAG, "Trying to decrypt an empty byte array.");
			}
		} catch(InvalidKeyException ike) {
			ike.printStackTrace();
		} catch(IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		} catch(BadPaddingException bpe) {
			bpe.printStackTrace();
		}

		return decryptedData;
	}
	
	private class KeyFileFilter implements FileFilter {
		
		private static final String EXTENSION_TYPE_KEY = ".key"; 
		
		@Override
		public boolean accept(File file) {
			boolean result = false;
			
			if ((file != null) && (file.isFile())) {
				result = file.getName().endsWith(EXTENSION_TYPE_KEY);
			}
			
			return result;
		}
	}
}
