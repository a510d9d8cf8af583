/*
 * Runs one Facebook operation for a caller: publishing a photo or feed post, or fetching the
 * friend list. It reports the outcome through dialogs and the activity result. Parameters arrive
 * as intent extras and survive recreation through the saved-state bundle. onResume attaches the
 * inner ResultHandler to the shared ResultHandlerQueue and starts a request through
 * SocialController, tagged with a timestamp id, and onStop detaches it so replies wait in the
 * queue. ResultHandler matches replies by id, moves them to the main thread and stores the numeric
 * result. On the final status it shows a dialog, asks for confirmation, retries after login or
 * finishes.
 */
package com.draroren.corelibrary.socialmedia.facebook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.draroren.corelibrary.Callback;
import com.draroren.corelibrary.R;
import com.draroren.corelibrary.SocialController;
import com.draroren.corelibrary.activity.BaseFragmentActivity;
import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.socialmedia.facebook.model.FbObject;
import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;

public class FacebookActivity extends BaseFragmentActivity {
	private static final String TAG = "FacebookActivity";

	/**
	 * Saved-state key only. The public INFO_ and FACEBOOK_ keys serve both as intent-extra names
	 * the caller fills and as saved-state keys.
	 */
	private static final String IS_POSTED = "isPosted";
	
	// constants to identifies dialogs
	static final int DIALOG_ID_CONFIRMING_FACEBOOK_PUBLISHING = 1;
	static final int DIALOG_ID_FINISH_PUBLICATION = 2;
	static final int DIALOG_ID_ALLOW_FACEBOOK = 3;
	static final int DIALOG_ID_FINISH_PUBLICATION_WITH_ERROR = 4;
	static final int DIALOG_ID_POSTING = 5;

	public static final String FACEBOOK_KEY = "facebookKey";
	public static final String FACEBOOK_PERMISSIONS = "facebookPermissions";

	public static final String INFO_TITLE = "title";
	public static final String INFO_MESSAGE = "message";
	public static final String INFO_POST_TYPE = "postType";
	public static final String INFO_LINK = "link";
	public static final String INFO_IMAGE_URL = "imageUrl";
	public static final String INFO_TYPE = "type";
	public static final String INFO_IS_CONFIRMING_PUBLISH = "isConfirming";
	public static final String INFO_IS_SHOW_DIALOGS = "isShowDialogs";
	public static final String INFO_CONFIRMING_PUBLISH_MESSAGE = "confirmingMessage";
	public static final String INFO_FINISH_PUBLISH_MESSAGE = "finishPublish";
	public static final String INFO_FINISH_PUBLISH_ERROR_MESSAGE = "finishPublishError";
	public static final String INFO_POSTING_MESSAGE = "postingMessage";


	private String mTitle;
	private String mMessage;
	private String mPostType;
	private String mLink;
	private String mImageUrl;
	private String mType;
	private String facebookKey;
	private String[] facebookPermissions;
	private boolean isConfirmingPublish;
	private boolean mIsShowDialogs;
	/**
	 * Set when a request reaches its final status, or when a done, error or cancel result is
	 * handled. While true, onResume starts nothing.
	 */
	private boolean isPosted;
	/**
	 * Friend list taken from FriendsList when a friends request ends. While it is non-null,
	 * finishPublish leaves the earlier result code in place.
	 */
	private ArrayList<FbObject> mListFriends;

	private String mConfirmingPublicMessage;
	private String mFinishPublishMessage;
	private String mFinishPublishErrorMessage;
	private String mPostingMessage;

	/**
	 * Last integer result delivered to ResultHandler. It picks the path taken without dialogs and
	 * becomes the activity result code in finishPublish.
	 */
	private int resultValue;

	private final FacebookConnector mFacebookConnector = FacebookConnector.getInstance();
	private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();
	/**
	 * Starts with owner -1 and id -1, which means no request is pending.
	 */
	private final ResultHandler mResultHandler = new ResultHandler(-1);
	private final SocialController mController = SocialController.getInstance();

	/**
	 * Created with the activity on the main thread, so runnables posted by ResultHandler run where
	 * showDialog and finish may be called.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * Keys that carry the pending request's owner and id through recreation.
	 */
	private static final String CURRENT_CALLBACK_OWNER = "callbackOwner";
	private static final String CURRENT_CALLBACK_ID = "callbackId";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transparent);

		// Load connector Facebook to post information on it
		if (savedInstanceState == null) {
			VLog.d(TAG, "Initializing FacebookConnector.");
			isPosted = false;
			Bundle info = getIntent().getExtras();
			mTitle = info.getString(INFO_TITLE);
			facebookKey = info.getString(FACEBOOK_KEY);
			facebookPermissions = info.getStringArray(FACEBOOK_PERMISSIONS);
			mFacebookConnector.init(getApplicationContext(), mTitle, facebookKey, facebookPermissions);
			// Detaches the receiver, so replies that arrive before onResume are kept in the queue.
			mResultHandlerQueue.setCallback(null);
			
			mImageUrl = info.getString(INFO_IMAGE_URL);
			mLink = info.getString(INFO_LINK);
			mMessage = info.getString(INFO_MESSAGE);
			mPostType = info.getString(INFO_POST_TYPE);
			mType = info.getString(INFO_TYPE);
			// With no post type given, anything other than a friends request is published as a
			// photo.
			if (mPostType == null) {
				mPostType = "photo";
			}
			VLog.d(TAG, "onCreate, type = "+mType);
			VLog.d(TAG,"URL: [" + mImageUrl + "]");
			isConfirmingPublish = info.getBoolean(INFO_IS_CONFIRMING_PUBLISH);
			// Dialogs default to on when the extra is absent, while isConfirmingPublish defaults
			// to false.
			mIsShowDialogs = info.getBoolean(INFO_IS_SHOW_DIALOGS, true);
			mConfirmingPublicMessage = info.getString(INFO_CONFIRMING_PUBLISH_MESSAGE);
			mFinishPublishMessage = info.getString(INFO_FINISH_PUBLISH_MESSAGE);
			mFinishPublishErrorMessage = info.getString(INFO_FINISH_PUBLISH_ERROR_MESSAGE);
			mPostingMessage = info.getString(INFO_POSTING_MESSAGE);
			VLog.d(TAG, "Getting detail to post on facebook...");
		} else {
			VLog.d(TAG, "Orientation change, lets get back the course detail previously stored...");
			isPosted = savedInstanceState.getBoolean(IS_POSTED);
			facebookKey = savedInstanceState.getString(FACEBOOK_KEY);
			facebookPermissions = savedInstanceState.getStringArray(FACEBOOK_PERMISSIONS);
			mTitle = savedInstanceState.getString(INFO_TITLE);
			mFacebookConnector.init(getApplicationContext(), mTitle, facebookKey, facebookPermissions);
			mMessage = savedInstanceState.getString(INFO_MESSAGE);
			mImageUrl = savedInstanceState.getString(INFO_IMAGE_URL);
			mLink = savedInstanceState.getString(INFO_LINK);
			mPostType = savedInstanceState.getString(INFO_POST_TYPE);
			mType = savedInstanceState.getString(INFO_TYPE);
			isConfirmingPublish = savedInstanceState.getBoolean(INFO_IS_CONFIRMING_PUBLISH);
			mIsShowDialogs = savedInstanceState.getBoolean(INFO_IS_SHOW_DIALOGS);
			mConfirmingPublicMessage = savedInstanceState.getString(INFO_CONFIRMING_PUBLISH_MESSAGE);
			mFinishPublishMessage = savedInstanceState.getString(INFO_FINISH_PUBLISH_MESSAGE);
			mFinishPublishErrorMessage = savedInstanceState.getString(INFO_FINISH_PUBLISH_ERROR_MESSAGE);
			mPostingMessage = savedInstanceState.getString(INFO_POSTING_MESSAGE);
			// Restoring owner and id lets replies to a request started before recreation still
			// match. A non -1 id also keeps onResume from starting a second request.
			mResultHandler.setOwner(savedInstanceState.getInt(CURRENT_CALLBACK_OWNER));
			mResultHandler.setId(savedInstanceState.getLong(CURRENT_CALLBACK_ID));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attaching first replays buffered replies now. ResultHandler only posts them to the main
		// thread, so its id still holds the pending value when the check below runs.
		mResultHandlerQueue.setCallback(mResultHandler);
		// Each resume while nothing is posted and no request is pending starts a new request with
		// a new id. Callbacks still carrying an older id are then ignored.
		if (!isPosted && mResultHandler.getId() == -1L) {
			VLog.d(TAG, "onResume, !isPosted");
			if (mType != null && mType.equals("getFriends")) {
				VLog.d(TAG, "onResume: isPosted = true, mType = getFriends");
				getListFriendsOnFacebook();
			} else {
				if (mPostType.equals("feed")) {
					VLog.d(TAG, "Send Feed");
					publishFeedOnFacebook();
				} else {
					VLog.d(TAG, "Send Photo");
					publishPhotoOnFacebook();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Replies that arrive while the activity is stopped stay in the queue until onResume
		// attaches the handler again.
		mResultHandlerQueue.setCallback(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		VLog.d(TAG, "Calling < onSaveInstanceState > from FacebookActivity");
		// we need to save those information
		outState.putBoolean(IS_POSTED, isPosted);
		outState.putString(FACEBOOK_KEY, facebookKey);
		outState.putStringArray(FACEBOOK_PERMISSIONS, facebookPermissions);
		outState.putString(INFO_TITLE, mTitle);
		outState.putString(INFO_MESSAGE, mMessage);
		outState.putString(INFO_IMAGE_URL, mImageUrl);
		outState.putString(INFO_LINK, mLink);
		outState.putString(INFO_POST_TYPE, mPostType);
		outState.putString(INFO_TYPE, mType);
		outState.putBoolean(INFO_IS_CONFIRMING_PUBLISH, isConfirmingPublish);
		outState.putBoolean(INFO_IS_SHOW_DIALOGS, mIsShowDialogs);
		outState.putString(INFO_CONFIRMING_PUBLISH_MESSAGE,mConfirmingPublicMessage);
		outState.putString(INFO_FINISH_PUBLISH_MESSAGE,mFinishPublishMessage);
		outState.putString(INFO_FINISH_PUBLISH_ERROR_MESSAGE,mFinishPublishErrorMessage);
		outState.putString(INFO_POSTING_MESSAGE,mPostingMessage);
		// callback data
		outState.putInt(CURRENT_CALLBACK_OWNER, mResultHandler.getOwner());
		outState.putLong(CURRENT_CALLBACK_ID, mResultHandler.getId());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		VLog.d(TAG, "< onCreateDialog > id:" + id);
		Dialog dialog = null;
		Resources res = getResources();
		DialogInterface.OnClickListener listenerPositive;
		DialogInterface.OnClickListener listenerNegative;
		String message = null, titleText = null, posText = null, negText = null;
		switch (id) {
		case (DIALOG_ID_CONFIRMING_FACEBOOK_PUBLISHING):
			if (mConfirmingPublicMessage != null) {
				message = mConfirmingPublicMessage;
			} else {
				message = res.getString(R.string.confirming_publish_facebook);
			}
			posText = res.getString(android.R.string.ok);
			negText = res.getString(android.R.string.cancel);
			listenerPositive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					// Stops sensor-driven rotation so the screen does not turn while the request
					// runs. It then grants publishing and logs in first if the session is invalid;
					// otherwise it starts the same request onResume would.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					mFacebookConnector.setPublishingPermission(true);
					if (!mFacebookConnector.isSessionValid()) {
						loginFacebook();
					} else {
						if (mType != null && mType.equals("getFriends")) {
							VLog.d(TAG, "DIALOG_ID_CONFIRMING_FACEBOOK_PUBLISHING: isPosted = true, mType = getFriends");
							getListFriendsOnFacebook();
						} else {
							if (mPostType.equals("feed")) {
								VLog.d(TAG, "Send Feed");
								publishFeedOnFacebook();
							} else {
								VLog.d(TAG, "Send Photo");
								publishPhotoOnFacebook();
							}
						}
					}
				}
			};
			// Declining revokes publishing permission and closes the activity.
			listenerNegative = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					mFacebookConnector.setPublishingPermission(false);
					removeDialog(DIALOG_ID_CONFIRMING_FACEBOOK_PUBLISHING);
					finish();
				}
			};
			dialog = DialogUtil.showAlertDialog(this, titleText, message, posText,
					negText, listenerPositive, listenerNegative);
			break;

		case (DIALOG_ID_FINISH_PUBLICATION):
			if (mFinishPublishMessage != null) {
				message = mFinishPublishMessage;
			} else {
				message = res.getString(R.string.finish_publication);
			}
			posText = res.getString(android.R.string.ok);
			listenerPositive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					removeDialog(DIALOG_ID_FINISH_PUBLICATION);
					finish();
				};
			};
			// Single OK button that closes the activity. removeDialog drops the managed dialog, so
			// it is built anew if shown again.
			dialog = DialogUtil.showAlertDialog(this, titleText, message, posText,negText, listenerPositive, null);
			break;
			
		case DIALOG_ID_POSTING:
			if (mPostingMessage != null) {
				message = mPostingMessage;
			} else {
				message = res.getString(R.string.posting_on_facebook);
			}
			// Progress dialog with no buttons. ResultHandler removes it when the request reaches
			// its final status.
			dialog = DialogUtil.showProgressDialog(this, titleText, message);
			break;
			
		case (DIALOG_ID_FINISH_PUBLICATION_WITH_ERROR):
			if (mFinishPublishErrorMessage != null) {
				message = mFinishPublishErrorMessage;
			} else {
				message = res.getString(R.string.could_not_publish);
			}
			posText = res.getString(android.R.string.ok);
			listenerPositive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					removeDialog(DIALOG_ID_FINISH_PUBLICATION_WITH_ERROR);
					finish();
				}
			};
			dialog = DialogUtil.showAlertDialog(this, titleText, message, posText, null, listenerPositive, null);
			break;
		default:
			// Any other id, including DIALOG_ID_ALLOW_FACEBOOK, gets an alert whose texts and
			// listeners are all null.
			dialog = DialogUtil.showAlertDialog(this, titleText, message, posText, negText, null, null);
			break;
		}
		VLog.d(TAG, "Returning from < onCreateDialog > id:" + id);
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the result of any activity started during login to the connector; the superclass
		// method is not called.
		mFacebookConnector.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back is consumed by returning true without calling the superclass, so it does not close
		// this activity. Every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			VLog.d(TAG, "Verify if can close the activity.");
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}


	/**
	 * Photo and feed posts carry the same four fields; only the controller method they are sent to
	 * differs.
	 */
	private FacebookPost createPhotoPost() {
		FacebookPost post = new FacebookPost();
		post.setImagePath(mImageUrl);
		post.setLink(mLink);
		post.setTitle(mTitle);
		post.setDescription(mMessage);
		return post;
	}

	private FacebookPost createFeedPost() {
		FacebookPost post = new FacebookPost();
		post.setTitle(mTitle);
		post.setImagePath(mImageUrl);
		post.setLink(mLink);
		post.setDescription(mMessage);
		return post;
	}

	
	/**
	 * Each start method sets the owner, then a fresh millisecond id, and passes that id to the
	 * controller. Only replies tagged with it pass ResultHandler's id check, and replies to any
	 * earlier request are dropped.
	 */
	private void loginFacebook() {
		VLog.d(TAG,"Calling loginFacebook()");
		mResultHandler.setOwner(ResultHandler.AUTHORIZATION);
		mResultHandler.setId(System.currentTimeMillis());
		mController.loginFacebook(mResultHandler.getId(), this);
	}
	
	private void publishPhotoOnFacebook() {
		VLog.d(TAG,"Calling publishPhotoOnFacebook()");
		mResultHandler.setOwner(ResultHandler.PUBLISH_PHOTO_FACEBOOK);
		mResultHandler.setId(System.currentTimeMillis());
		mController.publishPhotoOnFacebook(mResultHandler.getId(), createPhotoPost());
	}

	private void publishFeedOnFacebook() {
		VLog.d(TAG,"Calling publishFeedOnFacebook()");
		mResultHandler.setOwner(ResultHandler.PUBLISH_FEED_FACEBOOK);
		mResultHandler.setId(System.currentTimeMillis());
		mController.publishFeedOnFacebook(mResultHandler.getId(), createFeedPost());
	}

	private void getListFriendsOnFacebook() {
		VLog.d(TAG,"Calling getListFriendsOnFacebook()");
		mResultHandler.setOwner(ResultHandler.GET_LIST_FRIENDS_FACEBOOK);
		mResultHandler.setId(System.currentTimeMillis());
		mController.getListFriendsOnFacebook(mResultHandler.getId());
	}

	/**
	 * Same branching as the confirmation dialog's OK button. It is reached without a dialog when
	 * the result asks for confirmation.
	 */
	private void confirmPublish() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		mFacebookConnector.setPublishingPermission(true);
		if (!mFacebookConnector.isSessionValid()) {
			loginFacebook();
		} else if (mType != null && mType.equals("getFriends")) {
			getListFriendsOnFacebook();
		} else if (mPostType.equals("feed")) {
			publishFeedOnFacebook();
		} else {
			publishPhotoOnFacebook();
		}
	}

	/**
	 * Uses resultValue as the activity result unless a friend list was received.
	 */
	private void finishPublish() {
		isPosted = true;
		if (mListFriends == null) setResult(resultValue);
		finish();
	}
	
	/**
	 * Receives replies for the current request. owner names the kind of request, id must equal the
	 * reply's id, and dialogToShow carries the last result to the final-status step.
	 */
	final class ResultHandler implements Callback {
		private int owner;
		private long id;
		private int dialogToShow;
		
		private static final int PUBLISH_PHOTO_FACEBOOK = 1;
		private static final int PUBLISH_FEED_FACEBOOK = 2;
		private static final int AUTHORIZATION = 3;
		private static final int GET_LIST_FRIENDS_FACEBOOK = 4;

		public ResultHandler(final int owner) {
			this.owner = owner;
			this.id = -1L;
		}
		
		public int getOwner() {
			return owner;
		}

		public void setOwner(final int owner) {
			VLog.d(TAG,"Setting owner to: [" + owner + "]");
			this.owner = owner;
		}

		public long getId() {
			return id;
		}

		public void setId(final long id) {
			this.id = id;
		}

		@Override
		public void executionProgress(final long cmdId, final int progress, final int status) {
			// Replies with any other id are dropped here, on the calling thread. Accepted ones run
			// later on the main thread.
			if (this.id == cmdId) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						boolean needConfirm = false, needFinish = false;
						VLog.d(TAG, "Owner: " + owner + " Progress: " + progress + " Status:" + status);
						// Only statuses 0 and 2 are handled. Status 0 opens the posting dialog for
						// publish and friends requests, status 2 closes out the request, and any
						// other status is ignored.
						switch (status) {
						case 0:
							switch (owner) {
							case PUBLISH_PHOTO_FACEBOOK :
							case PUBLISH_FEED_FACEBOOK :
							case GET_LIST_FRIENDS_FACEBOOK :
								if (mIsShowDialogs) showDialog(DIALOG_ID_POSTING);
								break;
							case AUTHORIZATION :
							default:
								break;
							}
							break;
						case 2:
							// A friends request that needed a login hands the list back as the
							// friends request itself does.
							if (owner == AUTHORIZATION && "getFriends".equals(mType)) owner = GET_LIST_FRIENDS_FACEBOOK;
							switch (owner) {
							case GET_LIST_FRIENDS_FACEBOOK :
								FriendsList friendList = FriendsList.getInstance();
								if (friendList.getList() != null) {
									VLog.d(TAG, "Friend list IS NOT NULL!");
									mListFriends = friendList.getList();
									VLog.d(TAG, "GET_LIST_FRIENDS_FACEBOOK done: " + mListFriends.toString());
									
									Intent intent = new Intent();
	                                intent.putParcelableArrayListExtra("FRIENDS", mListFriends);
	                            	// Result code 301 carries the friend list under "FRIENDS". A
	                            	// later finishPublish keeps it.
	                            	setResult(301, intent);
								}
							// There is no break above, so a friends request also runs these cases
							// and then the AUTHORIZATION case.
							case PUBLISH_PHOTO_FACEBOOK :
							case PUBLISH_FEED_FACEBOOK :
								if (mIsShowDialogs) removeDialog(DIALOG_ID_POSTING);
								isPosted = true;
							
							// A login reply arrives here directly; publish and friends requests
							// reach it by falling through.
							case AUTHORIZATION :
								if (mIsShowDialogs) {
									// dialogToShow comes from the last result: 0 asks for
									// confirmation if isConfirmingPublish is set, else goes on to
									// login as without dialogs, 1 shows success, 2 shows the
									// error, 3 finishes silently. -1, set after a null result,
									// does nothing.
									switch (dialogToShow) {
									case FacebookConnector.PUBLISHING_CONFIRMATION :
										if (isConfirmingPublish) showDialog(DIALOG_ID_CONFIRMING_FACEBOOK_PUBLISHING);
										else needConfirm = true;
										break;
									case FacebookConnector.PUBLISHING_DONE :
										isPosted = true;
										showDialog(DIALOG_ID_FINISH_PUBLICATION);
										break;
									case FacebookConnector.PUBLISHING_ERROR :
										isPosted = true;
										showDialog(DIALOG_ID_FINISH_PUBLICATION_WITH_ERROR);
										break;
									case FacebookConnector.PUBLISHING_CANCELED :
										isPosted = true;
										finish();
										break;
									default:
										break;
									}
								} else {
									// Without dialogs, a confirmation result goes straight to
									// confirmPublish, and any other result finishes with that
									// value as the activity result. For example, a result of 1
									// (done) after a feed post sets needFinish, so the activity
									// ends with result code 1.
									if (resultValue == FacebookConnector.PUBLISHING_CONFIRMATION) {
										needConfirm = true;
									} else {
										needFinish = true;
									}
								}
								break;
							}
							// reset state machine for the next usage
							owner = -1;
							id = -1L;
							dialogToShow = -1;
							// confirmPublish runs after the reset because it sets a new owner and
							// id for the follow-up request. Resetting afterwards would wipe them,
							// and that request's replies would then fail the id check.
							if (needConfirm) confirmPublish();
							if (needFinish) finishPublish();
							break;
						}
					}
				});
			}			
		}

		@Override
		public void executionResult(final long cmdId, final Object result) {
			if (this.id == cmdId) {
		        mHandler.post(new Runnable() {
					@Override
					public void run() {
						// For a known owner, the result is cast to Integer and stored in both
						// dialogToShow and resultValue. With no owner set, the reply is ignored.
						if (result != null) {
							switch (owner) {
							case PUBLISH_PHOTO_FACEBOOK :
							case PUBLISH_FEED_FACEBOOK :
							case AUTHORIZATION :
							case GET_LIST_FRIENDS_FACEBOOK :
								dialogToShow = (Integer)result;
								resultValue = (Integer)result;
								VLog.d(TAG, "We got an answer from Facebook, lets show dialog from result: "+dialogToShow);
								break;
							default:
								break;
							}
						} else {
							// A null result clears dialogToShow, so the final status shows
							// nothing, and leaves resultValue as it was.
							dialogToShow = -1;
							switch (owner) {
							case PUBLISH_PHOTO_FACEBOOK :
							case PUBLISH_FEED_FACEBOOK :
							case AUTHORIZATION :
							case GET_LIST_FRIENDS_FACEBOOK :
								
								break;
							default:
								break;
							}
						}
		            }
				});				
			}
		}
	}
}
