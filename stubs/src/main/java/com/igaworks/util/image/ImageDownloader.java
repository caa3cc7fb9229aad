// Stand-in for the core framework's ImageDownloader: takes a bitmap from its named cache, or fetches
// it with HttpURLConnection off the main thread, and delivers it on the main thread to the callback,
// which keeps a fetched bitmap in the cache it was given.
package com.igaworks.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.igaworks.impl.InternalAction;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {

	private final LruCache<String, Bitmap> cache;

	public ImageDownloader(Context context, String cacheName) {
		cache = ImageCacheFactory.getInstance().get(cacheName);
	}

	/**
	 * The library passes null for view, defaultImage and progress; they are not used here.
	 */
	public void download(final String url, Object view, Object defaultImage, Object progress, final ImageDownloadAsyncCallback callback) {
		final Bitmap cached = cache.get(url);
		if (cached != null) {
			deliver(callback, cached);
			return;
		}

		InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					InputStream in = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					Log.e("IGAW_QA", "ImageDownloader Error: " + e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				deliver(callback, bitmap);
			}
		});
	}

	private void deliver(final ImageDownloadAsyncCallback callback, final Bitmap bitmap) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(bitmap);
			}
		});
	}
}
