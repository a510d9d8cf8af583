/*
 * Shows a static screen saying the phone number is already registered; it only inflates its layout
 * and paints the root view white, and it handles no input.
 */
package br.com.draroren.oibookstore.activities.sign;

import android.os.Bundle;
import android.view.View;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.BaseSherlockActivity;

/**
 * AlreadySignActivity, in case the user is already registered
 */

public class AlreadySignActivity extends BaseSherlockActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_already_sign);
		
		View mainLayout = findViewById(R.id.already_sign_layout);
		mainLayout.setBackgroundColor(getResources().getColor(R.color.white));
	}

}
