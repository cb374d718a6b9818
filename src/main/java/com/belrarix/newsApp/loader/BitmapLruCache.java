/*
 * Keys bitmaps by URL for Volley's ImageLoader; LruCache evicts the least recently used entries
 * once the kilobyte total passes the limit.
 */
package com.belrarix.newsApp.loader;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of Volley's ImageLoader: the most recently used bitmaps, up to an eighth of the
 * memory the VM may use, counted in kilobytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruCache() {
		super(getDefaultLruCacheSize());
	}

	private static int getDefaultLruCacheSize() {
		// For example, a 64 MB heap gives 65536 KB and a limit of 8192 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		return maxMemory / 8;
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Bitmaps under 1 KB count as 0, so they do not add to the limit.
		return value.getRowBytes() * value.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
