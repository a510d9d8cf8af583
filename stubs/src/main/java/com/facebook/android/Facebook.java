/*
 * STAND-IN: this file replaces the Facebook Android SDK 3.x class com.facebook.android.Facebook, which no package
 * registry serves. It is a local sign-in and Graph service: authorize() signs the user in at once by making a new
 * access token and expiry, and request() serves "me/feed" and "me/photos" posts (kept in a static list that a run can
 * read through getPosts()) and the "me/friends" list from the small fixed friends list below. Without a valid session
 * it answers an OAuthException error as the Graph API does. Only the members the project calls are here.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK session object: holds the access token and its expiry and answers Graph requests.
 */
public class Facebook {

    private static final String TAG = "Facebook";

    /** Id of the user the stand-in signs in. */
    private static final String USER_ID = "100001";

    /** Lifetime of a token made by authorize, in seconds (60 days, a long-lived token). */
    private static final long TOKEN_LIFETIME_SECONDS = 60L * 24L * 60L * 60L;

    /** The signed-in user's friends: pairs of id and name. */
    private static final String[][] FRIENDS = {
            { "100002", "Ana Souza" },
            { "100003", "Bruno Lima" },
            { "100004", "Carla Mendes" },
    };

    /** Every post made through request, in the order they were made. */
    private static final List<Post> sPosts = new ArrayList<Post>();

    /** Last post number handed out. */
    private static long sLastPostNumber = 0;

    private final String mAppId;
    private String mAccessToken = null;
    /** Expiry time in milliseconds since the epoch; 0 means the token never expires. */
    private long mAccessExpires = 0;

    /**
     * A post made through {@link Facebook#request(String, Bundle, String)}.
     */
    public static class Post {
        private final String mGraphPath;
        private final Bundle mParams;

        Post(String graphPath, Bundle params) {
            mGraphPath = graphPath;
            mParams = params;
        }

        /** @return the graph path posted to ("me/feed" or "me/photos"). */
        public String getGraphPath() {
            return mGraphPath;
        }

        /** @return a copy of the parameters sent with the post. */
        public Bundle getParams() {
            return new Bundle(mParams);
        }
    }

    /**
     * Callback interface for authorization events.
     */
    public static interface DialogListener {
        /** Called when the authorization succeeds; values holds "access_token" and "expires_in". */
        public void onComplete(Bundle values);

        /** Called when the server answers with an error. */
        public void onFacebookError(FacebookError e);

        /** Called when the dialog fails. */
        public void onError(DialogError e);

        /** Called when the user cancels. */
        public void onCancel();
    }

    /**
     * @param appId the Facebook application id.
     */
    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("You must specify your application ID when instantiating a Facebook object.");
        }
        mAppId = appId;
    }

    /**
     * Signs the user in: makes a new access token and expiry, sets them on this object and calls
     * {@link DialogListener#onComplete(Bundle)} once with them.
     *
     * @param activity the calling activity.
     * @param permissions the permissions asked for.
     * @param listener called back once with the result.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        Log.d(TAG, "Authorizing app " + mAppId + " for user " + USER_ID);
        String token = UUID.randomUUID().toString().replace("-", "");
        setAccessToken(token);
        setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L);

        Bundle values = new Bundle();
        values.putString("access_token", token);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
        listener.onComplete(values);
    }

    /**
     * Receives the result of the sign-in activity. The stand-in signs in without starting an activity, so
     * there is never a pending result to handle here.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "authorizeCallback(" + requestCode + "," + resultCode + "): no pending authorization");
    }

    /**
     * Request to the Graph API.
     *
     * @param graphPath "me/feed" or "me/photos" with POST, "me/friends" with GET.
     * @param params the request parameters.
     * @param httpMethod "GET" or "POST".
     * @return the JSON answer: {"id":...} for a post, {"data":[{"id","name"}...]} for the friends, or
     *         {"error":{...}}.
     */
    public String request(String graphPath, Bundle params, String httpMethod) throws IOException, MalformedURLException {
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            if (!isSessionValid()) {
                return error("An active access token must be used to query information about the current user.",
                        "OAuthException", 2500);
            }

            if ("POST".equals(httpMethod) && ("me/feed".equals(path) || "me/photos".equals(path))) {
                String id;
                synchronized (sPosts) {
                    sLastPostNumber++;
                    id = USER_ID + "_" + sLastPostNumber;
                    sPosts.add(new Post(path, params == null ? new Bundle() : new Bundle(params)));
                }
                Log.d(TAG, "Posted " + id + " to " + path);
                JSONObject answer = new JSONObject().put("id", id);
                if ("me/photos".equals(path)) {
                    answer.put("post_id", id);
                }
                return answer.toString();
            }

            if ("GET".equals(httpMethod) && "me/friends".equals(path)) {
                JSONArray data = new JSONArray();
                for (String[] friend : FRIENDS) {
                    data.put(new JSONObject().put("id", friend[0]).put("name", friend[1]));
                }
                return new JSONObject().put("data", data).toString();
            }

            return error("Unsupported " + httpMethod + " request: " + graphPath, "GraphMethodException", 100);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    private static String error(String message, String type, int code) throws JSONException {
        JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
        return new JSONObject().put("error", error).toString();
    }

    /**
     * @return a copy of every post made through request so far (me/feed and me/photos).
     */
    public static List<Post> getPosts() {
        synchronized (sPosts) {
            return new ArrayList<Post>(sPosts);
        }
    }

    /**
     * @return true if there is an access token that has not expired (an expiry of 0 never expires).
     */
    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    /**
     * @return the expiry time in milliseconds since the epoch, 0 if it never expires.
     */
    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }
}
