/*
 * Holds app-wide view settings for the user's books: a sort mode stored as a radio button id,
 * defaulting to the recent option, and a presentation flag defaulting to true.
 */
package br.com.draroren.oibookstore.models.book;

import br.com.draroren.oibookstore.R;

public class MyBooksVisualization {
	
	private static MyBooksVisualization INSTANCE = null;
	
	//holds the sort mode of my books.
	private int mSortMyBooks = R.id.rbtn_recent;//defaults.
	//holds the presentation type of my books.
	private boolean mPresentationType = true;//defaults.
	
	private MyBooksVisualization(){
		
	}
	
	/**
	 * Lazily creates the one shared instance; synchronized so that concurrent first calls all get
	 * the same object.
	 */
	public static synchronized MyBooksVisualization getInstance(){
		if( INSTANCE == null ){
			INSTANCE = new MyBooksVisualization();
		}
		return INSTANCE;
	}
	
	public int getSortMyBooks(){
		return mSortMyBooks;
	}
	
	public void setSortMyBooks( int value ){
		mSortMyBooks = value;
	}

	public boolean isPresentationType() {
		return mPresentationType;
	}

	public void setPresentationType(boolean mPresentationType) {
		this.mPresentationType = mPresentationType;
	}

}
