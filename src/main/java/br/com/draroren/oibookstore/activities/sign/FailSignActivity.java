/*
 * Shows the screen for a rejected registration and offers an underlined link that opens a sign-up
 * web page in an outside app. onCreate wires the link to onClick, which matches the view id and
 * calls goToLink.
 */
package br.com.draroren.oibookstore.activities.sign;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.BaseSherlockActivity;

/**
 * FailRegister, in case invalid registration. it go to the site where you can sign
 */

public class FailSignActivity extends BaseSherlockActivity implements View.OnClickListener {
	
	private TextView mLink;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fail_sign);
		
		View mainLayout = findViewById(R.id.fail_sign_layout);
		mainLayout.setBackgroundColor(getResources().getColor(R.color.white));
		
		mLink = (TextView) findViewById(R.id.sign_fail_link);
		// OR-ing keeps the view's existing paint flags and only adds underlining, so the text
		// reads as a link.
		mLink.setPaintFlags(mLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mLink.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.sign_fail_link:
			goToLink();
			break;
		default:
			break;
		}
	}
	
	
	private void goToLink(){
	    // The address is read from a string resource, and ACTION_VIEW lets the system pick the app
	    // that opens it; no result is expected back.
	    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.sign_fail_link)));
	    startActivity(myIntent);
	}
	

}
