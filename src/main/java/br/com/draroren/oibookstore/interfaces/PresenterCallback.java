package br.com.draroren.oibookstore.interfaces;

/**
 * Supplies the inputs that page calculation depends on: the root view size and the current font
 * size.
 */
public interface PresenterCallback {
	/**
	 * Retrieves the width and height of the root View for calculate pages
	 * 
	 * @return int[0] == width. <br>
	 *         int[1] == height.
	 */
	public int[] getWidthAndHeight();

	/**
	 * Retrieves the current font size for calculate the amount of pages in a
	 * resource (i.e. chaters of a epub).
	 * 
	 * @return The font size.
	 */
	public int getFontSize();
}
