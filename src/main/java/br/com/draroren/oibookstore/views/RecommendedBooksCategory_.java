/*
 * Generated subclass that inflates horizontal_book_list into the row and binds categoryTitle and
 * categoryBooksList. build creates an instance and calls onFinishInflate itself, because a view
 * created in code gets no inflation callback, so the fields are ready when build returns.
 */
package br.com.draroren.oibookstore.views;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.draroren.oibookstore.R;

public final class RecommendedBooksCategory_
	extends RecommendedBooksCategory
{

	private Context context_;
	private boolean mAlreadyInflated_ = false;

	public RecommendedBooksCategory_(Context context) {
		super(context);
		init_();
	}

	private void init_() {
		context_ = getContext();
		if (context_ instanceof Activity) {
		}
	}

	private void afterSetContentView_() {
		categoryTitle = ((TextView) findViewById(R.id.category_title));
		categoryBooksList = ((LinearLayout) findViewById(R.id.category_books_list));
	}

	public void onFinishInflate() {
		// The flag limits inflating and binding to the first call, so later calls do not add a
		// second copy of the layout.
		if (!mAlreadyInflated_) {
			mAlreadyInflated_ = true;
			inflate(getContext(), R.layout.horizontal_book_list, this);
			afterSetContentView_();
		}
		super.onFinishInflate();
	}

	public static RecommendedBooksCategory build(Context context) {
		RecommendedBooksCategory_ instance = new RecommendedBooksCategory_(context);
		instance.onFinishInflate();
		return instance;
	}

}
