/*
 * Generated subclass that inflates horizontal_list_item into the tile and binds image,
 * freeBookIndicator and progress, the fields setImage uses. build creates the tile and calls
 * onFinishInflate directly, since a view made in code gets no inflation callback, so the fields
 * are set before build returns.
 */
package br.com.draroren.oibookstore.views;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.draroren.oibookstore.R;

public final class RecommendedBooksItem_
	extends RecommendedBooksItem
{

	private Context context_;
	private boolean mAlreadyInflated_ = false;

	public RecommendedBooksItem_(Context context) {
		super(context);
		init_();
	}

	private void init_() {
		context_ = getContext();
		if (context_ instanceof Activity) {
		}
	}

	private void afterSetContentView_() {
		image = ((ImageView) findViewById(R.id.horizontal_item_mb));
		freeBookIndicator = ((TextView) findViewById(R.id.free_book_indicator));
		progress = ((ProgressBar) findViewById(R.id.loading_progress));
	}

	public void onFinishInflate() {
		// The flag limits inflating and binding to the first call, so repeated calls do not add
		// the layout twice.
		if (!mAlreadyInflated_) {
			mAlreadyInflated_ = true;
			inflate(getContext(), R.layout.horizontal_list_item, this);
			afterSetContentView_();
		}
		super.onFinishInflate();
	}

	public static RecommendedBooksItem build(Context context) {
		RecommendedBooksItem_ instance = new RecommendedBooksItem_(context);
		instance.onFinishInflate();
		return instance;
	}

}
