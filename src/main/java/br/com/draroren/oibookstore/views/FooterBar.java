package br.com.draroren.oibookstore.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.FootBarListener;
import br.com.draroren.oibookstore.activities.MyConfigurationActivity;
import br.com.draroren.oibookstore.models.LogHelper;
import br.com.draroren.oibookstore.util.MBooksConfig;

import com.draroren.corelibrary.util.VLog;

/**
 * Footer with the author/title/recent sort radios, the grid/list checkbox and the config button.
 * Repeated radio clicks are also counted to switch logging on and off.
 */
public final class FooterBar extends LinearLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
	
	private static final String TAG = "FooterBar";
	public static final int ENABLER_COUNTER_VALUE = 10;
	
	//Variables to present the screen in GRID or in LIST mode.
	public static final int LIST_PRESENTATION = 0;
	public static final int GRID_PRESENTATION = 1;
	/**
	 * Must differ from LIST and GRID, because setCheckedCheckBox tests for NONE first and only
	 * then treats the value as a checked state.
	 */
	public static final int NONE_PRESENTATION = 3;
	
	/* 
	 * Counts the clicks over the author and recent radio buttons
	 * used to enable or disable the logging.
	 */
	private int mLogEnableCounter;
	
	private FootBarListener mListener;
	
	// The context instance.
	private final Context mContext;
	
	//RadioButtons ids.
	//Used to check the clicks over the radio buttons.
	public static final int PRESENTATION_CHECK_BOX = R.id.chbx_grid_list_selection;
	/**
	 * These equal the layout ids, so they can be compared with getCurrentCheckedRadio() and passed
	 * to setCheckedRadio.
	 */
	public static final int AUTHOR_RADIO_BUTTON = R.id.rbtn_author;
	public static final int TITLE_RADIO_BUTTON = R.id.rbtn_title;
	public static final int RECENT_RADIO_BUTTON = R.id.rbtn_recent;
	
	// Radio buttons and other interface objects.
	private final RadioGroup mRadioGroup;
	private final RadioButton mAuthorRbtn;
	private final RadioButton mTitleRbtn;
	private final RadioButton mRecentRbtn;
	private final CheckBox mGridListSelectionChbx;
	private final ImageButton mConfigBtn;
		
	 
	/**
	 * Creates a new FooterBar instance.
	 * @param context
	 * @param attrs
	 */
	public FooterBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		
		// Resource initialization.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.footer_bar, this);
		mRadioGroup 			= (RadioGroup) findViewById(R.id.switchcontainer);
		mAuthorRbtn 			= (RadioButton) findViewById(R.id.rbtn_author);
		mTitleRbtn 				= (RadioButton) findViewById(R.id.rbtn_title);
		mRecentRbtn 			= (RadioButton) findViewById(R.id.rbtn_recent);
		mGridListSelectionChbx 	= (CheckBox) findViewById(R.id.chbx_grid_list_selection);
		mConfigBtn				= (ImageButton)findViewById(R.id.footer_config_button);
	
		mLogEnableCounter = 0;
		
		// Set listeners for click events.
		mRadioGroup.setOnCheckedChangeListener(this);
		// The radios get click listeners as well as the group listener. onClick fires on every
		// tap, even on a radio that is already checked, which the log counter relies on.
		// onCheckedChanged fires only when the selection changes.
		mAuthorRbtn.setOnClickListener(this);
		mTitleRbtn.setOnClickListener(this);
		mRecentRbtn.setOnClickListener(this);
		mGridListSelectionChbx.setOnClickListener(this);
		mConfigBtn.setOnClickListener(this);
	}
	
	
	/**
	 * Sets the callback class for the FooterBar.
	 * @param listener The implementation of a FootBarListener.
	 */
	public void setListener(FootBarListener listener) {
		mListener = listener;
	}
	
	
	/**
	 * Sets the radio button that should be checked.
	 * @param resId R.id.rbtn_title, R.id.rbtn_author or R.id.rbtn_recent
	 */
	public void setCheckedRadio(int resId) {
		// RadioGroup.check also fires onCheckedChanged when the selection changes, so setting the
		// radio from code notifies the listener and resets the counter. Unknown ids change
		// nothing.
		switch(resId) {
		case R.id.rbtn_title:
			mRadioGroup.check(mTitleRbtn.getId());
			break;
		case R.id.rbtn_recent:
			mRadioGroup.check(mRecentRbtn.getId());
			break;
		case R.id.rbtn_author:
			mRadioGroup.check(mAuthorRbtn.getId());
			break;
		}
	}
	
	
	/**
	 * Displays a checkbox and sets if there should be a check mark on it or not.
	 * @param resId R.id.chbx_grid_list_selection
	 * @param state FooterBar.LIST_PRESENTATION or FooterBar.GRID_PRESENTATION or FooterBar.NONE_PRESENTATION
	 */
	public void setCheckedCheckBox(int resId, final int state) {
		if(resId == R.id.chbx_grid_list_selection) {
			// INVISIBLE keeps the checkbox's space in the layout. Any state other than NONE and
			// GRID, LIST included, leaves it unchecked.
			if(state == NONE_PRESENTATION)
				mGridListSelectionChbx.setVisibility(INVISIBLE);
			else {
				mGridListSelectionChbx.setVisibility(VISIBLE);
				mGridListSelectionChbx.setChecked(state == GRID_PRESENTATION);
			}
		}
	}
	
	
	/**
	 * Enable the Recently Downloaded Button.
	 */
	public void enableRecentButton() {
		mRecentRbtn.setVisibility(VISIBLE);
	}
	
	
	/**
	 * Get the resId of the currently checked radio button within the FooterBar.
	 * @return
	 */
	public int getCurrentCheckedRadio() {
		// RadioGroup returns -1 when no radio is checked.
		return mRadioGroup.getCheckedRadioButtonId();
	}
	
	
	/**
	 * Dispatch click events (only receives if the new radio is different than the previous one).
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {		
		// Alert the listener if one is installed.
		if (mListener != null) {
			// The counter is reset only when a listener is installed.
			mLogEnableCounter = 0;
			mListener.radioCheckedChanged(checkedId);
		}
	}
	
	
	/**
	 * Handles all FooterBar click events.
	 */
	public void onClick(View v) {
		
		switch(v.getId()) {
		
		// A CheckBox toggles before its click listener runs, so isChecked is already the new
		// state: checked means grid.
		case R.id.chbx_grid_list_selection:
			
			//Call the installed listener.
			if(mGridListSelectionChbx.isChecked()) {
				VLog.d(TAG, "DBG - The checkbox is: checked");
				mListener.presentationSelectionChanged(GRID_PRESENTATION);
			}
			
			else {
				VLog.d(TAG, "DBG - The checkbox is: UNchecked");
				mListener.presentationSelectionChanged(LIST_PRESENTATION);
			}
			break;
			
		case R.id.footer_config_button:
			//Sets the configuration.
			mListener.configClicked();
			break;
		
		case R.id.rbtn_recent:
			// Counts only while logging is on. On the tenth counted click logging stops, the flag
			// is cleared and counting restarts from 0.
			if(MBooksConfig.Logging) {
				mLogEnableCounter++;
				if(mLogEnableCounter >= ENABLER_COUNTER_VALUE) {
					
					VLog.d(TAG, "DBG - Disabling log.");
					
					//Disable the logging.
					LogHelper.getInstance().stopLoggig();
					
					//Set static boolean to false.
					MBooksConfig.Logging = false;
					
					//Reset the logging enabler counter.
					mLogEnableCounter = 0;
				}
			}
			break;
		
		case R.id.rbtn_author:
			// Counts only while logging is off. A tap that newly selects author first resets the
			// counter in onCheckedChanged and then counts as 1 here, so nine more taps on author
			// turn logging on.
			if(MBooksConfig.Logging == false) {
				mLogEnableCounter++;
				if(mLogEnableCounter >= ENABLER_COUNTER_VALUE) {
					
					//Set static boolean to true.
					MBooksConfig.Logging = true;
					
					//Enable the logging.
					VLog.d(TAG, "DBG - Enabling log.");
					LogHelper.getInstance().startLoggig();
					
					//Reset the logging enabler counter.
					mLogEnableCounter = 0;
				}
			}
			break;		
		}
	}
	
	
	/**
	 * Method responsible to hold on a static the logic to call for the 
	 * Configuration Activity.
	 * 
	 * @param activity Activity that will call the Configuration screen.
	 */
	public static void initConfigActivity(Activity activity){
		
		Intent i = new Intent(activity, MyConfigurationActivity.class);
		
		//Flags.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		activity.startActivity(i);
		
		// Sets the screen animation.
        activity.overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
	}
	
}
