package com.draroren.corelibrary;

import android.app.Activity;
import android.util.Log;

import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.socialmedia.facebook.FacebookConnector;
import com.draroren.corelibrary.socialmedia.facebook.FacebookPost;
import com.draroren.corelibrary.util.VLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the social media requests of the core library (Singleton). Each request runs on one worker
 * thread, in the order asked, and reports to {@link ResultHandlerQueue} under the caller's id:
 * progress 0 with status 0 when it starts, then its result (null if it failed), then progress
 * 100 with status 2 when it is done.
 */
public class SocialController {

    private static final String TAG = "SocialController";

    private static SocialController INSTANCE;

    private final ExecutorService mExecutor;

    private final FacebookConnector mFacebookConnector = FacebookConnector.getInstance();

    private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();

    public static synchronized SocialController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SocialController();
        }
        return INSTANCE;
    }

    private SocialController() {
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Login on Facebook; after the login the last Facebook request is run again.
     */
    public void loginFacebook(final long id, final Activity activity) {
        put(id, "loginFacebook", new Callable<Integer>() {
            @Override
            public Integer call() {
                return mFacebookConnector.login(activity);
            }
        });
    }

    /**
     * Post a photo on Facebook.
     */
    public void publishPhotoOnFacebook(final long id, final FacebookPost post) {
        put(id, "publishPhotoOnFacebook", new Callable<Integer>() {
            @Override
            public Integer call() {
                return mFacebookConnector.publishPhoto(post);
            }
        });
    }

    /**
     * Post on the Facebook wall.
     */
    public void publishFeedOnFacebook(final long id, final FacebookPost post) {
        put(id, "publishFeedOnFacebook", new Callable<Integer>() {
            @Override
            public Integer call() {
                return mFacebookConnector.publishFeed(post);
            }
        });
    }

    /**
     * Read the user's Facebook friends into FriendsList.
     */
    public void getListFriendsOnFacebook(final long id) {
        put(id, "getListFriendsOnFacebook", new Callable<Integer>() {
            @Override
            public Integer call() {
                return mFacebookConnector.getFriends();
            }
        });
    }

    private void put(final long id, final String cmdName, final Callable<Integer> command) {
        VLog.d(TAG, "Adding request to the queue. Request: " + cmdName);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                VLog.d(TAG, "Running: " + cmdName);
                mResultHandlerQueue.executionProgress(id, 0, 0);
                Integer result = null;
                try {
                    result = command.call();
                } catch (Exception e) {
                    // A failed request reports a null result.
                    Log.e(TAG, "Request failed: " + cmdName, e);
                } finally {
                    mResultHandlerQueue.executionResult(id, result);
                    mResultHandlerQueue.executionProgress(id, 100, 2);
                }
            }
        });
    }
}
