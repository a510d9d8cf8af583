/*
 * A horizontal row showing a category title and one cover tile per book. The generated subclass
 * RecommendedBooksCategory_ binds the two view fields when it is built, and both setters need
 * those fields.
 */
package br.com.draroren.oibookstore.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.book.LibraryBook;

import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;

@EViewGroup(R.layout.horizontal_book_list)
public class RecommendedBooksCategory extends LinearLayout {
	@ViewById
	protected LinearLayout categoryBooksList;
	@ViewById
	protected TextView categoryTitle;
	
	//Context
	private Context mContext;
	
	public RecommendedBooksCategory(Context context) {
		super(context);
		
		this.mContext = context;
	}
	
	public void setCategoryBooksList(List<LibraryBook> categoryBooksList) {
		// Each call appends tiles and never clears earlier ones, so two calls show both lists; an
		// empty list adds nothing.
		for(int i = 0; i < categoryBooksList.size(); i++) {
			// The tile is built through its generated subclass so its layout is inflated and its
			// fields bound; setBook must run before setImage because setImage reads the book's
			// free flag.
			RecommendedBooksItem listItem = RecommendedBooksItem_.build(mContext);
			listItem.setBook(categoryBooksList.get(i));
			listItem.setImage(categoryBooksList.get(i).getCoverImageURL());
			
			this.categoryBooksList.addView(listItem);
		}
	}

	public void setCategoryTitle(String categoryTitle) {
		this.categoryTitle.setText(categoryTitle);
	}	
}
