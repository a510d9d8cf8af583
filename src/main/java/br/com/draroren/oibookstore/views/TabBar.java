package br.com.draroren.oibookstore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.TabBarListener;

import com.draroren.corelibrary.util.VLog;

/**
 * Simple view implementation for the new fixed TabBar component.
 * 
 */
public class TabBar extends LinearLayout implements View.OnClickListener {

	/* (non-Javadoc)
	 * Constants
	 */
	private static final String TAG = "TabBar";
	
	/* (non-Javadoc)
	 * Members
	 */
	private TabBarListener mListener;
	
	/**
	 * Tab indices used here and in tabSelectionChange: 0 is my books, 1 recommended, 2 library.
	 */
	private final Button mMyBooksBtn;
	private final Button mRecommendedBtn;
	private final Button mLibraryBtn;
	

	/**
	 * Creates a new TabBar instance.
	 * @param context
	 * @param attrs
	 */
	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// mListener stays null until setTabBarListener, and onClick calls it directly, so set a
		// listener before the bar can be tapped.
		VLog.d(TAG, "Calling tab bar constructor.");
		
		mListener = null;
		
		// Load and inflate the tab bar layout.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tab_bar, this);
		
		// Get the references to the tab bar buttons.
		mMyBooksBtn = (Button)findViewById(R.id.btn_my_books);
		mRecommendedBtn = (Button)findViewById(R.id.btn_recommended);
		mLibraryBtn = (Button)findViewById(R.id.btn_library);
		
		mMyBooksBtn.setOnClickListener(this);
		mLibraryBtn.setOnClickListener(this);
		mRecommendedBtn.setOnClickListener(this);
	}
	
	
	/**
	 * Set the tab bar listener and deselect/disable the selected tab user is coming from.
	 * @param listener
	 * @param tabSelection The selected tab.
	 */
	public void setTabBarListener(TabBarListener listener, int tabSelection) {
		VLog.d(TAG,"Setting new tab bar listener.");
		mListener = listener;
		
		// Enable all tabs and disable the one selected.
		mMyBooksBtn.setEnabled((tabSelection != 0) ? true : false);
		mRecommendedBtn.setEnabled((tabSelection != 1) ? true : false);
		mLibraryBtn.setEnabled((tabSelection != 2) ? true : false);
	}
	
	
	/**
	 * Handle all click events of the tab bar.
	 */
	public void onClick(View v) {
		VLog.d(TAG,"onClick being called....");
		
		//Reset the button bar.
		mMyBooksBtn.setEnabled(true);
		mRecommendedBtn.setEnabled(true);
		mLibraryBtn.setEnabled(true);
		
		switch (v.getId()) {
		
		case R.id.btn_my_books:
			
			// Disable user selection, enable all other btns.
			mMyBooksBtn.setEnabled(false);
			
			// Change tab.
			mListener.tabSelectionChange(0);
			break;
			
		case R.id.btn_recommended:
			
			// Disable user selection, enable all other btns.
			mRecommendedBtn.setEnabled(false);
			
			// Change tab.
			mListener.tabSelectionChange(1);
			break;
			
		case R.id.btn_library:
			
			// Disable user selection, enable all other btns.
			mLibraryBtn.setEnabled(false);
			
			// Change tab.
			mListener.tabSelectionChange(2);
			break;
		}
	}
}
