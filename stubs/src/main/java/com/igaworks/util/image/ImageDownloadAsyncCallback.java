// Stand-in for the core framework's ImageDownloadAsyncCallback: receives a downloaded bitmap on the
// main thread and keeps it in the cache it was given.
package com.igaworks.util.image;

import android.graphics.Bitmap;
import android.util.LruCache;

public abstract class ImageDownloadAsyncCallback {

	private final String url;
	private final LruCache<String, Bitmap> cache;

	/**
	 * The library passes null for view and progress; they are not used here.
	 */
	public ImageDownloadAsyncCallback(String url, Object view, LruCache<String, Bitmap> cache, Object progress) {
		this.url = url;
		this.cache = cache;
	}

	/**
	 * Called once on the main thread, with null when the download failed.
	 */
	public abstract void onResultCustom(Bitmap bitmap);

	void onResult(Bitmap bitmap) {
		if (bitmap != null && cache != null) {
			cache.put(url, bitmap);
		}
		onResultCustom(bitmap);
	}
}
