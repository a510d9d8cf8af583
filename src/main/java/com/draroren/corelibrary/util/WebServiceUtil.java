package com.draroren.corelibrary.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Web service helper methods.
 *
 */
public class WebServiceUtil {
    private static final String TAG = "WebServiceUtil";
    /**
     * 15 seconds, used alike for the connect timeout, the socket read timeout and the wait for a
     * pooled connection.
     */
    private static int REGISTRATION_TIMEOUT = 15 * 1000;

    /**
     * Download a file from network having its URL as parameter.
     *
     * @param fileUrl
     * @return the downloaded file content as byte array.
     */
    public static byte[] downloadFile(String fileUrl) {
        byte[] result = null;

        // A null or empty URL sends no request, and the method returns null.
        if (TextUtils.isEmpty(fileUrl)) {
            Log.e(TAG, "DBG- Empty URL being requested at downloadFile.");
        } else {

            try {
                URL url = new URL(fileUrl);
                // Parsing through URL first makes a malformed string fail as
                // MalformedURLException, which the IOException catch handles.
                HttpGet httpGet = new HttpGet(url.toURI());

                VLog.d(TAG, "[" + httpGet.getURI() + "]");
                HttpClient httpclient = new DefaultHttpClient();

                // Prepare a request object
                HttpContext localContext = new BasicHttpContext();

                // Execute the request
                HttpResponse response = httpclient.execute(httpGet, localContext);

                int statusCode = response.getStatusLine().getStatusCode();

                // Get the response entity
                HttpEntity entity = response.getEntity();

                // Any status other than 200, or a missing body, gives null rather than an empty
                // array.
                if (statusCode == 200 && entity != null) {
                    // Get the content from response
                    BufferedHttpEntity bufEntity = new BufferedHttpEntity(entity);
                    InputStream inputStream = bufEntity.getContent();
                    // Relies on the buffered stream reporting the whole remaining length through
                    // available(), and on one read filling the array.
                    result = new byte[inputStream.available()];
                    inputStream.read(result);
                    inputStream.close();
                } else {
                    Log.e(TAG,
                            "DBG - Could not download the requested URL: "
                                    + fileUrl);
                }

            } catch (URISyntaxException urie) {
                Log.e(TAG, "DBG - URISyntaxException.", urie);
            } catch (ClientProtocolException cpe) {
                Log.e(TAG, "DBG - ClientProtocolException.", cpe);
            } catch (IOException ioe) {
                Log.e(TAG, "DBG - IOException.", ioe);
            }

        }
        return result;
    }

    /**
     * Returns the body whatever the status code, or null on a protocol or I/O failure; timeouts
     * arrive as IOException and also give null.
     */
    private static String requestMethod(HttpRequestBase aRequestMethod) {
        String result = null;
        StringBuilder returnBuilder = new StringBuilder();

        try {
            // setting the time to try and connect.
            HttpParams httpParameters = aRequestMethod.getParams();
            // The timeouts go into the request's own params, and the client is built from that
            // same object, so both use them.
            HttpConnectionParams.setConnectionTimeout(httpParameters, REGISTRATION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, REGISTRATION_TIMEOUT);
            ConnManagerParams.setTimeout(httpParameters, REGISTRATION_TIMEOUT);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            // Prepare a request object
            HttpContext localContext = new BasicHttpContext();

            // Execute the request
            HttpResponse response = httpclient.execute(aRequestMethod, localContext);

            // Get the response entity
            HttpEntity entity = response.getEntity();
            InputStream content = entity != null ? entity.getContent() : null;

            if (content != null) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(content));

                String line;
                // readLine drops line terminators, so a multi-line body comes back joined with no
                // separators; bytes are decoded with the platform default charset.
                try {
                    while ((line = rd.readLine()) != null) {
                        returnBuilder.append(line);
                    }
                } finally {
                    content.close();
                }
                result = returnBuilder.toString();

                VLog.d(TAG, "[" + returnBuilder.toString() + "]");
            }

        } catch (ClientProtocolException e) {
            Log.e(TAG, "DBG - ClientProtocolException.", e);
        } catch (IOException e) {
            Log.e(TAG, "DBG - IOException.", e);
        }

        return result;
    }

    /**
     * @param aRequestMethod
     * @param aReturnBuilder
     *
     * @return the HTTP status code returned by the request.
     * @throws ClientProtocolException
     * @throws IOException
     */
    private static int requestMethod(HttpRequestBase aRequestMethod, StringBuilder aReturnBuilder) throws ClientProtocolException, IOException {

        // setting the time to try and connect.
        HttpParams httpParameters = aRequestMethod.getParams();
        // Unlike the String overload, failures propagate to the caller, and the status code is
        // returned for the caller to check.
        HttpConnectionParams.setConnectionTimeout(httpParameters, REGISTRATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, REGISTRATION_TIMEOUT);
        ConnManagerParams.setTimeout(httpParameters, REGISTRATION_TIMEOUT);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        // Prepare a request object
        HttpContext localContext = new BasicHttpContext();

        // Execute the request
        HttpResponse response = httpclient.execute(aRequestMethod, localContext);

        // Get the status code returned by the request
        int errorCode = response.getStatusLine().getStatusCode();

        // Get the response entity
        HttpEntity entity = response.getEntity();

        // A response with no entity leaves the builder untouched but still returns the status.
        if (entity != null) {

            //Get the content from response and check if it's null
            InputStream content = entity.getContent();
            if (content != null) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(content));

                String line;
                while ((line = rd.readLine()) != null) {
                    // Appends to whatever the caller's builder already holds; it is never cleared
                    // here.
                    aReturnBuilder.append(line);
                }
                content.close();

                VLog.d(TAG, "[" + aReturnBuilder.toString() + "]");
            }
        }
        return errorCode;
    }

    public static String requestMethodGet(URI aUri) {
        HttpGet request = new HttpGet(aUri);
        VLog.d(TAG, "[" + request.getURI() + "]");
        return requestMethod(request);
    }

    public static int requestMethodGet(URI aUri, StringBuilder aReturnBuilder) throws ClientProtocolException, IOException {
        HttpGet request = new HttpGet(aUri);
        VLog.d(TAG, "[" + request.getURI() + "]");
        return requestMethod(request, aReturnBuilder);
    }

    public static String requestMethodPost(URI aUri, HttpEntity aEntity) {

        HttpPost httpPost = new HttpPost(aUri);
        httpPost.setEntity(aEntity);

        VLog.d(TAG, "[" + httpPost.getURI() + "]");
        return requestMethod(httpPost);
    }

    public static int requestMethodPost(URI aUri, HttpEntity aEntity, StringBuilder aReturnBuilder) throws ClientProtocolException, IOException {

        HttpPost httpPost = new HttpPost(aUri);
        httpPost.setEntity(aEntity);

        VLog.d(TAG, "[" + httpPost.getURI() + "]");
        return requestMethod(httpPost, aReturnBuilder);
    }

    public static String requestMethodPost(URI aUri, String jSon) {

        HttpPost httpPost = new HttpPost(aUri);

        VLog.d(TAG, "[" + httpPost.getURI() + "]");

        try {

            StringEntity se = new StringEntity(jSon, "UTF-8");

            httpPost.setEntity(se);
            httpPost.addHeader("Content-type", "application/json");

        } catch (UnsupportedCharsetException e) {
            Log.e(TAG, "DBG - UnsupportedEncodingException.", e);
        }

        return requestMethod(httpPost);

    }
    
    public static String requestMethodPut(URI aUri) {

        HttpPut httpPut = new HttpPut(aUri);
        return requestMethod(httpPut);

    }

    public static String requestMethodPut(URI aUri, HttpEntity aEntity) {

        HttpPut httpPut = new HttpPut(aUri);
        httpPut.setEntity(aEntity);
        VLog.d(TAG, "DBG - [" + httpPut.getURI() + "]");
        return requestMethod(httpPut);
    }


    public static int requestMethodPut(URI aUri, HttpEntity aEntity, StringBuilder aReturnBuilder) throws ClientProtocolException, IOException {

        HttpPut httpPut = new HttpPut(aUri);
        httpPut.setEntity(aEntity);
        VLog.d(TAG, "DBG - [" + httpPut.getURI() + "]");
        return requestMethod(httpPut, aReturnBuilder);
    }

    public static String requestMethodPut(URI aUri, String jSon) {

        HttpPut httpPut = new HttpPut(aUri);
        
        VLog.d(TAG, "DBG - [" + httpPut.getURI() + "]");

        // A null payload sends the PUT with no body and no JSON content type.
        if (jSon != null) {
            try {

                StringEntity se = new StringEntity(jSon, "UTF-8");

                httpPut.setEntity(se);
                httpPut.addHeader("Content-type", "application/json");

            } catch (UnsupportedCharsetException e) {
                Log.e(TAG, "DBG - UnsupportedEncodingException.", e);
            }
        }

        return requestMethod(httpPut);

    }

    public static int requestMethodDelete(URI aUri, StringBuilder aReturnBuilder) throws ClientProtocolException, IOException {
        HttpDelete request = new HttpDelete(aUri);
        VLog.d(TAG, "[" + request.getURI() + "]");
        return requestMethod(request, aReturnBuilder);
    }

    /**
     * Gets the file from a network stream.
     *
     * @param aFileURL
     *            must be a full file path URL.
     * @return the buffered content of the file, or null if it could not be downloaded.
     */
    public static InputStream loadNetworkFile(String aFileURL) throws IOException {
        // Null on a non-200 status, a missing entity, a bad URL or a connection failure; those
        // IOExceptions are caught and logged here.
        InputStream inputStream = null;

        try {
            String preparedURL = prepareURL(aFileURL);

            VLog.d(TAG, "DBG - Sending request to download file: [" + preparedURL + "]");
            HttpGet httpRequest = new HttpGet(preparedURL);

            // Execute the request
            HttpClient httpclient = new DefaultHttpClient();
            // No timeouts are set on this client, unlike in requestMethod.
            HttpResponse response = httpclient.execute(httpRequest);

            // Get the status code returned by the request
            int errorCode = response.getStatusLine().getStatusCode();

            // Get the response entity
            HttpEntity entity = response.getEntity();

            // If the code is correct and we got an entity, deal with it.
            if (errorCode == 200 && entity != null) {
                // Buffer the content of the response
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                // BufferedHttpEntity keeps the body in memory when the original entity cannot be
                // read again.
                inputStream = bufHttpEntity.getContent();
            } else {
                Log.e(TAG, "DBG - Trying to get the book cover [" + aFileURL
                        + "] the server answer with code: "
                        + errorCode);
            }

        } catch (IllegalArgumentException e) {
            // HttpGet(String) reports an invalid URI as IllegalArgumentException.
            Log.e(TAG, "DBG - The URL used to request file download is corrupted.", e);
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so its catch must stay above the
            // IOException one.
            Log.e(TAG, "DBG - The URL used to request file download is corrupted.", e);
        } catch (IOException e) {
            Log.e(TAG, "DBG - Could not connect to the server to download the file.", e);
        }

        return inputStream;

    }

    /**
     * Prepares a full URL to download, with file name encoded to adjust spaces and other special characters.<br>
     *
     * @param origUrlStr The original full URL, to where we must send the request.
     * @return a new full URL, with spaces and other characters encoded.
     */
    private static String prepareURL(String origUrlStr) {
        String result = null;
        // Get the index of the filename on the received URL
        final int fileNameIndex = origUrlStr.lastIndexOf('/') + 1;

        // With no '/', the index is 0 and the whole string is encoded; everything after the last
        // '/', a query included, is encoded too.
        try {
            // Encode the file name and preserve the initial part of the URL in order to be sure the request will work.
            // Spaces encoded as '+' are replaced by '%20', which is valid inside a path.
            result = origUrlStr.substring(0, fileNameIndex)
                    + URLEncoder.encode(origUrlStr.substring(fileNameIndex), "UTF-8").replace("+", "%20");

            // Encode the spaces left in the initial part of the URL.
            result = result.replaceAll(" ", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "DBG - Could not encode the URL.");
        }

        // Null only when UTF-8 encoding is refused.
        return result;
    }
}
