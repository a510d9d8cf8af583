package br.com.draroren.oibookstore.models;

import android.graphics.Bitmap;

import com.draroren.corelibrary.util.VLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The idea behind this class is to provide a basic cache with the capability of
 * storing a definitive amount of entries and also being cautious for large
 * amount of data (though this nature is only for Bitmaps). It is done by
 * overriding the method {@link LinkedHashMap#removeEldestEntry(java.util.Map.Entry)}.
 * <p>
 * The {@link #mCacheMaxSize} is a value set by the object creator that
 * determines the maximum size of the cache. When this size is reached every
 * time a new object is put into the cache, the oldest one is removed from it.
 * Also the {@link #removeEldestEntry()} method is used to determine this.
 * <p>
 * If the data being store in instance of {@link Bitmap} its {@link Bitmap#recycle()} method
 * is called when the entry is removed.
 * 
 * @param <T>
 *            The type of the key.
 * @param <E>
 *            The type of the object.
 */
public final class Cache<T, E> extends LinkedHashMap<T, E> {
	private static final String TAG = "Cache";

	static final long serialVersionUID = 1L;

	/**
	 * The size the maximum size of the cache. If the size of the cache is
	 * reached and a new item is added into the cache the oldest one is removed.
	 */
	private final int mCacheMaxSize;

	public Cache(int cacheSize) {
		// The true flag selects access order, so get() also refreshes an entry, and the eldest is
		// the least recently used, not the first inserted.
		super(cacheSize, 0.75f, true);
		mCacheMaxSize = cacheSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<T, E> eldest) {
		// LinkedHashMap calls this after every insertion, and returning true drops one entry. With
		// a maximum of 2, putting a third key evicts the least recently used one.
		boolean removed = removeEldestEntry();
		if (removed) {
			E value = eldest.getValue();
			// A recycled Bitmap cannot be drawn, so callers must not keep using a cached bitmap
			// after it has been evicted.
			if (value != null && value instanceof Bitmap) {
				VLog.d(TAG, "DBG ->->->->->->->->[ Recycling Bitmap ]<-<-<-<-<-<-<-<-<-<-");
				((Bitmap) value).recycle();
			}
		}
		return removed;
	}

	/**
	 * Custom method to determine if the current size of the cache is above the
	 * maximum size of the cache. Currently it only compares the {@link #size()}
	 * with the {@link #mCacheMaxSize}.
	 * 
	 * @return <code>false</code> if the size of the cache is below the maximum
	 *         size, otherwise <code>true</code>.
	 */
	protected boolean removeEldestEntry() {
		VLog.d(TAG, "DBG - Checking if we need clean cache: " + (size() > mCacheMaxSize));
		return size() > mCacheMaxSize;
	}
}
