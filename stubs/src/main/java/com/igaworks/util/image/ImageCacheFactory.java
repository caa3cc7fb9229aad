// Stand-in for the core framework's ImageCacheFactory: bitmap caches by name, keyed by URL.
package com.igaworks.util.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

public class ImageCacheFactory {

	private static final int CACHE_ENTRIES = 32;

	private static final ImageCacheFactory instance = new ImageCacheFactory();

	private final Map<String, LruCache<String, Bitmap>> caches = new HashMap<String, LruCache<String, Bitmap>>();

	private ImageCacheFactory() {}

	public static ImageCacheFactory getInstance() {
		return instance;
	}

	/**
	 * The cache of that name, made on first use. It keeps the last CACHE_ENTRIES bitmaps.
	 */
	public synchronized LruCache<String, Bitmap> get(String name) {
		LruCache<String, Bitmap> cache = caches.get(name);
		if (cache == null) {
			cache = new LruCache<String, Bitmap>(CACHE_ENTRIES);
			caches.put(name, cache);
		}
		return cache;
	}
}
