package br.com.draroren.oibookstore.activities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import br.com.draroren.oibookstore.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

public final class HelpActivity extends BaseSherlockActivity {

	/**
	 * The WebView which will show the content of the help.html file
	 */
	private WebView mHelpContent;

	/**
	 * Object responsible for configure the WebSettings
	 */
	private WebSettings mWebSetting;

	/**
	 * Reference to the ActionBar
	 */
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_help);
		setTitle(R.string.help);

		mHelpContent = (WebView) findViewById(R.id.help_webview);

		mWebSetting = mHelpContent.getSettings();
		// The help page is read from the assets again on every load, never from the WebView cache.
		mWebSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mHelpContent.loadUrl("file:///android_asset/help.html");

		// Configuring the ActionBar
		mActionBar = getSupportActionBar();
		// Up navigation makes the icon send android.R.id.home, which onOptionsItemSelected
		// handles.
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setIcon(R.drawable.ic_actionbar);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The transition must be set right after finish(), or the default animation plays.
			finish();

			// Fading transition between the activities
			overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);

			result = super.onOptionsItemSelected(item);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;

		}

		return result;
	}

	/**
	 * Callback method invoked whenever a click on the <code>Back</code> key is triggered.
	 */
	@Override
	public void onBackPressed() {
		// The fade is set after super.onBackPressed() so it applies to the finish it triggers.
		super.onBackPressed();

		// Fading transition between the activities
		overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
	}
}
