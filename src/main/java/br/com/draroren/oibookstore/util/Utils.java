package br.com.draroren.oibookstore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import br.com.draroren.oibookstore.activities.Callback;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class. Contains utility methods that can be reused throughout a module.
 */
public class Utils {
	private static final String TAG = "Utils";
	
	/** Action broadcast when an SMS has been sent. */
	public static final String ACTION_SMS_SENT = "br.com.draroren.oibookstore.util.SMS_SENT_ACTION";
	
	/** Extra key holding the SMS error description. */
	public static final String SMS_MESSAGE_ERROR = "SmsMessageErrorDescription";
	
	/** Extra key holding the SMS result. */
	public static final String SMS_MESSAGE_RESULT = "SmsMessageResult";
	
	/** Defines the default size of the buffer used to read the stream. */
	private static final int DEFAULT_READ_BUFFER_SIZE = 1024;
	
	/** Defines the timeout to open a connection. */
	private static final int REGISTRATION_TIMEOUT = 15 * 1000; // ms
	
	/** URLConnection method GET. */
	private static final String URLCONNECTION_METHOD_GET = "GET";
	
    /** Font Color convert to HTML. */
    private static final String HTML_COLOR_FORMAT = "#%08x";
    /** Definition of ARGB Alpha mask. */
    private static final int ARGB_ALPHA_MASK = 0xFF000000;
	
	/** Formatter to display prices. */
	private static NumberFormat PRICE_FORMATTER = null;
	
	/**
	 * Enum to select the algorithm to process the hash or digest.
	 */
	public enum Algorithm {
		/**
		 * Each constant pairs the Mac algorithm name used by hashHmac with the MessageDigest name
		 * used by encode.
		 */
		SHA1("HmacSHA1", "SHA-1"), SHA256("HmacSHA256", "SHA-256"), MD5("HmacMD5", "MD5");
		
		private final String algoHmac;
		private final String algoMsgDigest;
		
		private Algorithm(final String hmacStr, final String msgDigest) {
			this.algoHmac = hmacStr;
			this.algoMsgDigest = msgDigest;
		}
		
		/**
		 * Returns the HMAC name use by the algorithm.
		 * @return the HMAC algorithm name.
		 */
		public final String getAlgorithmHmac() {
			return this.algoHmac;
		}
		
		/**
		 * Returns the Message Digest name use by the algorithm.
		 * @return the message digest algorithm name.
		 */
		public final String getAlgorithmMsgDigest() {
			return this.algoMsgDigest;
		}
	}
	
	/**
	 * Download the file located at fileURL into the directory downloadDir.
	 * @param fileURL The URL location.
	 * @param downloadDir The download path.
	 * @param fileName The name of the file to be created.
	 * @param cb Pass a Callback object to track the download progress. Pass NULL if no
	 * tracking is necessary.
	 * @return Return the absolute path of the file downloaded.
	 */
	public static String downloadFile(final String fileURL, final String downloadDir,
			final String fileName, final Callback cb) {
		// Returns null when any argument is empty, when the file cannot be created or when the
		// download fails; otherwise it returns the absolute path of the written file.
		String result = null;
		
		if (!TextUtils.isEmpty(fileURL) && !TextUtils.isEmpty(downloadDir) &&
				!TextUtils.isEmpty(fileName)) {
			final File dwnldFile = FileUtil.createFile(downloadDir, fileName);
			
			if (dwnldFile == null) {
				Log.e(TAG, "DBG - Could not create the file to store download data on local file system.");
			} else if (downloadFile(fileURL, dwnldFile, cb)) {
				result = dwnldFile.getAbsolutePath();
			}
		} else {
			Log.e(TAG, "DBG - Invalid URL or path being passed to downloadFile.");
		}
		
		return result;
	}
	
	/**
	 * Download the file located at fileURL into the file outputFile.
	 * @param fileURL The URL location.
	 * @param outputFile The existing file where the downloaded data is stored.
	 * @param cb Pass a Callback object to track the download progress. Pass NULL if no
	 * tracking is necessary.
	 * @return TRUE if the binary data was copied to outputFile. FALSE otherwise.
	 */
	public static boolean downloadFile(final String fileURL, final File outputFile, final Callback cb) {
		// outputFile must already exist and must not be null. Only an HTTP 200 response is
		// written; any other status leaves result false.
		boolean result = false;
		
		if (TextUtils.isEmpty(fileURL)) {
			Log.e(TAG, "DBG- Empty URL being requested at downloadFile.");
		} else if (!outputFile.exists()) {
			Log.e(TAG, "DBG- The file to store the download does not exist.");
		} else {
			InputStream is = null;
			OutputStream os = null;
			HttpURLConnection urlConnection = null;
			
			try {
				final URL url = new URL(fileURL);
				urlConnection = (HttpURLConnection) url.openConnection();
				// Reads time out after 10 s without data, separately from the 15 s connect
				// timeout.
				urlConnection.setReadTimeout(10 * 1000);
				urlConnection.setConnectTimeout(REGISTRATION_TIMEOUT);
				urlConnection.setRequestMethod(URLCONNECTION_METHOD_GET);
				urlConnection.setDoInput(true);
				urlConnection.connect();
				
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// Opening the FileOutputStream truncates outputFile before any byte is copied,
					// so a rejected or failed copy leaves it empty or partial.
					os = new BufferedOutputStream(new FileOutputStream(outputFile));
					is = new BufferedInputStream(urlConnection.getInputStream());
					// getContentLength() is -1 when the server sends no length; copyStream then
					// copies without reporting a percentage.
					result = copyStream(is, os, urlConnection.getContentLength(), cb);
					
					// Each stream is nulled after an explicit close so the finally block does not
					// close it a second time.
					is.close();
					is = null;
					os.flush();
					os.close();
					os = null;
				} else {
					Log.e(TAG, "DBG - Could not download the requested URL: " + fileURL);
				}
			} catch (final ClientProtocolException cpe) {
	            Log.e(TAG, "DBG - ClientProtocolException.", cpe);
	        } catch (final IOException e) {
	            Log.e(TAG, "DBG - IOException.", e);
	        } finally {
	        	// Runs on every path, including non-200 responses and exceptions, so the
	        	// connection is released each time.
	        	if (urlConnection != null) {
	        		urlConnection.disconnect();
                }
                
                try {
                    if (is != null) {
                        is.close();
                    }
                    
                    if (os != null) {
                        os.close();
                    }
                } catch (final IOException ioe) {
                    Log.e(TAG, "DBG - IOException: ", ioe);
                } 
	        }
		}
		
		return result;
	}
	
	/**
	 * Executes the request with a new DefaultHttpClient and returns the body with its line breaks
	 * removed, because readLine strips terminators and the lines are appended directly. A 200 with
	 * null entity content yields null; any other status throws.
	 */
	private static String requestMethod(final HttpRequestBase request) throws IOException {
	    String result = null;
	    final StringBuilder sb = new StringBuilder();
	    
	    // Set timeout
        final HttpParams httpParameters = request.getParams();
        // The same 15 s limit covers connecting, each socket read and obtaining a connection from
        // the manager.
        HttpConnectionParams.setConnectionTimeout(httpParameters, REGISTRATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, REGISTRATION_TIMEOUT);
        ConnManagerParams.setTimeout(httpParameters, REGISTRATION_TIMEOUT);
        final HttpClient httpclient = new DefaultHttpClient(httpParameters);
        final HttpContext localContext = new BasicHttpContext();

        try {
            // Execute request
            final HttpResponse response = httpclient.execute(request, localContext);
            final StatusLine status = response.getStatusLine();

            if (status.getStatusCode() == HttpStatus.SC_OK) {
                InputStream content = response.getEntity().getContent();

                if (content != null) {
                    // InputStreamReader decodes with the platform default charset, not one taken from
                    // the response headers.
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                
                    content.close();
                    result = sb.toString();
                }
            } else {
                Log.e(TAG, "DBG - Could not download the requested URL.");
                // ConnectException is an IOException, so a non-200 status reaches callers through the
                // declared IOException rather than as a null return.
                throw new ConnectException();
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
	    
	    return result;
	}
	
	/**
	 * Create and execute the GET request method. 
	 * @param uri The URI reference.
	 * @return The string response. Return NULL if an error occurs.
	 * @throws IOException Throws IOException in case of network communication issues.
	 */
	public static String requestMethodGet(final URI uri) throws IOException {
	    final HttpGet request = new HttpGet(uri);
	    VLog.d(TAG, "[" + request.getURI() + "]");
	    return requestMethod(request);
	}
	
	/**
	 * Create and execute the POST request method. 
	 * @param uri The URI reference.
	 * @param jsonBody The JSON body to be sent to the server.
	 * @return The string response. Return NULL if an error occurs.
	 * @throws IOException Throws IOException in case of network communication issues.
	 */
	public static String requestMethodPost(final URI uri, final String jsonBody) throws IOException {
	    final HttpPost request = new HttpPost(uri);
	    VLog.d(TAG, "[" + request.getURI() + "]");
        
        try {
            // On UnsupportedEncodingException the error is only logged, and the POST is still sent
            // with no body and no Content-type.
            final StringEntity params = new StringEntity(jsonBody, HTTP.UTF_8);
            request.setEntity(params);
            request.addHeader("Content-type", "application/json");
        } catch (final UnsupportedCharsetException uee) {
            Log.e(TAG, uee.getMessage());
        }
        
        return requestMethod(request);
	}
	
	/**
	 * Create and execute the POST request method. 
	 * @param uri The uri reference.
     * @param requestParams The key/value parameters that contains the information to be
     * sent to the server.
	 * @return The string response. Return NULL if an error occurs.
	 * @throws IOException Throws IOException in case of network communication issues.
	 */
	public static String requestMethodPost(final URI uri, final List<NameValuePair> requestParams) throws IOException {
	    final HttpPost request = new HttpPost(uri);
	    VLog.d(TAG, "[" + request.getURI() + "]");
        
        try {
            // Parameters are form-encoded as UTF-8, so a value "a b" is sent as "a+b".
            request.addHeader("Content-type", "application/x-www-form-urlencoded");
            request.setEntity(new UrlEncodedFormEntity(requestParams, HTTP.UTF_8));
        } catch (final UnsupportedEncodingException uee) {
            Log.e(TAG, uee.getMessage());
        } 
        
        return requestMethod(request);
	}
	
	/**
     * Create and execute the PUT request method. 
     * @param uri The uri reference.
     * @return The string response. Return NULL if an error occurs.
     * @throws IOException Throws IOException in case of network communication issues.
     */
    public static String requestMethodPut(final URI uri) throws IOException {
        // A null body sends a PUT with no entity and no Content-type header.
        return requestMethodPut(uri, null);
    }
    
    /**
     * Create and execute the PUT request method. 
     * @param uri The uri reference.
     * @param jsonBody The JSON body to be sent to the server, or NULL for no body.
     * @return The string response. Return NULL if an error occurs.
     * @throws IOException Throws IOException in case of network communication issues.
     */
    public static String requestMethodPut(final URI uri, final String jsonBody) throws IOException {
        final HttpPut request = new HttpPut(uri);
        VLog.d(TAG, "DBG - [" + request.getURI() + "]");
        
        if (jsonBody != null) {
            try {
                final StringEntity params = new StringEntity(jsonBody, HTTP.UTF_8);
                request.setEntity(params);
                request.addHeader("Content-type", "application/json");
            } catch (final UnsupportedCharsetException uee) {
                Log.e(TAG, uee.getMessage());
            }
        }
        
        return requestMethod(request); 
    }
    
    /**
	 * Create and execute the DELETE request method. 
	 * @param uri The URI reference.
	 * @return The string response. Return NULL if an error occurs.
	 * @throws IOException Throws IOException in case of network communication issues.
	 */
    public static String requestMethodDelete(final URI uri) throws IOException {
    	final HttpDelete request = new HttpDelete(uri);
	    VLog.d(TAG, "[" + request.getURI() + "]");
        
        return requestMethod(request);
    }
	
	/**
     * Parse response JSON formatted into a Java Map data type.
     * @param jsonResponse The JSON Object in String format.
     * @return The Map data type.
     * @throws JSONException If the response is not a JSON Object.
     */
    public static Map<String, Object> getMap(final String jsonResponse) throws JSONException {
        Map<String, Object> mapResponse = new HashMap<String, Object>();
        
        // Only a top-level object is accepted. Leading whitespace or an array such as [1,2] is
        // rejected here, and a null jsonResponse throws NullPointerException.
        if (!jsonResponse.startsWith("{")) {
            throw new JSONException("MalFormed JSON Array Response.");
        }
        
        // Process JSON Object response
        final JSONObject jsonObj = new JSONObject(jsonResponse);
        toJavaMap(jsonObj, mapResponse);
        
        return mapResponse;
    }
    
    /**
     * Transform a JSONObject into a Java Map simple structure.
     * @param jObject The JSONObject instance.
     * @param target The Map instance where the conversion is going to be inserted.
     */
    private static void toJavaMap(final JSONObject jObject, Map<String, Object> target) {
        // Nested objects become HashMaps, and arrays become ArrayLists whose object elements
        // become HashMaps. Arrays nested inside arrays stay JSONArray, and other values, including
        // JSONObject.NULL, are stored unchanged. A JSONException stops the walk after logging,
        // leaving target with the keys handled so far.
        try {
            final Iterator<String> iter = jObject.keys();
            
            while (iter.hasNext()) {
                final String key = iter.next();
                final Object val = jObject.get(key);
     
                // Exact class comparison: a subclass of JSONObject or JSONArray is stored as is,
                // not converted.
                if (val.getClass() == JSONObject.class) {
                    final Map<String, Object> sub = new HashMap<String, Object>();
                    toJavaMap((JSONObject) val, sub);
                    target.put(key, sub);
                } else if (val.getClass() == JSONArray.class) {
                    final List<Object> list = new ArrayList<Object>();
                    JSONArray arr = (JSONArray) val;
     
                    for (int i = 0; i < arr.length(); i++) {
                        final Map<String, Object> sub = new HashMap<String, Object>();
                        final Object element = arr.get(i);
     
                        if (element instanceof JSONObject) {
                            toJavaMap((JSONObject) element, sub);
                            // Adds the Map<String,Object> instead of the JSONObject
                            list.add(sub); 
                        } else {
                            list.add(element);
                        }
                    }     
                    target.put(key, list);
                  } else {
                      target.put(key, val);
                  }
            }
        } catch (JSONException e) {
            Log.e(TAG, "DBG - JSON parsing exception.");
        }
    }
	
	/**
	 * Return the amount of time elapsed (in milliseconds) since January 1, 1970, 00:00:00.
	 * @return The time in milliseconds (current date).
	 */
	public static long getCurrentDateInMillis() {
		// Same value as System.currentTimeMillis(); the Calendar time zone does not change it.
		final Calendar now = Calendar.getInstance();

        return now.getTimeInMillis();
	}
	
	/**
	 * Return a retail price formatted. It uses the default Locale of this instance of Java Virtual
	 * Machine. The formatter created guarantees that there are two digits to the right of the
	 * decimal point and at least one digit to the left. 
	 * @param amount The amount to be formatted.
	 * @return The retail price (String) formatted.
	 */
	public static String getPriceFormatted(final float amount) {
		// Built once on the first call, so the default Locale at that moment is kept even if it
		// later changes. With en-US, 1234.5f gives "1,234.50" and 0.5f gives "0.50"; with pt-BR,
		// 1234.5f gives "1.234,50".
		if (PRICE_FORMATTER == null) {
			PRICE_FORMATTER = NumberFormat.getInstance();
			PRICE_FORMATTER.setMaximumFractionDigits(2);
			PRICE_FORMATTER.setMinimumFractionDigits(2);
			PRICE_FORMATTER.setMinimumIntegerDigits(1);
		}
		
		return PRICE_FORMATTER.format(amount);
	}
	
	/**
	 * Copies an inputstream into an outputstream.
	 *
	 * @param input
	 *            The InputStream to read data from.
	 * @param output
	 *            The OutputStream to write data to.
	 * @param fileLength
	 *            The size of the file which is downloading.
	 * @param cb The Callback instance reference.
	 * @return TRUE is the operation succeeded, FALSE otherwise.
	 */
	private static boolean copyStream(final InputStream input, final OutputStream output,
			final int fileLength, final Callback cb) {
		boolean result = false;
		
		// A non-positive fileLength, including the -1 of an unknown length, still copies but
		// reports 0 as the percentage while reading.
		if ((input != null) && (output != null)) {
			try {
				final byte[] buffer = new byte[DEFAULT_READ_BUFFER_SIZE];
				int n;
				int totalRead = 0;
				
				// Execute progress callback to represent there is nothing read.
				if (cb != null) {
					// The third argument marks the phase: 0 before reading, 1 after each chunk and
					// 2 once the stream ends. The second argument is the percentage.
					cb.executionProgress(0, 0, 0);
				}
				
				while ((n = input.read(buffer, 0, DEFAULT_READ_BUFFER_SIZE)) > 0) {
					if (cb != null) {
						totalRead += n;
						// Multiplying as long avoids int overflow beyond about 21 MB, since
						// 30,000,000 bytes times 100 exceeds Integer.MAX_VALUE. Example: 512 of
						// 2048 bytes gives 25. totalRead is only tracked when cb is set, and a
						// body longer than fileLength reports more than 100.
						cb.executionProgress(0, fileLength > 0 ? (int) (totalRead * 100L / fileLength) : 0, 1);
					}
					
					output.write(buffer, 0, n);
				}
				
				// Flag signalizing download finished.
				if (cb != null) {
					cb.executionProgress(0, 100, 2);
				}
				result = true;
			} catch (final IOException ioe) {
				Log.e(TAG, "DBG - Error copying the stream.", ioe);
			}
		} else {
			Log.e(TAG, "DBG - Error copying the stream.");
		}
		
		return result;
	}
	
	/**
	 * Create a HMAC hash (hex string) based on passing content and given key.
	 * 
	 * @param algo The algorithm to encode the content.
	 * @param content The content to be hashed.
	 * @param key The key to generate the hash.
	 * @return The hash code of the content.
	 */
	public static String hashHmac(final Algorithm algo, final String content, final byte[] key) {
		String result = null;
		
		try {
			// Null or empty content, or a null or empty key, returns null. The runtime
			// InvalidParameterException is thrown only to reach the shared logging in the catch
			// below.
			if ((content == null) || (TextUtils.isEmpty(content)) || (key == null) || (key.length <= 0)) {
				throw new InvalidParameterException();
			}
			
			final Mac mac = Mac.getInstance(algo.getAlgorithmHmac());

			if (mac != null) {
				final SecretKeySpec sk = new SecretKeySpec(key, mac.getAlgorithm());
				mac.init(sk);
				// getBytes() uses the platform default charset, whereas encode uses UTF-8.
				final byte[] digest = mac.doFinal(content.getBytes());

				if (digest != null) {
					result = toHex(digest);
				}
			}
		} catch (final InvalidKeyException ike) {
			Log.e(TAG, "DBG - The key being used is invalid.", ike);
		} catch (final NoSuchAlgorithmException nsae) {
			Log.e(TAG, "DBG - Could not find the encryption algorithm!", nsae);
		} catch (final InvalidParameterException ipe) {
			Log.e(TAG, "DBG - Invalid parameters.", ipe);
		}
		
		return result;
	}
	
	/**
     * Create a digest based on either SHA-1, SHA-256 or MD5 algorithms.
     * @param algo The algorithm to digest the content.
     * @param content The String to be encoded.
     * @return The encoded message. Return NULL if an error occur.
     */
    public static String encode(final Algorithm algo, final String content) {
    	String result = null;
    	
    	try {
			// Message digester object.
			final MessageDigest md = MessageDigest.getInstance(algo.getAlgorithmMsgDigest());
			
			// Null or empty content returns null without logging.
			if ((md != null) && (!TextUtils.isEmpty(content))) {
				// Transform String to byte array
				md.update(content.getBytes("UTF-8"));
				final byte[] hash = md.digest();
				
				if (hash != null) {
					// Output is lowercase hex with two characters per byte: 40 for SHA-1, 64 for
					// SHA-256 and 32 for MD5.
					result = toHex(hash);
				} else {
					Log.e(TAG, "DBG - Could not encode the string.");
				}
			}
		} catch (final NoSuchAlgorithmException nsae) {
			Log.e(TAG, "DBG - Utils.encode()", nsae);
		} catch (final UnsupportedEncodingException uee) {
			Log.e(TAG, "DBG - Utils.encode()", uee);
		}
		
		return result;
    }
    
    /**
     * Create a string representation in hex for each byte element of a given byte
     * array.
     * 
     * @param content Array of bytes which will be representation in hex.
     * @return The string representation in hex.
     */
    private static String toHex(final byte[] content) {
        final StringBuilder strBuilder = new StringBuilder();

        for (final byte b : content) {
            // Formatter renders a negative byte as its unsigned value, so (byte) -1 gives "ff" and
            // 10 gives "0a".
            strBuilder.append(String.format("%02x", b));
        }
        
        VLog.d(TAG, "HASH:[" + strBuilder.toString() + "]");
        return strBuilder.toString();
    }
    
    /**
     * Process a calculation to determine if the image can downsampled to the least restrictive
     * value.
     * @param options The options holding the raw image dimensions.
     * @param reqWidth The requested width.
     * @param reqHeight The requested height.
     * @return The sample size to be used when decoding.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options,
        final int reqWidth, final int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 2000x1000 image requested at 500x500 gives width ratio 4 and height ratio 2,
        // so the result is 2 and the image decodes to 1000x500. Ratios are rounded, so 1.4 gives
        // 1. A zero requested side makes its ratio infinite, which Math.round turns into
        // Integer.MAX_VALUE, so the other side decides. If bounds decoding failed, the -1
        // dimensions keep the result at 1. BitmapFactory applies only powers of two, rounding the
        // value down.
        if ((height > reqHeight) || (width > reqWidth)) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
    
    /**
     * Decode a resource image downsampled to the requested size.
     * @param res The resources holding the image.
     * @param resId The image resource id.
     * @param reqWidth The requested width.
     * @param reqHeight The requested height.
     * @return The decoded Bitmap.
     */
    public static Bitmap decodeSampledBitmapFromResource(final Resources res, final int resId,
        final int reqWidth, final int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels and returns
        // null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // This must be reset, or the second decode would also return only bounds and null.
        options.inJustDecodeBounds = false;
     
        return BitmapFactory.decodeResource(res, resId, options);
    }
    
    /**
     * Decode an image file downsampled to the requested size.
     * @param imgPath The path of the image file.
     * @param reqWidth The requested width.
     * @param reqHeight The requested height.
     * @return The decoded Bitmap.
     */
    public static Bitmap decodeSampledBitmap(final String imgPath,
    		final int reqWidth, final int reqHeight) {
    	// First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two-pass decode as decodeSampledBitmapFromResource. A missing or unreadable file
        // leaves the bounds at -1, and the final decode returns null.
        BitmapFactory.decodeFile(imgPath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
     
        return BitmapFactory.decodeFile(imgPath, options);
    }
    
    /**
     * Scale a Bitmap image keeping its aspect ratio.
     * @param bitmap The Bitmap image.
     * @param newSize The new size of the image.
     * @return A new Bitmap image.
     */
    public static Bitmap scaleBitmap(final Bitmap bitmap, final int newSize) {
    	final int height = bitmap.getHeight();
    	final int width = bitmap.getWidth();
    	
    	// Determine which side is larger
    	final int highest = height > width ? height : height < width ? width : width;
    	// highest is the larger side, or the width when both are equal. Example: 400x200 with
    	// newSize 100 gives ratio 0.25 and 100x50. A newSize above the larger side enlarges the
    	// image.
    	final float ratio = (float) newSize/highest;
    	final int newWidth = (int) (width * ratio);
    	final int newHeigth = (int) (height * ratio);

    	// Truncation can give 0 for a thin image; for example, 1000x2 scaled to 100 gives a height
    	// of 0. createScaledBitmap rejects non-positive sizes, so each side is raised to at least
    	// 1.
    	return Bitmap.createScaledBitmap(bitmap,
    			newWidth > 0 ? newWidth : 1,
    			newHeigth > 0 ? newHeigth : 1,
    			true);
    }
    
    /**
     * Utility method to convert an ARGB color value to HTML.
     * @param valueARGB the ARGB color value to be converted.
     * @return a string in the format #RRGGBB which represents the color as HTML.
     */
    public static String fromARGBtoRGBA(final int valueARGB) {
        // The unsigned shift moves alpha to the low byte without sign extension: 0x80FF0000 gives
        // 0x80.
        final int alpha = (valueARGB & ARGB_ALPHA_MASK) >>> Byte.SIZE * 3;
        // Shifting left by 8 pushes alpha out of the top byte: 0x80FF0000 becomes 0xFF000080.
        final int valueRGBA = (valueARGB << Byte.SIZE) | alpha;
        String colorHexStr = String.format(HTML_COLOR_FORMAT, Integer.valueOf(valueRGBA));
        
        // %08x prints the int as unsigned hex, giving "#ff000080". Keeping the first 7 characters
        // leaves "#ff0000", so the trailing alpha digits are dropped and the result is lowercase
        // #rrggbb.
        return colorHexStr.substring(0, 7);
    }
	
	/**
	 * Set the screen brightness value.
	 * @param window The window instance reference.
	 * @param brightnessValue The brightness value.
	 */
	public static void defineScreenBrigthness(final Window window, final float brightnessValue) {
		if (window != null) {
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			// screenBrightness takes 0 to 1, or a negative value to follow the user's own setting.
			layoutParams.screenBrightness = brightnessValue;
			// Changing the returned params has no visible effect until they are passed back here.
			window.setAttributes(layoutParams);
		} else {
			Log.e(TAG, "DBG - Invalid window reference.");
		}
	}
	
	/**
	 * Updates the value of a preferences file. It is necessary to inform which type of object is
	 * being updated and it has to be a subtype of Java primitive data types: Boolean, Float,
	 * Integer, Long or String.
	 * @param context The context used to open the preferences.
	 * @param fileTag The preferences file name.
	 * @param key The preference key.
	 * @param newValue The value to be stored.
	 */
	public static<T> void commitPrefChanges(final Context context, final String fileTag,
	        final String key, final T newValue) {
        final SharedPreferences prefs = context.getSharedPreferences(fileTag, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Booleans, Integers, Longs, Strings and Floats are stored. Any other type, or null,
        // writes nothing, yet commit still runs.
        if (newValue instanceof Boolean) {
                editor.putBoolean(key, (Boolean) newValue);
        } else if (newValue instanceof Integer) {
                editor.putInt(key, (Integer) newValue);
        } else if (newValue instanceof Long) {
                editor.putLong(key, (Long) newValue);
        } else if (newValue instanceof String) {
                editor.putString(key, (String) newValue);
        } else if (newValue instanceof Float) {
            editor.putFloat(key, ((Float) newValue).floatValue());
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
	}
}
