/*
 * Keeps the reader's display settings (text size, brightness, colour theme) in one process-wide
 * instance backed by the "readerPreferences" SharedPreferences file. init must run before the
 * getters and setters, since it stores the Context and loads each saved value; until then the
 * getters return 0 or null. Setters update the in-memory value and write it through
 * Utils.commitPrefChanges only when it changes, and the font-size bounds depend on the screen
 * measured in init.
 */
package br.com.draroren.oibookstore.models.book;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.util.Utils;

import com.draroren.corelibrary.util.DeviceUtil;
import com.draroren.corelibrary.util.VLog;

public class BookConfigContext {
	private static final String TAG = "BookConfigContext";

	private static BookConfigContext INSTANCE;
	
	private static final String PREFERENCES_READER = "readerPreferences";
	private static final String PREFERENCE_KEY_TEXT_SIZE = "textSize";
	private static final String PREFERENCE_KEY_ALIGNMENT = "textAlignment";
	private static final String PREFERENCE_KEY_THEME = "theme";
	private static final String PREFERENCE_KEY_BRIGHTNESS = "brightness";
	
	private static final int MIN_BRIGHTNESS_VALUE = 127;
	private static final int MAX_BRIGHTNESS_VALUE = 255;
	
	/**
	 * These bounds are static and overwritten by initFontSize on each init; the 4-point step never
	 * changes.
	 */
	private static int DEFAULT_TEXT_SIZE = 16;
	private static int TEXT_SIZE_LARGEST = 60;
	private static int TEXT_SIZE_SMALLEST = 4;
	private static int TEXT_VARIATION_VALUE = 4;
		
	private int mCurrentTextSize;
	private int mCurrentBrightness;
	private Alignment mCurrentAlignment;
	private Theme mCurrentTheme;
	
	private SharedPreferences mSharedPreferences;
	private Context mContext;
	
	/**
	 * The ordinal is what gets saved, so reordering these constants changes which theme existing
	 * saved values select.
	 */
	public enum Theme {
		FONT_BLACK_BKG_WHITE(R.id.rbtn_theme_white, "white", R.color.white, R.color.black), 
		FONT_WHITE_BKG_BLACK(R.id.rbtn_theme_black, "black", R.color.black, R.color.white),
		FONT_BLACK_BKG_SEPIA(R.id.rbtn_theme_sepia, "sepia", R.color.sepia, R.color.black);

		private final int resource;
		private final String style;
		private final int color;
		private final int textColor;

		Theme(int resource, String style, int color, int textColor){
			this.resource = resource;
			this.style = style;
			this.color = color;
			this.textColor = textColor;
		}
		
		public int getColorResource() {
			return color;
		}

		public int getTextColorResource() {
			return textColor;
		}
		
		public int getBackgroundColor(Context context) {
			return context.getResources().getColor(color); 
		}

		public String getBackgroundColorString(Context context) {
			return colorStringFormat(getBackgroundColor(context));
		}
		
		public int getTextColor(Context context) {
			return context.getResources().getColor(textColor); 
		}
		
		public String getTextColorString(Context context) {
			return colorStringFormat(getTextColor(context));
		}
		
		private String colorStringFormat(int colorCode) {
			// toHexString gives up to 8 digits including alpha; padding to 6 keeps low values
			// whole, e.g. 0x0000FF becomes "0000FF" and opaque white 0xFFFFFFFF becomes
			// "FFFFFFFF", then "FFFFFF".
			String colorString = String.format("%6s", Integer.toHexString(colorCode)).replace(' ', '0').toUpperCase();
			colorString = colorString.substring(Math.max(0,  colorString.length() - 6)); // keep only the 6 RGB digits, dropping alpha
			
			return colorString;
		}
	}
	
	private enum Alignment {
		LEFT(R.id.rbtn_align_left,"left"),
		JUSTIFY(R.id.rbtn_align_justify,"justify");
	
		private final int resource;
		private final String jsFunc;

		Alignment(int resource, String jsFunc){
			this.resource = resource;
			this.jsFunc = jsFunc;
		}	
	}

	private BookConfigContext() {	
	}
	
	public static synchronized BookConfigContext getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new BookConfigContext();
		}
		return INSTANCE;
	}
	
	public void init(Context context) {
		mContext = context;
		
		mSharedPreferences = mContext.getSharedPreferences(PREFERENCES_READER, Context.MODE_PRIVATE);
		
		// font size config
		initFontSize();
		
		// brightness config
		initBrightness();
		
		// theme config
		initTheme();
	}
	
	// Font size
	private void initFontSize() {
		Display display = DeviceUtil.getDisplay(mContext);
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// Both dimensions must be under the limits: 480x800 fails the first test (width not under
		// 480) and passes the second, giving default 20 and range 12 to 64, while 800x480 falls to
		// the last branch since 800 is not under 720.
		if (width < 480 && height < 640) { // HVGA or QVGA
			VLog.d(TAG, "Small font size");
			DEFAULT_TEXT_SIZE = 12;
			TEXT_SIZE_LARGEST = 60;
			TEXT_SIZE_SMALLEST = 4;
		} else if (width < 720 && height < 960){ // WVGA
			VLog.d(TAG, "Normal font size");
			DEFAULT_TEXT_SIZE = 20;
			TEXT_SIZE_LARGEST = 64;
			TEXT_SIZE_SMALLEST = 12;
		} else { // WXGA
			VLog.d(TAG, "Large font size");
			DEFAULT_TEXT_SIZE = 24;
			TEXT_SIZE_LARGEST = 72;
			TEXT_SIZE_SMALLEST = 16;
		}

		// A saved size wins over the new default and is not clamped to the new range.
		mCurrentTextSize = mSharedPreferences.getInt(PREFERENCE_KEY_TEXT_SIZE, DEFAULT_TEXT_SIZE);
	}

	public int getFontSize() {
		return mCurrentTextSize;
	}

	public boolean isMinFontSize() {
		// True while the size is still above the smallest, i.e. while decreaseFontSize would still
		// change it.
		return mCurrentTextSize > TEXT_SIZE_SMALLEST;
	}

	public boolean isMaxFontSize() {
		// True while the size is below the largest, i.e. while increaseFontSize would still change
		// it.
		return mCurrentTextSize < TEXT_SIZE_LARGEST;
	}

	public boolean increaseFontSize() {
		boolean sizeChanged = false;
		
		// The bound is checked before stepping: with largest 64, a size of 60 goes to 64 and the
		// next call returns false without writing.
		if(mCurrentTextSize < TEXT_SIZE_LARGEST)
		{
			mCurrentTextSize += TEXT_VARIATION_VALUE;
			Utils.commitPrefChanges(mContext, PREFERENCES_READER, PREFERENCE_KEY_TEXT_SIZE, mCurrentTextSize);
			sizeChanged = true;
		}

		return sizeChanged;

	}

	public boolean decreaseFontSize() 
	{
		boolean sizeChanged = false;

		if(mCurrentTextSize > TEXT_SIZE_SMALLEST)
		{
			mCurrentTextSize -= TEXT_VARIATION_VALUE;
			Utils.commitPrefChanges(mContext, PREFERENCES_READER, PREFERENCE_KEY_TEXT_SIZE, mCurrentTextSize);
			sizeChanged = true;
		}

		return sizeChanged;
	}
	// ~Font size

	private void initBrightness() {
		mCurrentBrightness = mSharedPreferences.getInt(PREFERENCE_KEY_BRIGHTNESS, MAX_BRIGHTNESS_VALUE);
	}

	public float getBrightnessProgress(int progress) {
		// Progress 0 gives 127/255, about 0.498, and progress 128 gives 1.0.
		return (MIN_BRIGHTNESS_VALUE + progress)/(float)MAX_BRIGHTNESS_VALUE;
	}
	
	public int getBrightness()
	{
		return mCurrentBrightness;
	}

	public boolean setBrightness(int value) {
		boolean result = false;
		
		if(mCurrentBrightness != value) {
			mCurrentBrightness = value;
			Utils.commitPrefChanges(mContext, PREFERENCES_READER, PREFERENCE_KEY_BRIGHTNESS, mCurrentBrightness);
			result = true;
		}
		
		return result;
	}
	
	// Theme
	public void initTheme() {
		// Ordinal 0, the white-background theme, is the default; a stored number matching no
		// ordinal leaves mCurrentTheme unchanged, null on first load.
		int themePrefValue = mSharedPreferences.getInt(PREFERENCE_KEY_THEME, 0);
		
		for(Theme theme : Theme.values()) {
			if(theme.ordinal() == themePrefValue) {
				mCurrentTheme = theme;
				break;
			}
		}
	}
	
	public Theme getTheme() {
		return mCurrentTheme;
	}
	
	public boolean setTheme(Theme theme) {
		boolean result = false;
		
		if(theme != null && mCurrentTheme != theme) {
			mCurrentTheme = theme;
			Utils.commitPrefChanges(mContext, PREFERENCES_READER, PREFERENCE_KEY_THEME, mCurrentTheme.ordinal());
			result = true;
		}
		
		return result;
	}
}
