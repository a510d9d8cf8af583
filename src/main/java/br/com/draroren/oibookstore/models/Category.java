/*
 * Immutable pair of a string id and a description, both set once in the constructor and only read
 * afterwards.
 */
package br.com.draroren.oibookstore.models;

public final class Category {
	private final String mId;
	private final String mDescription;

	public Category(String id, String description) {
		mId = id;
		mDescription = description;
	}

	public final String getId() {
		return mId;
	}

	public final String getDescription() {
		return mDescription;
	}
}
