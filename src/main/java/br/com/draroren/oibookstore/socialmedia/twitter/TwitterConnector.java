/*
 * Holds one shared twitter4j client and the user's Twitter publishing state: a permission flag and
 * an OAuth access token persisted in the social_media_preferences SharedPreferences. connection
 * loads that state and either posts the message or reports that confirmation is needed.
 * getAuthorizationURL and getAccessToken carry out the OAuth handshake and must run in that order,
 * because the request token from the first is needed by the second. Outcomes are returned as the
 * PUBLISHING_* codes, which TwitterActivity maps to dialogs.
 */
package br.com.draroren.oibookstore.socialmedia.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.draroren.corelibrary.util.VLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterConnector {
	
	private static final String TWITTER_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
	private static final String TWITTER_ACCESS_TOKEN = "twitter_access_token";
	private static final String ALLOW_PUBLISH = "twitter_allow_publish";			
	private static final String TAG = "TwitterConnector";	
	private static final String SOCIAL_MEDIA_PREFERENCES_FILENAME = "social_media_preferences";
	
	private static TwitterConnector mTwitterConnector = null;

	private final Twitter mTwitter;
	private Boolean mAllowPublish;
    private SharedPreferences mPrefs;
	private RequestToken mRequestToken;	
	private String mToken, mTokenSecret;
	private AccessToken mAccessToken;
	
	public static final int PUBLISHING_CONFIRMATION = 0;
	public static final int PUBLISHING_DONE = PUBLISHING_CONFIRMATION + 1;
	public static final int PUBLISHING_ERROR = PUBLISHING_DONE + 1;
	public static final int PUBLISHING_PREVIOUSLY_DONE = PUBLISHING_ERROR + 1;	
	// Twitter's error code for a status that repeats an earlier one.
	private static final int ERROR_CODE_DUPLICATE_STATUS = 187;
	
	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public static synchronized TwitterConnector getInstance() {
		if (mTwitterConnector == null) {
			mTwitterConnector = new TwitterConnector();
		}

		return mTwitterConnector;
	}

	private TwitterConnector() {
		this.mTwitter = new TwitterFactory().getInstance();
		
		mTwitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
	}
	
	/**
	 * Persists at once, which needs mPrefs loaded by getTwitterSharedPreferences beforehand.
	 */
	public void setPublishingPermission(boolean permission) {
		mAllowPublish = permission;
		setTwitterSharedPreferences();
	}
	
	public boolean getPublishingPermission() {
		return (mAllowPublish);
	}
	
	public int connection(Context context, String message) {
		// Returns PUBLISHING_CONFIRMATION when publishing is off or no token exists, so the caller
		// asks the user; only with permission and a token is the tweet sent.
		int res = PUBLISHING_CONFIRMATION;
		
		getTwitterSharedPreferences(context);
		
		if (mAllowPublish) {
			loadAccessToken();
	        // Hands the loaded token to the client before any status update.
	        configureOAuth();
	        if (!hasAccessToken()) {
	        	res = PUBLISHING_CONFIRMATION;
	        } else {       
                res = sendTweet(message);	        	
	        }			
		}
		
		return (res);
	}
	
	public RequestToken getRequestToken() {
		RequestToken requestToken = null;
		
		try {
			// The request token is kept in mRequestToken because getAccessToken exchanges the
			// verifier against it; the callback URL carries the scheme that
			// TwitterActivity.onNewIntent checks.
			mRequestToken = mTwitter.getOAuthRequestToken("oibookstore://callback");
			requestToken = mRequestToken;
		} catch (TwitterException e) {
			Log.e(TAG, e.getMessage(), e);	
			// A failure returns null and turns publishing off.
			setPublishingPermission(false);			
		}
	
		return (requestToken);
	}
	
	public void getAccessToken(String oauthVerifier) {
		try {
			if (oauthVerifier != null) {
				mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, oauthVerifier);
				// Setting the permission also saves the new token to preferences, so later
				// connection calls find it.
				setPublishingPermission(true);
			} else {
				// A callback without a verifier turns publishing off.
				setPublishingPermission(false);				
			}
		} catch (TwitterException e) {
			Log.e(TAG, e.getMessage(), e);
			setPublishingPermission(false);
		}
	}
	
	/**
	 * Twitter refusing a repeated status is reported as PUBLISHING_PREVIOUSLY_DONE, any other
	 * TwitterException as PUBLISHING_ERROR.
	 */
	public int sendTweet(String message) {
		int res;
		
		try {	
	        if (hasAccessToken()) {
                mTwitter.updateStatus(message);
            }
            res = PUBLISHING_DONE;
		} catch (TwitterException e) {
			Log.e(TAG, e.getMessage(), e);
    	    res = (e.getErrorCode() == ERROR_CODE_DUPLICATE_STATUS) ? PUBLISHING_PREVIOUSLY_DONE : PUBLISHING_ERROR;
		}
		
		return (res);
	}
	
	public void getTwitterSharedPreferences(Context context) {
    	mPrefs = context.getSharedPreferences(SOCIAL_MEDIA_PREFERENCES_FILENAME, 0);
    	// An absent flag defaults to true, so a first-time user goes straight to the token check.
    	mAllowPublish = mPrefs.getBoolean(ALLOW_PUBLISH, true);
    	mToken = mPrefs.getString(TWITTER_ACCESS_TOKEN, null);
    	mTokenSecret = mPrefs.getString(TWITTER_ACCESS_TOKEN_SECRET, null);
    	// The stored token counts even while publishing is off, so allowing it again needs no new
    	// authorization.
    	loadAccessToken();
	}
	
	private void configureOAuth() {
        mTwitter.setOAuthAccessToken(mAccessToken);
	}
	
	public boolean hasAccessToken() {
		return (mAccessToken != null);
	}
	
	private void setTwitterSharedPreferences() {
		VLog.d(TAG, "Saving twitter preferences");
		
    	SharedPreferences.Editor editor = mPrefs.edit();
		// The token is written only when one is held, while the flag is written every time.
		if (hasAccessToken()) {
	    	editor.putString(TWITTER_ACCESS_TOKEN, mAccessToken.getToken());
		    editor.putString(TWITTER_ACCESS_TOKEN_SECRET, mAccessToken.getTokenSecret());
		}
    	editor.putBoolean(ALLOW_PUBLISH, mAllowPublish);
    	editor.commit();
	}
	
	private void loadAccessToken() {
		// Both parts must be stored; otherwise mAccessToken keeps whatever value it had, such as
		// one set by getAccessToken.
		if ((mToken != null) && (mTokenSecret != null)) {
			mAccessToken = new AccessToken(mToken, mTokenSecret);
		}
	}	
	
	public String getAuthorizationURL() {
		RequestToken requestToken = getRequestToken();
		String url = null;
		
		// Null when no request token could be obtained, which TwitterActivity turns into the
		// could-not-publish dialog.
		if (requestToken != null) {
		    url = requestToken.getAuthorizationURL();			
		}
		
		return (url);
	}

}
