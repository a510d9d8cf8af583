/*
 * Callbacks for taps on a magazine edition's cover image or buy button.
 */
package br.com.draroren.oibookstore.models;

import br.com.draroren.oibookstore.models.magazine.Magazine;

public interface onMagazineEditionItemClickListener {

	public void onCoverImageClicked(Magazine magazine);
	
	public void onBuyButtonClicked(Magazine magazine);
	
}
