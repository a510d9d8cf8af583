/*
 * Callback told a page number and the maximum page count once page counting finishes.
 */
package br.com.draroren.oibookstore.interfaces;

public interface ContextChangeListener {
	public void onPageCountFinished(int pageNumber, int maxPages);
}
