/*
 * Drives one Twitter post for a book title and a message passed in the starting intent. Each step
 * goes to the shared Controller as a command tagged with a timestamp id, and the inner
 * ResultHandler, registered on the ResultHandlerQueue while the activity is resumed, matches the
 * reply by that id and picks the next step on the main thread. A publish attempt either finishes,
 * asks the user for permission, or, when no access token exists, fetches an authorization URL and
 * opens it in a browser. The browser's callback returns through onNewIntent, which exchanges the
 * verifier for a token and retries the publish, and each outcome ends in an alert dialog whose
 * button closes the activity.
 */
package br.com.draroren.oibookstore.socialmedia.twitter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.BaseActivity;
import br.com.draroren.oibookstore.activities.Controller;
import br.com.draroren.oibookstore.models.Result;
import br.com.draroren.oibookstore.models.ResultHandlerQueue;

import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.VLog;

public class TwitterActivity extends BaseActivity {

	private final TwitterConnector mTwitterConnector = TwitterConnector.getInstance();
	private final Controller mController = Controller.getInstance();
	/**
	 * Starts with owner and id -1, so no command result matches until a request method assigns a
	 * real id.
	 */
	private final ResultHandler mResultHandler = new ResultHandler(-1);
	private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();
	private final Handler mHandler = new Handler();
	private String mMessage, mTitle;
	/**
	 * Static, so it survives recreation; it is set just before leaving for the browser, so
	 * onResume closes the activity unless onNewIntent cleared it first with the OAuth callback.
	 */
	private static boolean mIsToClose;
	
	/**
	 * Dialog ids passed to showDialog, numbered 0 to 3 in order.
	 */
	static final int DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING = 0;
	static final int DIALOG_ID_COULD_NOT_PUBLISH = DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING + 1;
	static final int DIALOG_ID_ALREADY_PUBLISH_TWITTER = DIALOG_ID_COULD_NOT_PUBLISH + 1;
	static final int DIALOG_ID_FINISH_PUBLICATION = DIALOG_ID_ALREADY_PUBLISH_TWITTER + 1;
	
	private static final String TAG = "TwitterActivity";
	
	private static final String CALLBACK_OWNER = "callbackOwner";
	private static final String CALLBACK_ID = "callbackId";
	
	public static final String MESSAGE = "message";
	public static final String TITLE = "title";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VLog.d(TAG, "OnCreate");
		
		// Only a fresh start reads the intent and sends the first publish command; a recreated
		// activity restores title, message and the pending command's owner and id so the reply
		// still matches.
		if (savedInstanceState == null) {
		    // Initialization ##############################################################################
			mIsToClose = false;
			// Expects the starting intent to carry extras; MESSAGE is the tweet text and TITLE is
			// formatted into every dialog except the finish one.
			mMessage = getIntent().getExtras().getString(TwitterActivity.MESSAGE);
			mTitle = getIntent().getExtras().getString(TwitterActivity.TITLE);
			// Clears any handler left on the shared queue before the first command is sent;
			// onResume registers this activity's handler afterwards.
			mResultHandlerQueue.setCallback(null);
			publishOnTwitter();
		} else {
			mMessage = savedInstanceState.getString(MESSAGE);
			mTitle = savedInstanceState.getString(TITLE);
			mResultHandler.setOwner(savedInstanceState.getInt(CALLBACK_OWNER));
			mResultHandler.setId(savedInstanceState.getLong(CALLBACK_ID));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		VLog.d(TAG, "OnResume");
		// Android calls onNewIntent before onResume, so a returning OAuth callback clears
		// mIsToClose in time, while coming back from the browser any other way leaves it true and
		// closes the activity.
		if (mIsToClose) {
			finish();
		} else {
            this.mResultHandlerQueue.setCallback(this.mResultHandler);
		}
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        VLog.d(TAG, "OnPause");
        // The handler stays registered only between onResume and onPause.
        this.mResultHandlerQueue.setCallback(null);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		VLog.d(TAG, "Calling < onSaveInstanceState > from TwitterActivity");
		
		outState.putString(TITLE, mTitle);
		outState.putString(MESSAGE, mMessage);
		// Owner and id are kept so a reply to a command sent before recreation is still accepted
		// by the id check.
		outState.putInt(CALLBACK_OWNER, mResultHandler.getOwner());
		outState.putLong(CALLBACK_ID, mResultHandler.getId());
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mIsToClose = false;
		Uri uri = intent.getData();		
		
		// Accepts only the oibookstore scheme that TwitterConnector passes as the OAuth callback;
		// no data or any other scheme ends in the could-not-publish dialog.
		if ((uri == null) || (!uri.getScheme().equals("oibookstore"))) {
			showDialog(DIALOG_ID_COULD_NOT_PUBLISH);
		} else {
			VLog.d(TAG,  "Callback received : " + uri.toString());
			// Null when the URI has no oauth_verifier parameter, in which case
			// TwitterConnector.getAccessToken turns publishing permission off.
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			getTwitterAccessToken(mTwitterConnector, oauthVerifier);
		}    	
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		VLog.d(TAG, "< onCreateDialog > id:" + id);
		Resources res = getResources();
		String title = null, message = null, positiveBtnStr = null, 
    		   negativeBtnStr = null;
		DialogInterface.OnClickListener postiveClickListener = null,
		   								negativeClickListener = null;
		boolean progressDialog = false;	
		
		switch (id) {
		case DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING: {
			message = String.format(res.getString(R.string.allow_publication_twitter), mTitle);
			positiveBtnStr = res.getString(R.string.btn_str_ok);
			negativeBtnStr = res.getString(R.string.btn_str_cancel);
			
			postiveClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The user's answer is stored through setPublishingPermission on both buttons,
					// so the choice persists for later attempts.
					mTwitterConnector.setPublishingPermission(true);
					// Without a token the user must authorize first; mIsToClose is set so that
					// returning without the callback closes the activity.
					if (!mTwitterConnector.hasAccessToken()) {
						mIsToClose = true;
						getTwitterAthorizationURL();
					} else {
						publishOnTwitter();
					}
				}
			};
			
			negativeClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					mTwitterConnector.setPublishingPermission(false);
					// removeDialog drops the cached dialog so a later showDialog with this id
					// builds it again with the current title.
					removeDialog(DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING);
					finish();
				}
			};						
			break;
		}
		case DIALOG_ID_COULD_NOT_PUBLISH: {
			message = String.format(res.getString(R.string.could_not_publish), mTitle);
			positiveBtnStr = res.getString(R.string.btn_str_ok);

			postiveClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_COULD_NOT_PUBLISH);
					finish();
				}
			};
			
			break;
		}
		case DIALOG_ID_ALREADY_PUBLISH_TWITTER: {
			message = String.format(res.getString(R.string.already_publish_twitter), mTitle);
			positiveBtnStr = res.getString(R.string.btn_str_ok);

			postiveClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_ALREADY_PUBLISH_TWITTER);					
					finish();
				}
			};
			
			break;
		}
		case DIALOG_ID_FINISH_PUBLICATION: {
			message = res.getString(R.string.finish_publication);
			positiveBtnStr = res.getString(R.string.btn_str_ok);

			postiveClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeDialog(DIALOG_ID_FINISH_PUBLICATION);					
					finish();
				}
			};										
			break;
		}
		default:
			break;
		}
		
		VLog.d(TAG, "Returning from < onCreateDialog > id:" + id);
		// An alert dialog is built from the message, button labels and listeners that the matching
		// case filled; an unmatched id leaves them all null.
		return (progressDialog ? DialogUtil.showProgressDialog(this, title, message) :
						         DialogUtil.showAlertDialog(this, title, message, 
		                                                    positiveBtnStr, negativeBtnStr,
		                                                    postiveClickListener, negativeClickListener));
	}	
	
	@Override 
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) { 
		boolean res = false;
  	
		// Back is consumed and does nothing, so the activity closes only through a dialog button
		// or the mIsToClose check in onResume.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			VLog.d(TAG, "Verify if can close the activity.");
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
  	
		return (res); 
	}	
		
	private void publishOnTwitter() {
		VLog.d(TAG, "Calling publishOnTwitter()");
		
		// Each request sets the owner and then a fresh timestamp id before sending, so a reply to
		// an older command fails the id check and is ignored.
		mResultHandler.setOwner(ResultHandler.PUBLISH_TWITTER);
		mResultHandler.setId(System.currentTimeMillis());
		mController.publishOnTwitter(mResultHandler.getId(), mMessage);		
	}
	
	private void getTwitterAthorizationURL() {
		VLog.d(TAG, "Calling getTwitterAthorizationURL()");

		mResultHandler.setOwner(ResultHandler.GET_AUTHORIZATION_URL);
		mResultHandler.setId(System.currentTimeMillis());
		mController.getTwitterAthorizationURL(mResultHandler.getId());
	}

	private void getTwitterAccessToken(TwitterConnector twitterConnector,
			                                  String oauthVerifier) {
		VLog.d(TAG, "Calling getTwitterAccessToken()");
		
		mResultHandler.setOwner(ResultHandler.GET_ACCESS_TOKEN);
		mResultHandler.setId(System.currentTimeMillis());
		mController.getTwitterAccessToken(mResultHandler.getId(), twitterConnector, oauthVerifier);
	}

	private void showTwitterAuthorizationView(String authorizationURL) {
		VLog.d(TAG, "Calling showTwitterAuthorizationView()");
		
		// FLAG_ACTIVITY_NO_HISTORY keeps the browser page off the back stack once the user leaves
		// it.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationURL));
		view.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
		startActivity(view);
	}
	
	/**
	 * Receives Controller callbacks: executionResult stores the Result for the current id, and
	 * executionProgress with total 2 acts on that stored result.
	 */
	final class ResultHandler implements br.com.draroren.oibookstore.activities.Callback {
		private static final int PUBLISH_TWITTER = 1;
		private static final int GET_AUTHORIZATION_URL = 2;
		private static final int GET_ACCESS_TOKEN = 3;
		
		private int owner;
		private long id;
		private Result result;
		
		public ResultHandler(int owner) {
			this.owner = owner;
			this.id = -1;
		}
		
		public int getOwner() {
			return (this.owner);
		}
		
		public void setOwner(int newOwner) {
			VLog.d(TAG, "DBG - Setting owner to: [" + newOwner + "]");
			this.owner = newOwner;
		}
		
		public long getId() {
			return (this.id);
		}
		
		public void setId(long id) {
			this.id = id;
		}
		
		@Override
		public void executionProgress(long cmdId, int transferred, final int total)
		{
			if (this.id == cmdId)
			{
				// Posting to mHandler, created on the main thread with the activity, runs dialogs
				// and intents there whatever thread reports progress.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						boolean shouldPublish = false;
						// Only total 2 triggers handling; total 0 matches no owner and does
						// nothing. The result field is read without a null check, so
						// executionResult must have delivered it first.
						switch (total)
						{
						case 0:
						{
							switch (owner)
							{
							default:
								break;
							}
							break;
						}
						case 2:
						{
					    	String authorizationURL = null;					
							
							switch (owner)
							{
							case GET_AUTHORIZATION_URL:
							{
								if (result.isSuccess()) {
									authorizationURL = (String) result.getContent();
								}
								if (!TextUtils.isEmpty(authorizationURL)) {
									showTwitterAuthorizationView(authorizationURL);
								} else {
									showDialog(DIALOG_ID_COULD_NOT_PUBLISH);
								}
								break;
							}
							case GET_ACCESS_TOKEN:
							{
								// The publish is retried whether or not the token exchange
								// succeeded; the connector's outcome then decides the dialog.
								shouldPublish = true;
								break;
							}
							case PUBLISH_TWITTER:
							{
								if (result.isSuccess())
								{
									if (result.getContent() == null) {
										showDialog(DIALOG_ID_COULD_NOT_PUBLISH);	
									} else {
										// Content is one of TwitterConnector's PUBLISHING_* codes;
										// for example a repeated status yields
										// PUBLISHING_PREVIOUSLY_DONE and the already-published
										// dialog.
										Integer tmp = (Integer) result.getContent();									
										switch (tmp) {
										case TwitterConnector.PUBLISHING_CONFIRMATION:
											showDialog(DIALOG_ID_CONFIRMING_TWITTER_PUBLISHING);
											break;
									        case TwitterConnector.PUBLISHING_DONE:
										        showDialog(DIALOG_ID_FINISH_PUBLICATION);
										        break;
										case TwitterConnector.PUBLISHING_ERROR:
										        showDialog(DIALOG_ID_COULD_NOT_PUBLISH);
										        break;
										case TwitterConnector.PUBLISHING_PREVIOUSLY_DONE:
										        showDialog(DIALOG_ID_ALREADY_PUBLISH_TWITTER);
										        break;
										default:
											showDialog(DIALOG_ID_COULD_NOT_PUBLISH);
										}										
									}
								} else {
									showDialog(DIALOG_ID_COULD_NOT_PUBLISH);
								}
								break;
							}
							default:
								break;
							}
							
							// The reset comes before publishOnTwitter, which sets a fresh owner
							// and id; in the other order the new command's id would be wiped and
							// its reply ignored.
							owner = -1;
							id = -1;
							
							if (shouldPublish) {
								publishOnTwitter();
							}
							break;
						}
						default:
							break;
						}
					}
				});
			}
		}
		
		@Override
		public void executionResult(long cmdId, Object result) {
			// Results for other ids, or objects that are not a Result, are dropped.
			if ((this.id == cmdId) && (result instanceof Result)) {
				this.result = (Result) result;
			}
		}
	}		
	
}
