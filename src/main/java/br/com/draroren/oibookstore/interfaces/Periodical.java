/*
 * Extends Content with an edition number and year; its cover URL methods repeat those already
 * declared in Content.
 */
package br.com.draroren.oibookstore.interfaces;

public interface Periodical extends Content {
	public void setEditionNumber(int editionNumber);

	public void setEditionYear(int editionYear);

	public int getEditionNumber();

	public int getEditionYear();

	public String getCoverImageURL();

	public void setCoverImageURL(String coverId);
}
