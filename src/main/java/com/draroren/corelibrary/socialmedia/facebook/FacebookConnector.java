package com.draroren.corelibrary.socialmedia.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.draroren.corelibrary.socialmedia.facebook.model.FbObject;
import com.draroren.corelibrary.util.VLog;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the connection between the application and Facebook (Singleton): the user's permission
 * to use his account, the session (kept in the preferences), the photo and feed posts and the
 * friends list.
 * <p>
 * Every request method makes a synchronous network call and {@link #login(Activity)} waits for
 * the authorization, so they must run off the main thread (SocialController runs them on its own
 * thread). Each answers one of the result codes below.
 */
public class FacebookConnector {

    private static final String TAG = "FacebookConnector";

    private static FacebookConnector INSTANCE;

    /** Facebook request method name for posting. */
    private static final String POST = "POST";
    /** Facebook request method name for reading. */
    private static final String GET = "GET";

    /** Graph paths of the requests. */
    private static final String REQUEST_TYPE_FEED = "me/feed";
    private static final String REQUEST_TYPE_PHOTOS = "me/photos";
    private static final String REQUEST_TYPE_FRIENDS = "me/friends";

    /** Facebook JSON message properties. */
    private static final String MESSAGE_ERROR = "error";
    private static final String MESSAGE_ERROR_TYPE = "type";
    private static final String MESSAGE_ID = "id";
    private static final String MESSAGE_DATA = "data";
    private static final String MESSAGE_NAME = "name";
    /**
     * If this error type appears in the answer, the user did not authorize the application or
     * revoked the authorization.
     */
    private static final String MESSAGE_AUTHORIZATION_ERROR = "OAuthException";

    /** Facebook preference file name and keys. */
    private static final String FACEBOOK_PREFERENCES_FILENAME = "corelibrary_facebook_preferences";
    private static final String ALLOW_PUBLISH = "facebook_allow_publish";
    private static final String ACCESS_TOKEN = "facebook_access_token";
    private static final String ACCESS_EXPIRES = "facebook_access_expires";

    /** Facebook Bundle keys. */
    private static final String LINK = "link";
    private static final String PICTURE = "picture";
    private static final String URL = "url";
    private static final String NAME = "name";
    private static final String MESSAGE = "message";
    private static final String CAPTION = "caption";
    private static final String DESCRIPTION = "description";

    /** The pending request, run again after a successful login. */
    private static final int REQUEST_NONE = 0;
    private static final int REQUEST_FEED = 1;
    private static final int REQUEST_PHOTO = 2;
    private static final int REQUEST_FRIENDS = 3;

    /**
     * A confirming step (permission and login) is needed to complete the request.
     */
    public static final int PUBLISHING_CONFIRMATION = 0;

    /**
     * The publication is done.
     */
    public static final int PUBLISHING_DONE = 1;

    /**
     * The request ended with an error.
     */
    public static final int PUBLISHING_ERROR = 2;

    /**
     * The user cancelled the procedure: the screen closes without a dialog.
     */
    public static final int PUBLISHING_CANCELED = 3;

    /**
     * The friends list was read into {@link FriendsList}: the screen closes without a dialog and
     * hands the list back.
     */
    public static final int FRIENDS_LIST_READ = 3;

    /** Null until init runs. */
    private Facebook mFacebook;
    private String mFacebookKey;
    private String[] mPermissions;
    /** The title given at init, sent as the caption of feed posts. */
    private String mTitle;
    private SharedPreferences mPrefs;

    /**
     * A flag that tells whether the user allows us to use his Facebook account.
     */
    private volatile boolean mAllowPublish = true;

    /** The last request asked for, and its post. */
    private int mPendingRequest = REQUEST_NONE;
    private FacebookPost mPost;

    private FacebookConnector() {
    }

    /**
     * Gets the instance of {@link FacebookConnector}. init must be called before any other
     * method.
     */
    public static synchronized FacebookConnector getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FacebookConnector();
        }
        return INSTANCE;
    }

    /**
     * Sets the connector up for a Facebook application and restores the saved permission and
     * session.
     * 
     * @param context
     *            the context.
     * @param title
     *            the caption of the feed posts.
     * @param facebookKey
     *            the Facebook application id.
     * @param permissions
     *            the permissions asked for at login.
     */
    public synchronized void init(Context context, String title, String facebookKey, String[] permissions) {
        mTitle = title;
        mPermissions = permissions;
        // A new application id needs a new session object.
        if (mFacebook == null || !facebookKey.equals(mFacebookKey)) {
            mFacebookKey = facebookKey;
            mFacebook = new Facebook(facebookKey);
        }

        mPrefs = context.getSharedPreferences(FACEBOOK_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        // A missing entry counts as permission granted; no token or an expiry of 0 leaves the
        // session as it is.
        mAllowPublish = mPrefs.getBoolean(ALLOW_PUBLISH, true);
        String accessToken = mPrefs.getString(ACCESS_TOKEN, null);
        long expires = mPrefs.getLong(ACCESS_EXPIRES, 0);
        if (accessToken != null) {
            mFacebook.setAccessToken(accessToken);
        }
        if (expires != 0) {
            mFacebook.setAccessExpires(expires);
        }
    }

    /**
     * Saves the permission flag and the session in the preferences.
     */
    private void saveFacebookSharedPreferences() {
        VLog.d(TAG, "Saving facebook preferences");
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(ACCESS_TOKEN, mFacebook.getAccessToken());
        editor.putLong(ACCESS_EXPIRES, mFacebook.getAccessExpires());
        editor.putBoolean(ALLOW_PUBLISH, mAllowPublish);
        editor.commit();
    }

    /**
     * Changes and stores the user's permission to use his Facebook account.
     * 
     * @param allowPublish
     *            the permission.
     */
    public void setPublishingPermission(boolean allowPublish) {
        mAllowPublish = allowPublish;
        saveFacebookSharedPreferences();
    }

    /**
     * @return true if the session with Facebook is valid.
     */
    public boolean isSessionValid() {
        return mFacebook.isSessionValid();
    }

    /**
     * Must be called from the activity's onActivityResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Posts on the user's wall.
     * 
     * @param post
     *            the information to post.
     * @return {@link #PUBLISHING_CONFIRMATION} without permission or session,
     *         {@link #PUBLISHING_DONE} or {@link #PUBLISHING_ERROR}.
     */
    public int publishFeed(FacebookPost post) {
        return request(REQUEST_FEED, post);
    }

    /**
     * Posts a photo (read by Facebook from the post's image URL) on the user's albums.
     * 
     * @param post
     *            the information to post.
     * @return {@link #PUBLISHING_CONFIRMATION} without permission or session,
     *         {@link #PUBLISHING_DONE} or {@link #PUBLISHING_ERROR}.
     */
    public int publishPhoto(FacebookPost post) {
        return request(REQUEST_PHOTO, post);
    }

    /**
     * Reads the user's friends into {@link FriendsList}.
     * 
     * @return {@link #PUBLISHING_CONFIRMATION} without permission or session,
     *         {@link #FRIENDS_LIST_READ} or {@link #PUBLISHING_ERROR}.
     */
    public int getFriends() {
        return request(REQUEST_FRIENDS, null);
    }

    /**
     * Shows the Facebook login, and when the user grants the access runs the last request again.
     * 
     * @param activity
     *            the current running activity.
     * @return the result of the request run after the login, {@link #PUBLISHING_CANCELED} or
     *         {@link #PUBLISHING_ERROR}.
     */
    public int login(final Activity activity) {
        VLog.d(TAG, "Login and accept permissions on facebook");
        final AuthorizationListener listener = new AuthorizationListener();
        // authorize runs on the main thread while this thread waits for its answer.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFacebook.authorize(activity, mPermissions, listener);
            }
        });

        int result;
        switch (listener.getAuthorizationResult()) {
        case AuthorizationListener.AUTHORIZATION_DONE:
            // Also saves the token the SDK has just received.
            setPublishingPermission(true);
            result = (mPendingRequest == REQUEST_NONE) ? PUBLISHING_CANCELED : runPendingRequest();
            break;
        case AuthorizationListener.AUTHORIZATION_CANCEL:
            setPublishingPermission(false);
            result = PUBLISHING_CANCELED;
            break;
        default:
            setPublishingPermission(false);
            result = PUBLISHING_ERROR;
            break;
        }
        return result;
    }

    /**
     * Keeps the request as the pending one and runs it if the user allows it and the session is
     * valid.
     */
    private int request(int requestType, FacebookPost post) {
        mPendingRequest = requestType;
        mPost = post;

        int result = PUBLISHING_CONFIRMATION;
        if (mAllowPublish && mFacebook.isSessionValid()) {
            result = runPendingRequest();
        }
        return result;
    }

    private int runPendingRequest() {
        int result = PUBLISHING_ERROR;
        try {
            switch (mPendingRequest) {
            case REQUEST_FEED:
                result = post(REQUEST_TYPE_FEED, createFeedParameters(mPost));
                break;
            case REQUEST_PHOTO:
                result = post(REQUEST_TYPE_PHOTOS, createPhotoParameters(mPost));
                break;
            case REQUEST_FRIENDS:
                result = readFriends();
                break;
            default:
                break;
            }
        } catch (JSONException jsone) {
            Log.e(TAG, "Error reading the Facebook answer.", jsone);
        } catch (IOException ioe) {
            Log.e(TAG, "Could not reach Facebook.", ioe);
        }
        return result;
    }

    private int post(String graphPath, Bundle parameters) throws IOException, JSONException {
        String response = mFacebook.request(graphPath, parameters, POST);
        VLog.d(TAG, "Facebook answer to " + graphPath + ": [" + response + "]");

        JSONObject answer = new JSONObject(response);
        int result = checkError(answer);
        if (result == PUBLISHING_DONE && !answer.has(MESSAGE_ID)) {
            result = PUBLISHING_ERROR;
        }
        return result;
    }

    private int readFriends() throws IOException, JSONException {
        String response = mFacebook.request(REQUEST_TYPE_FRIENDS, new Bundle(), GET);
        VLog.d(TAG, "Facebook answer to " + REQUEST_TYPE_FRIENDS + ": [" + response + "]");

        JSONObject answer = new JSONObject(response);
        int result = checkError(answer);
        if (result == PUBLISHING_DONE) {
            JSONArray data = answer.getJSONArray(MESSAGE_DATA);
            ArrayList<FbObject> friends = new ArrayList<FbObject>(data.length());
            for (int i = 0; i < data.length(); i++) {
                JSONObject friend = data.getJSONObject(i);
                friends.add(new FbObject(friend.getString(MESSAGE_ID), friend.optString(MESSAGE_NAME)));
            }
            FriendsList.getInstance().setList(friends);
            result = FRIENDS_LIST_READ;
        }
        return result;
    }

    /**
     * @return {@link #PUBLISHING_DONE} for an answer without error, {@link #PUBLISHING_CONFIRMATION}
     *         (and the session dropped) for an authorization error, {@link #PUBLISHING_ERROR} for
     *         any other error.
     */
    private int checkError(JSONObject answer) {
        int result = PUBLISHING_DONE;
        JSONObject error = answer.optJSONObject(MESSAGE_ERROR);
        if (error != null) {
            if (MESSAGE_AUTHORIZATION_ERROR.equals(error.optString(MESSAGE_ERROR_TYPE))) {
                // Without a token the session is not valid, so the next attempt goes through login.
                VLog.d(TAG, "Facebook request not authorized!");
                mFacebook.setAccessToken(null);
                result = PUBLISHING_CONFIRMATION;
            } else {
                Log.e(TAG, "Facebook answered an error: " + error);
                result = PUBLISHING_ERROR;
            }
        }
        return result;
    }

    private Bundle createFeedParameters(FacebookPost post) {
        Bundle parameters = new Bundle();
        parameters.putString(CAPTION, mTitle);
        parameters.putString(NAME, post.getTitle());
        parameters.putString(PICTURE, post.getImagePath());
        parameters.putString(DESCRIPTION, post.getDescription());
        parameters.putString(LINK, post.getLink());
        parameters.putString(MESSAGE, post.getUserMessage());
        return parameters;
    }

    private Bundle createPhotoParameters(FacebookPost post) {
        Bundle parameters = new Bundle();
        parameters.putString(URL, post.getImagePath());
        // The photo's caption: the description, followed by the link when there is one.
        String message = post.getDescription();
        if (!TextUtils.isEmpty(post.getLink())) {
            message = TextUtils.isEmpty(message) ? post.getLink() : message + "\n" + post.getLink();
        }
        parameters.putString(MESSAGE, message);
        return parameters;
    }

    /**
     * Receives the authorization callbacks. The thread that asked for the login waits for the
     * result in {@link #getAuthorizationResult()}.
     */
    private static class AuthorizationListener implements Facebook.DialogListener {
        static final int AUTHORIZATION_DONE = 0;
        static final int AUTHORIZATION_ERROR = 1;
        static final int AUTHORIZATION_FACEBOOK_ERROR = 2;
        static final int AUTHORIZATION_CANCEL = 3;

        private final LinkedBlockingQueue<Integer> mResultQueue = new LinkedBlockingQueue<Integer>(1);

        @Override
        public void onComplete(Bundle values) {
            mResultQueue.offer(AUTHORIZATION_DONE);
        }

        @Override
        public void onFacebookError(FacebookError e) {
            Log.e(TAG, "Could not connect with Facebook - FacebookError", e);
            mResultQueue.offer(AUTHORIZATION_FACEBOOK_ERROR);
        }

        @Override
        public void onError(DialogError e) {
            Log.e(TAG, "Could not connect with Facebook - DialogError", e);
            mResultQueue.offer(AUTHORIZATION_ERROR);
        }

        @Override
        public void onCancel() {
            VLog.d(TAG, "User cancel the facebook authorization");
            mResultQueue.offer(AUTHORIZATION_CANCEL);
        }

        /**
         * Blocks the calling thread until the authorization answers.
         */
        int getAuthorizationResult() {
            int result = AUTHORIZATION_ERROR;
            try {
                result = mResultQueue.take();
            } catch (InterruptedException ie) {
                Log.e(TAG, "Interrupted while waiting for the authorization.", ie);
            }
            return result;
        }
    }
}
