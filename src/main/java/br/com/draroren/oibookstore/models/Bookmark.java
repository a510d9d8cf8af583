/*
 * A bookmark at a fixed page position kept as a double, with a mutable index and description; the
 * shorter constructors delegate to the full one, passing index 0 and, when no description is
 * given, null.
 */
package br.com.draroren.oibookstore.models;

public final class Bookmark {
	private long mIndex;
	private String mDescription;

	private final double mPage;

	public Bookmark(double page) {
		this(0, null, page);
	}

	public Bookmark(String description, double page) {
		this(0, description, page);
	}

	public Bookmark(long index, String description, double page) {
		mIndex = index;
		mDescription = description;
		mPage = page;
	}

	public final long getIndex() {
		return mIndex;
	}

	public final void setIndex(long index) {
		mIndex = index;
	}

	public final String getDescription() {
		return mDescription;
	}

	public final void setDescription(String description) {
		mDescription = description;
	}

	public final double getPage() {
		return mPage;
	}
}
