/*
 * Plain holder that pairs a category title with its library books; setBooks keeps the caller's
 * list reference, not a copy.
 */
package br.com.draroren.oibookstore.models.book;

import java.util.List;

public final class RecommendedCategory {
	
	private String title;
	private List<LibraryBook> books; 

	public String getTitle() {
		return title;
	}

	public void setTitle( String mTitle ) {
		this.title = mTitle;
	}

	public List<LibraryBook> getBooks() {
		return books;
	}

	public void setBooks( List<LibraryBook> mBooks ) {
		this.books = mBooks;
	}	
	
}
