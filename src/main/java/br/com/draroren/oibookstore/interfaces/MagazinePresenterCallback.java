/*
 * Extends PresenterCallback with one method that hands a LocalMagazine to the implementer.
 */
package br.com.draroren.oibookstore.interfaces;

import br.com.draroren.oibookstore.models.magazine.LocalMagazine;

public interface MagazinePresenterCallback extends PresenterCallback {
	public void setMagazineContent(LocalMagazine magazine);
}
