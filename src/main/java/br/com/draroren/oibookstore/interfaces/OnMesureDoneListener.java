/*
 * Callback that receives a measured width and height in a single call.
 */
package br.com.draroren.oibookstore.interfaces;

public interface OnMesureDoneListener {
	public void onMesureDone(int width, int height);
}
