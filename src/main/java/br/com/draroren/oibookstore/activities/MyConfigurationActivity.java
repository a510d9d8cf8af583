/*
 * Settings screen whose content depends on the controller's login state, read once in onCreate. A
 * logged-in user sees their id and two checkboxes; each checkbox reads and writes the publishing
 * permission on the shared Facebook or Twitter connector. A logged-out user sees a layout with a
 * login button. A single onClick dispatches every button and checkbox by view id, to the
 * connectors, logout, the login screen or help. onCreateDialog builds either a progress dialog or
 * an OK alert for the two dialog ids.
 */
package br.com.draroren.oibookstore.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.socialmedia.facebook.FacebookConnector;
import br.com.draroren.oibookstore.socialmedia.twitter.TwitterConnector;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.draroren.corelibrary.util.DeviceUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Observer;

public class MyConfigurationActivity extends BaseSherlockActivity implements View.OnClickListener,
    Observer {
  // screen state
  public static final int ACCOUNT_STATE = 1;

  /**
   * Dialog ids for onCreateDialog: the info id gives a plain progress dialog, the error id gives
   * an alert whose OK button cancels it.
   */
  private static final int DIALOG_ID_GETTING_ACCOUNT_INFO = 0;
  private static final int DIALOG_ID_GETTING_ACCOUNT_ERROR = 1;

  private static final String TAG = "MyConfigurations";

  /**
   * Bound only when the user is logged in at onCreate; otherwise this and the other logged-in-only
   * views stay null.
   */
  private CheckBox mChkAllowFacebookPublish;

  private CheckBox mChkAllowTwitterPublish;

  // User login
  private TextView mEdtUserId;

  private View mHelpBtn;

  private Button mExitBtn;

  private Button mLoginBtn;

  private TextView mTxtvVersion;

  private ActionBar mActionBar;

  private RelativeLayout mLayoutRegisteredUser;

  private RelativeLayout mLayoutUnregisteredUser;

  /** The handler of this activity. */
  Handler mHandler = new Handler();

  /** The controller object. */
  Controller mController = Controller.getInstance();

  /**
   * Process-wide connector singletons; checkbox changes are written straight into them, with no
   * save step in this activity.
   */
  private final FacebookConnector mFacebookConnector = FacebookConnector.getInstance();

  private final TwitterConnector mTwitterConnector = TwitterConnector.getInstance();

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    VLog.d(TAG, "< onCreate > " + TAG);
    setContentView(R.layout.activity_my_configurations);
    setTitle(R.string.my_configurations);

    mLayoutRegisteredUser = (RelativeLayout) findViewById(R.id.layout_user_registered);
    mLayoutUnregisteredUser = (RelativeLayout) findViewById(R.id.layout_user_unregistered);

    mLoginBtn = (Button) findViewById(R.id.app_about_login);
    mLoginBtn.setOnClickListener(this);

    // Login state is checked only here, so only this branch looks up and wires the user id, the
    // checkboxes and the exit button; a logged-out start leaves those listeners unset.
    if (mController.isLogged()) {
      // display the user id
      mEdtUserId = (TextView) findViewById(R.id.edt_user_id);
      mEdtUserId.setText(mController.getUser());

      // Facebook
      mFacebookConnector.loadFacebookSharedPreferences(getApplicationContext());

      mChkAllowFacebookPublish = (CheckBox) findViewById(R.id.ckb_allow_facebook_publish);
      // Called after loadFacebookSharedPreferences so the checkbox starts from the permission the
      // connector has just loaded.
      mChkAllowFacebookPublish.setChecked(mFacebookConnector.getPublishingPermission());
      mChkAllowFacebookPublish.setOnClickListener(this);

      // Twitter
      mTwitterConnector.getTwitterSharedPreferences(this);
      mChkAllowTwitterPublish = (CheckBox) findViewById(R.id.ckb_allow_twitter_publish);
      // Same pattern as Facebook, but the preferences are read through the activity rather than
      // the application context.
      mChkAllowTwitterPublish.setChecked(mTwitterConnector.getPublishingPermission());
      mChkAllowTwitterPublish.setOnClickListener(this);

      // set the btn exit
      mExitBtn = (Button) findViewById(R.id.app_about_logout);
      mExitBtn.setOnClickListener(this);

      // User logged
      mLayoutRegisteredUser.setVisibility(View.VISIBLE);
      mLayoutUnregisteredUser.setVisibility(View.GONE);
    }
    else {
      // User unlogged
      mLayoutUnregisteredUser.setVisibility(View.VISIBLE);
      mLayoutRegisteredUser.setVisibility(View.GONE);
    }

    mHelpBtn = findViewById(R.id.app_help);
    mHelpBtn.setOnClickListener(this);

    // Set application version
    mTxtvVersion = (TextView) findViewById(R.id.app_version_info);

    final String version = DeviceUtil.getApplicationVersion(getApplicationContext());
    // TextUtils.isEmpty covers both null and "", so a missing version shows "---".
    mTxtvVersion.setText(TextUtils.isEmpty(version) ? "---" : version);

    // Set actionbar options
    mActionBar = getSupportActionBar();
    mActionBar.setDisplayHomeAsUpEnabled(true);
    mActionBar.setDisplayShowHomeEnabled(true);
    mActionBar.setIcon(R.drawable.ic_actionbar);
  }

  /**
   * The Up button finishes with the same fade used elsewhere; both branches still return the
   * result of the super call.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean itemStatus = false;

    switch (item.getItemId()) {
      case android.R.id.home:
        // Back click
        finish();
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
        itemStatus = super.onOptionsItemSelected(item);
      break;
      default:
        itemStatus = super.onOptionsItemSelected(item);
    }

    return itemStatus;
  }

  /**
   * Checkbox cases push the new checked state to the connector immediately; ids that are not
   * listed fall through to the empty default.
   */
  public void onClick(final View view) {
    switch (view.getId()) {
      case R.id.ckb_allow_facebook_publish: {
        final CheckBox checkBox = (CheckBox) view;
        mFacebookConnector.setPublishingPermission(checkBox.isChecked());
      }
      break;

      case R.id.ckb_allow_twitter_publish: {
        final CheckBox checkBox = (CheckBox) view;
        mTwitterConnector.setPublishingPermission(checkBox.isChecked());
      }
      break;

      case R.id.app_about_logout:
        logout();
      break;
      case R.id.app_about_login:
        goToLogin();
      break;
      case R.id.app_help:
        goToHelp();
      break;
      default:
      break;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
  }

  /**
   * Show the activity help
   */
  private void goToHelp() {
    final Intent intent = new Intent(this, HelpActivity.class);
    startActivity(intent);
    overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
  }

  /**
   * Show the login activity
   */
  private void goToLogin() {
    final Intent intent = new Intent(this, LoginActivity.class);
    startActivity(intent);
    overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
  }

  /**
   * Swaps the layouts in place instead of recreating the activity, so the logged-in views stay
   * bound inside the now hidden layout.
   */
  private void logout() {
    // Logout from the controller
    mController.logout();

    // Display the login layout
    mLayoutRegisteredUser.setVisibility(View.GONE);
    mLayoutUnregisteredUser.setVisibility(View.VISIBLE);

    Toast.makeText(getApplicationContext(), R.string.logout_message, Toast.LENGTH_LONG).show();
  }

  /**
   * Unknown ids are delegated to super and returned early, so the shared builder below only sees
   * the two known ids. The title is always null and no negative button is ever set.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    final String title = null;
    String message = null;

    final Resources res = getResources();
    String positiveBtnStr = null;
    String negativeBtnStr = null;
    DialogInterface.OnClickListener positive = null;
    DialogInterface.OnClickListener negative = null;

    switch (id) {
      case DIALOG_ID_GETTING_ACCOUNT_INFO:
        message = res.getString(R.string.getting_account_info);
      break;
      case DIALOG_ID_GETTING_ACCOUNT_ERROR:
        message = res.getString(R.string.error_getting_account_status);
        positiveBtnStr = res.getString(R.string.btn_str_ok);
        positive = new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            dialog.cancel();
          }
        };
      break;
      default:
        dialog = super.onCreateDialog(id);
      return dialog;
    }

    // Facility to re-use the methods
    if (id == DIALOG_ID_GETTING_ACCOUNT_INFO) {
      dialog = showProgressDialog(this, title, message);
    }
    else {
      dialog = showAlertDialog(title, message, positiveBtnStr, negativeBtnStr, positive, negative);
    }

    return dialog;
  }
}
