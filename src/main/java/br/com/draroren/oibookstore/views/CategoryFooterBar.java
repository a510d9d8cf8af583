package br.com.draroren.oibookstore.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.CategoryFootBarListener;
import br.com.draroren.oibookstore.activities.MyConfigurationActivity;

/**
 * Footer bar with only the configuration button. Clicks are forwarded to the installed
 * CategoryFootBarListener.
 */
public final class CategoryFooterBar extends RelativeLayout implements View.OnClickListener {
	
	private static final String TAG = "FooterBar";
	public static final int ENABLER_COUNTER_VALUE = 10;
	
	
	private int mLogEnableCounter;
	
	private CategoryFootBarListener mListener;

	private final ImageButton mConfigBtn;
	
		
	 
	/**
	 * Creates a new CategoryFooterBar instance.
	 * @param context
	 * @param attrs
	 */
	public CategoryFooterBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Resource initialization.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this bar makes the layout's views its children, which is what lets
		// findViewById below find the button.
		inflater.inflate(R.layout.category_footer_bar, this);

		mConfigBtn = (ImageButton)findViewById(R.id.footer_config_button);
	
		mLogEnableCounter = 0;
		
		mConfigBtn.setOnClickListener(this);
		
	}
	
	
	/**
	 * Sets the callback class for the CategoryFooterBar.
	 * @param listener The implementation of a CategoryFootBarListener.
	 */
	public void setListener(CategoryFootBarListener listener) {
		// onClick calls the listener directly, so set it before the bar can be clicked.
		mListener = listener;
	}
	
	
	
	/**
	 *  Handles all CategoryFooterBar click events.
	 */
	public void onClick(View v) {
		
		switch(v.getId()) {
			case R.id.footer_config_button:
				//Sets the configuration.
				mListener.configClicked();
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
		
		// CLEAR_TOP finishes any activities above an existing configuration screen in the task
		// instead of stacking another one on top.
		Intent i = new Intent(activity, MyConfigurationActivity.class);
		
		//Flags.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// overridePendingTransition has to come right after startActivity to apply to this
		// transition.
		activity.startActivity(i);
		
		// Sets the screen animation.
        activity.overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
	}
	
}
