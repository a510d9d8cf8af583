package br.com.draroren.oibookstore.socialmedia.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.util.Utils;

import com.facebook.android.Facebook;
import com.draroren.corelibrary.util.VLog;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * This Class is responsible for handling the connection between the application and Facebook.
 * <p>
 * The instance of this class will handle social media's operation for the application and will be responsible for
 * controlling the user's permission to publish on facebook and also the complete publication of the book using the
 * application's name, generating a Facebook post an the information contained in {@link FacebookPost} object.
 * 
 */
public class FacebookConnector {

	private static final String TAG = "FacebookConnector";

	/**
	 * Created lazily under the class lock in getInstance. There is one instance per process, so
	 * the session state in mFacebook is shared by every caller.
	 */
	private static FacebookConnector INSTANCE;

	/*
	 * The facebook application ID.
	 */
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	

	/*
	 * Facebook request method name for posting information in the user wall.
	 */
	private static final String POST = "POST";
	/* Facebook request type. We are interested in sending the post to the user's wall. */
	private static final String REQUEST_TYPE_FEED = "me/feed";

	/* The permissions we are requesting from the user to access his account. */
	private static final String[] FACEBOOK_PERMISSIONS = new String[] { "publish_stream" };

	/* Facebook JSON MESSAGE properties. */
	private static final String MESSAGE_ERROR = "error";
	private static final String MESSAGE_ERROR_TYPE = "type";
	/*
	 * If this type appears in the JSON facebook message, the user didn't authorize this application to access the
	 * facebook resources.
	 */
	private static final String MESSAGE_AUTHORIZATION_ERROR = "OAuthException";

	/**
	 * Facebook preference file name.
	 */
	private static final String SOCIAL_MEDIA_PREFERENCES_FILENAME = "social_media_preferences";

	/* Facebook preference keys. */
	private static final String ALLOW_PUBLISH = "facebook_allow_publish";
	private static final String ACCESS_TOKEN = "facebook_access_token";
	private static final String ACCESS_EXPIRES = "facebook_access_expires";

	/*
	 * Facebook Bundle keys.
	 */
	private static final String LINK = "link";
	private static final String PICTURE = "picture";
	private static final String NAME = "name";
	private static final String MESSAGE = "message";
	private static final String CAPTION = "caption";
	private static final String DESCRIPTION = "description";
	
	/**
	 * Value that represents a confirming step needed to complete the publication.
	 */
	public static final int PUBLISHING_CONFIRMATION = 0;
	
	/**
	 * Value that represents a finished publication.
	 */
	public static final int PUBLISHING_DONE = 1;
	
	/**
	 * Value that represents an finished publication but with an error.
	 */
	public static final int PUBLISHING_ERROR = 2;
	
	/**
	 * The user decided to cancel the procedure.
	 */
	public static final int PUBLISHING_CANCELED = 3;

	/* Private members */
	private final Facebook mFacebook;
	private String mAccessToken;
	private long mExpires;
	private String mApplicationName;
	/**
	 * Null until init runs, so saving preferences before init fails.
	 */
	private SharedPreferences mPrefs;

	/**
	 * A Flag that indicates if the user allows us to publish on facebook or not.
	 */
	private volatile boolean mAllowPublish = true;
	/**
	 * Flag that indicates if the Facebook connector is already initialized.
	 */
	private volatile boolean mIsConnectorInitialized = false;

	/*
	 * The post information for the current connection.
	 */
	private FacebookPost mPost;

	private FacebookConnector() {
		mFacebook = new Facebook(FACEBOOK_APP_ID);
	}

	/**
	 * SharedPreferenceChangeListener that keeps member reference for shared preferences updated.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = 
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

			if (ALLOW_PUBLISH.equals(key)) {
				mAllowPublish = sharedPreferences.getBoolean(ALLOW_PUBLISH, true);
			} else if (ACCESS_TOKEN.equals(key)) {
				mAccessToken = sharedPreferences.getString(ACCESS_TOKEN, null);
			} else if (ACCESS_EXPIRES.equals(key)) {
				mExpires = sharedPreferences.getLong(ACCESS_EXPIRES, 0);
			}
		}
	};

	/**
	 * Get an instance of {@link FacebookConnector}.
	 * <p>
	 * 
	 * The same instance of {@link FacebookConnector} class is returned on every call.<br>
	 * <p>
	 * 
	 * NOTE: It is need to call <code>init</code> method after create the instance, otherwise lots of stuff will not work<br>
	 * <p>
	 * 
	 * @return a facebook connector.
	 */
	public static synchronized FacebookConnector getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FacebookConnector();
		}

		return INSTANCE;
	}

	/**
	 * Initiate the necessary operations to make the Facebook connector working properly.
	 * @param context
	 */
	public synchronized void init(Context context) {
		// Only the first call loads preferences and the application name, and later contexts are
		// ignored. The flag is set under the method lock, so concurrent callers cannot load twice.
		if (!mIsConnectorInitialized) {
			mIsConnectorInitialized = true;
			loadFacebookSharedPreferences(context);
			mApplicationName = context.getString(R.string.app_name);
		}
	}
	
	/**
	 * Restore all shared preference saved before. 
	 * This loads the publishing permission, the facebook token and its expiration from shared preference.
	 * 
	 */
	public void loadFacebookSharedPreferences(Context context) {
		mPrefs = context.getSharedPreferences(SOCIAL_MEDIA_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		// A missing entry counts as permission granted, and an expiry of 0 means none is stored.
		mAllowPublish = mPrefs.getBoolean(ALLOW_PUBLISH, true);
		mAccessToken = mPrefs.getString(ACCESS_TOKEN, null);
		mExpires = mPrefs.getLong(ACCESS_EXPIRES, 0);
		// The SDK starts from the stored session, so the confirmation's session check and the
		// next save keep it, whatever the publishing permission.
		mFacebook.setAccessToken(mAccessToken);
		mFacebook.setAccessExpires(mExpires);
	}

	/**
	 * Save all defined shared preferences for this class.
	 */
	public void saveFacebookSharedPreferences() {
		VLog.d(TAG, "DBG - Saving facebook preferences");
		SharedPreferences.Editor editor = mPrefs.edit();
		// Token and expiry are taken from the SDK object, not from mAccessToken and mExpires, so a
		// token obtained at login is what gets saved. The cached fields are updated to match.
		mAccessToken = mFacebook.getAccessToken();
		mExpires = mFacebook.getAccessExpires();
		editor.putString(ACCESS_TOKEN, mAccessToken);
		editor.putLong(ACCESS_EXPIRES, mExpires);
		editor.putBoolean(ALLOW_PUBLISH, mAllowPublish);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Change the permission flag that says if the application has the user permission to publish on Facebook.
	 * <p>
	 * The permission value will be stored on the phones preferences.
	 * <p>
	 * 
	 * @param allowPublish
	 */
	public void setPublishingPermission(boolean allowPublish) {
		mAllowPublish = allowPublish;
		saveFacebookSharedPreferences();
	}

	/**
	 * Gets the current permission to publish on facebook.
	 * 
	 * @return permission to publish on facebook.
	 */
	public boolean getPublishingPermission() {
		return mAllowPublish;
	}

	/**
	 * Verifies whether the facebook's session is valid or not.
	 * 
	 * @return <code>true</code> if the session with facebook is valid, otherwise returns <code>false</code>.
	 */
	public boolean isSessionValid() {
		return mFacebook.isSessionValid();
	}

	/**
	 * Post on client's facebook wall the object's information.<br>
	 * If the user didn't grant the permission to access his facebook account or the session is not valid, this method
	 * will not post and return {@link FacebookConnector#PUBLISHING_CONFIRMATION}.
	 * <p>
	 * 
	 * This method will start a facebook's connection and post a message on the user's wall with the information
	 * specified by the <code>post</code> parameter. If any error occurs it will be written in the application's log and
	 * this method will return {@link FacebookConnector#PUBLISHING_ERROR}.
	 * <p>
	 * 
	 * @param post information we would like to post on facebook's wall.
	 * @return the publishing result code.
	 */
	public int connection(FacebookPost post) {

		// Kept for postMessageOnWall, which login also calls after a successful authorization.
		mPost = post;
		// PUBLISHING_CONFIRMATION is returned both when publishing is not allowed and when the
		// session is not valid, so the caller gets the same code for either case.
		int result = PUBLISHING_CONFIRMATION;

		/*
		 * Only post on the user wall if he has granted the permission to access his account.
		 */
		if (mAllowPublish) {

			// A null token or an expiry of 0 means none was saved, and the SDK values are then
			// left as they are.
			if (mAccessToken != null) {
				mFacebook.setAccessToken(mAccessToken);
			}

			if (mExpires != 0) {
				mFacebook.setAccessExpires(mExpires);
			}

			if (!mFacebook.isSessionValid()) {

				result = PUBLISHING_CONFIRMATION;

			} else {

				result = postMessageOnWall();
			}
		}

		return result;
	}

	/**
	 * Try to post a message based on the current POST previously sent to the {@link FacebookConnector#connection(FacebookPost)}
	 *  method.
	 * <p>
	 * 
	 * If facebook allows the user to publish on his wall, then a message will be published on it.<br>
	 * Otherwise, we need re-authorize the access and try to post again.
	 * <p>
	 * 
	 * @return {@link FacebookConnector#PUBLISHING_CONFIRMATION}, {@link FacebookConnector#PUBLISHING_DONE} or
	 * {@link FacebookConnector#PUBLISHING_ERROR} based on the publication result.
	 */
	public int postMessageOnWall() {
		// An empty response, a JSONException or an IOException all leave this as PUBLISHING_ERROR.
		int result = PUBLISHING_ERROR;
		
		try {
			VLog.d(TAG, "DBG - Start post on facebook wall");
			/*
			 * Create message information for the request.
			 */
			Bundle parameters = createParameters(mPost);
			/*
			 * Request facebook to publish the book information.
			 */
			String response = mFacebook.request(REQUEST_TYPE_FEED, parameters, POST);
			
			// The request above is a synchronous network call, so this method must run off the
			// main thread.
			VLog.d(TAG, "DBG - Facebook JSON resonse: [" + response + "]");

			if (!TextUtils.isEmpty(response)) {
				Map<String, Object> respMapping = Utils.getMap(response);

				// Only an OAuthException error asks for confirmation again. The type key is read
				// from the same map as error. Any other response, including other error types,
				// counts as PUBLISHING_DONE.
				if (respMapping.containsKey(MESSAGE_ERROR) && MESSAGE_AUTHORIZATION_ERROR.equals(respMapping.get(MESSAGE_ERROR_TYPE))) {
					/*
					 * User didn't authorize our application to access his account or he revoked the application authorization.
					 */
					mFacebook.setAccessToken(null);
					mAccessToken = null;
					// With the SDK token cleared, isSessionValid returns false, so the next
					// attempt goes through login.
					VLog.d(TAG, "DBG - Facebook posting not authorized!");
					result = PUBLISHING_CONFIRMATION;
				} else {
					VLog.d(TAG, "DBG - Facebook posting done with success!");
					result = PUBLISHING_DONE;
				}
			}

		} catch (JSONException jsone) {
			Log.e(TAG, "DBG - Error getting Facebook response.", jsone);
		} catch (IOException ioe) {
			Log.e(TAG, "DBG - Could not post on Facebook's wall", ioe);
		}
		
		return result;
	}

	/**
	 * Creates a parameters {@link Bundle} for Facebook's request using the information contained in the
	 * {@link FacebookPost} object.
	 * <p>
	 * 
	 * 
	 * @param post {@link FacebookPost} object containing all information needed to create the {@link Bundle}.
	 * @return parameters Bundle with all the necessary information to be sent with the request to Facebook.
	 */
	private Bundle createParameters(FacebookPost post) {
		Bundle parameters = new Bundle();

		parameters.putString(CAPTION, mApplicationName);
		parameters.putString(NAME, post.getTitle());
		parameters.putString(PICTURE, post.getImagePath());
		parameters.putString(DESCRIPTION, post.getDescription());
		parameters.putString(LINK, post.getLink());
		parameters.putString(MESSAGE, post.getUserMessage());

		return parameters;
	}

	/**
	 * Display Facebook Login page to get the privilege to post messages on user's wall and publish the content.
	 * <p>
	 * 
	 * @param activity the current running activity.
	 * @return login result code {@link FacebookConnector#PUBLISHING_CONFIRMATION}, {@link FacebookConnector#PUBLISHING_DONE}, 
	 * {@link FacebookConnector#PUBLISHING_ERROR}, {@link FacebookConnector#PUBLISHING_CANCELED}. 
	 */
	public int login(final Activity activity) {
		VLog.d(TAG, "DBG - Login and accept permissions on facebook");
		
		// A new listener for each login, so its one-slot queue starts empty.
		final FacebookAuthorizationListener listener = new FacebookAuthorizationListener();
		VLog.d(TAG, "DBG - Starting authorization callback.");
		// authorize runs on the main thread while this thread waits below. login must therefore be
		// called from another thread, or the wait would block the very callbacks it waits for.
		activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						mFacebook.authorize(activity, FACEBOOK_PERMISSIONS, listener);
					}
				});

		// On AUTHORIZATION_DONE the post is made at once with the mPost from the last connection()
		// call.
		return handleAuthorizationResult(listener.getAuthorizationResult());

	}

	/**
	 * Must be called in the activity callback method {@link Activity#onActivityResult(int, int, Intent)}.<br>
	 * <p>
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Something happens in the authorization process. This method is going to handle the authorization results and
	 * based on this result it is going to start publishing the <code>mPost</code> value if the process succeeded.
	 * 
	 * @param authorizationResult authorization result from the authorization process.
	 * @return result code {@link FacebookConnector#PUBLISHING_CONFIRMATION}, {@link FacebookConnector#PUBLISHING_DONE}, 
	 * {@link FacebookConnector#PUBLISHING_ERROR}, {@link FacebookConnector#PUBLISHING_CANCELED}.
	 */
	private int handleAuthorizationResult(int authorizationResult){
		// Any authorization code not listed below ends as PUBLISHING_ERROR.
		int result = PUBLISHING_ERROR;
		
		switch (authorizationResult){
			case FacebookAuthorizationListener.AUTHORIZATION_DONE:
				// Granting is persisted here, which also saves the token the SDK has just
				// received.
				setPublishingPermission(true);
				/*
				 * After user grant permission to access his account, try to post again.
				 */
				result = postMessageOnWall();
				break;
			
			case FacebookAuthorizationListener.AUTHORIZATION_CANCEL:
				// Cancel and errors both store the permission as denied, so connection() returns
				// PUBLISHING_CONFIRMATION until it is granted again.
				setPublishingPermission(false);
				result = PUBLISHING_CANCELED;
				break;
		
			case FacebookAuthorizationListener.AUTHORIZATION_ERROR:
			case FacebookAuthorizationListener.AUTHORIZATION_FACEBOOK_ERROR:
				setPublishingPermission(false);
				result = PUBLISHING_ERROR;
				break;
		}
		
		VLog.d(TAG, "DBG - Answering with authorization result.");
		
		return result;
	}
	
}
