/*
 * Callback with four argument-free events: move down, move up, single tap and page change.
 */
package br.com.draroren.oibookstore.interfaces;

public interface TrackingTouchListener {
	public void onMoveDown();

	public void onMoveUp();

	public void onSingleTap();

	public void onPageChange();
}
