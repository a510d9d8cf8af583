package br.com.draroren.oibookstore.socialmedia.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.draroren.corelibrary.util.VLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class implements the interface {@link Facebook.DialogListener} created only to receive Authorization callbacks
 * from Facebook Authorization. This object should be used as a Dialog listener in the class {@link Facebook}
 * authorization method.
 * <p>
 * After calling the authorization method, the calling thread should wait for the authorization results calling the
 * {@link FacebookAuthorizationListener#getAuthorizationResult()} method.
 * 
 */
public class FacebookAuthorizationListener implements Facebook.DialogListener {
	private static final String TAG = "FacebookAuthorizationListener";
    
    /**
     * Values placed in the result queue. FacebookConnector.handleAuthorizationResult maps each one
     * to a publishing code.
     */
    public static final int AUTHORIZATION_DONE = 0;
    public static final int AUTHORIZATION_ERROR = 1;
	public static final int AUTHORIZATION_FACEBOOK_ERROR = 2;
    public static final int AUTHORIZATION_CANCEL = 3;

	/*
	 * Blocking queue created just to make it easier to return the authorization operation result.
	 */
	private final LinkedBlockingQueue<Integer> mResultQueue = new LinkedBlockingQueue<Integer>(1);

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComplete(Bundle values) {
    	setAuthorizationResult(AUTHORIZATION_DONE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFacebookError(FacebookError e) {
    	Log.e(TAG, "DBG - Could not connect with Facebook - FacebookError", e);
    	setAuthorizationResult(AUTHORIZATION_FACEBOOK_ERROR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(DialogError e) {
    	Log.e(TAG, "DBG - Could not connect with Facebook - DialogError", e);
    	setAuthorizationResult(AUTHORIZATION_ERROR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancel() {
    	VLog.d(TAG, "DBG - User cancel the facebook authorization");
		setAuthorizationResult(AUTHORIZATION_CANCEL);
    }

	/**
	 * Add the authorization result in the result queue.
	 * 
	 * @param result
	 *            authorization result.
	 */
	private void setAuthorizationResult(int result) {
		// The queue holds one value. add throws IllegalStateException if a second callback arrives
		// before the first is taken.
		mResultQueue.add(result);
	}
	
	/**
	 * Waits (block the calling thread) for a authorization result from the result queue and return it. 
	 * 
	 * @return authorization result.
	 */
	public int getAuthorizationResult() {
		// This value is returned when the wait is interrupted.
		int result = AUTHORIZATION_ERROR;
		try{
			// take blocks with no timeout until a callback fires. It must not run on the thread
			// that delivers the callbacks, or they could never arrive.
			result = mResultQueue.take();
			VLog.d(TAG, "DBG - Authorization result added with success.");
		}catch (InterruptedException ie){
			Log.e(TAG, "DBG - ", ie);
		}
		
		return result;
	}

}
