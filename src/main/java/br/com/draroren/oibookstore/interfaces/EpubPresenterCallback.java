/*
 * Extends PresenterCallback with two WebViews: one for content, one for page calculation.
 */
package br.com.draroren.oibookstore.interfaces;

import android.webkit.WebView;

public interface EpubPresenterCallback extends PresenterCallback {
	public WebView getContentView();

	public WebView getPageCalculeView();
}
