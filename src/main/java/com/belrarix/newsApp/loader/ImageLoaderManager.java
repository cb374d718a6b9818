/*
 * Shows images in ImageViews. Thumbnails come from an in-memory map keyed by URL hash or are built
 * by a job on a three-thread pool, and full images always go to the pool. Jobs call back on pool
 * threads, and a result is posted to the view's activity UI thread only while the view's tag still
 * equals the URL, so a reused view does not get a stale image. The constructor also starts a
 * Volley request queue and image loader with a disk cache, exposed as public fields. Paths and
 * thumbnail sizes are static fields set by the constructor, so the static display methods call
 * getSingleton before those values are read as arguments.
 */
package com.belrarix.newsApp.loader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.newsApp;
import com.belrarix.newsApp.utils.Utils;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton class to show/downolad images from a runnable and set it to a ImageView when it's downloaded
 *
 */
public class ImageLoaderManager implements BaseImageLoaderRunnable.ImageLoaderListener {
	private static final boolean verbose = false;
	public static final String LOG_TAG = "ILM";

	public enum ImageType {
		NEWS_LIST, NEWS_DETAIL, MEDIA_LIST, SEARCH_LIST
	};

	public static final int SEARCH_ID = -1;

	// 25MB disk cache for volley
	private static final int DEFAULT_DISK_USAGE_BYTES = 25 * 1024 * 1024;
	/**
	 * Static fields assigned in the constructor; the images directory is created if missing, and
	 * the result of mkdirs is not checked.
	 */
	private static String mBaseDir, mSystemCacheDir;
	// Thumbnails sizes
	private static int mThumbSize; // Thumbnails for news lists
	private static int mThumbMediaSize; // Thumbnails for media lists (Up size is twice the value) 

	private static ImageLoaderManager _singleton = null;
	private SparseArray<Bitmap> mCache;

	private LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Three fixed threads over an unbounded queue: jobs beyond three wait in order and are never
	 * rejected for capacity.
	 */
	private ThreadPoolExecutor mPoolExecutor = new ThreadPoolExecutor(3, 3, 0, TimeUnit.SECONDS, mQueue);

	public com.android.volley.toolbox.ImageLoader mImageLoader;
	public RequestQueue mVolleyQueue;

	/**
	 * Not synchronized; the context of the first call sets the directories and sizes.
	 */
	public static ImageLoaderManager getSingleton(Context c) {
		if (_singleton == null) {
			_singleton = new ImageLoaderManager(c);
		}

		return _singleton;
	}


	public ImageLoaderManager(Context c) {
		mBaseDir = Utils.getExternalAppPath();
		if (mBaseDir == null)
			mBaseDir = c.getFilesDir().getAbsolutePath() + File.separator;
		// Originals are stored as images/<url hash> and thumbnails as <cache dir>/thmb_<url hash>;
		// for example, hash 12345 gives images/12345 and thmb_12345.
		mBaseDir += "images";

		File baseFile = new File(mBaseDir);
		if (!baseFile.exists()) {
			// try to create the dir if it doesn't exist
			baseFile.mkdirs();
		}
		
		mSystemCacheDir = c.getCacheDir().toString();
		if (mSystemCacheDir == null)
			mSystemCacheDir = mBaseDir;
		
		Network network = new BasicNetwork(new HurlStack());
		// The Volley disk cache has its own folder: at start it deletes every file it cannot read
		// as its entry, which the originals the runnables store by URL hash in baseDir would be.
		DiskBasedCache diskBasedCache = new DiskBasedCache(new File(mSystemCacheDir, "volley"), DEFAULT_DISK_USAGE_BYTES);
		mVolleyQueue = new RequestQueue(diskBasedCache, network);
		mVolleyQueue.start();
		mImageLoader = new com.android.volley.toolbox.ImageLoader(mVolleyQueue, new BitmapLruCache());
		
		mThumbSize = c.getResources().getDimensionPixelSize(R.dimen.thumbnail_width);
		mThumbMediaSize = c.getResources().getDimensionPixelSize(R.dimen.thumbnail_media_size);
		// Media thumbnails use twice the resource dimension, so 100 px gives a 200 by 200
		// thumbnail.
		mThumbMediaSize *= 2;
		mCache = new SparseArray<Bitmap>();
	}

	/**
	 * The size argument is ignored in favour of the square size from resources, and true makes the
	 * job also save the downloaded original.
	 */
	public static boolean displayNewsThumbnail(String url, ImageView iv, int size) {
		return ImageLoaderManager.getSingleton(newsApp.getInstance()).displayThumbnail(url, iv, true, mThumbSize, mThumbSize);
	}

	public static boolean displayMediaThumbnail(String url, ImageView iv, int size) {
		return ImageLoaderManager.getSingleton(newsApp.getInstance()).displayThumbnail(url, iv, false, mThumbMediaSize, mThumbMediaSize);
	}

	/**
	 * Returns true when the view was set from memory at once; false means a job was queued and the
	 * view is updated later, if its tag still matches.
	 */
	synchronized boolean displayThumbnail(String imageUrl, ImageView iv, boolean alwaysOriginal, int newWidth, int newHeight) {
		int id = imageUrl.hashCode();
		int index = mCache.indexOfKey(id);
		if (index >= 0) {
			iv.setImageBitmap(mCache.valueAt(index));
			iv.setVisibility(View.VISIBLE);

			return true;
		} else {
			ThumbnailLoaderRunnable iLoader = new ThumbnailLoaderRunnable(id, imageUrl, mBaseDir + "/" + id, mSystemCacheDir + "/thmb_" + id, alwaysOriginal, newWidth, newHeight, iv);
			iLoader.setListener(this);
			mPoolExecutor.execute(iLoader);

			return false;
		}
	}

	public static void displayDetailImage(String url, ImageView iv) {
		ImageLoaderManager.getSingleton(newsApp.getInstance()).displayImage(url, iv);
	}

	void displayImage(String imageUrl, ImageView iv) {
		// Full images never enter the memory map, so each call queues a job that reads or
		// downloads the original.
		ImageLoaderRunnable iLoader = new ImageLoaderRunnable(imageUrl.hashCode(), imageUrl, mBaseDir + "/" + imageUrl.hashCode(), iv);
		iLoader.setListener(this);
		mPoolExecutor.execute(iLoader);
	}

	/** Runs on a pool thread, so mCache is only touched under the lock displayThumbnail takes. */
	@Override
	public synchronized void onThumbnailLoaded(int id, String url, ImageView iv, Bitmap b) {
		// The view is updated before the bitmap is cached, and the bitmap is cached even when the
		// view no longer wants it.
		onBitmapLoaded(id, url, iv, b);
		mCache.put(id, b);
	}
	
	@Override
	public void onBitmapLoaded(int id, String url, ImageView iv, Bitmap b) {
		if (iv != null) {
			// The tag holds the URL the view currently wants; a view with no tag, or a null
			// bitmap, is left unchanged.
			String tag = (String) iv.getTag();

			if (tag != null) {
				if (tag.equalsIgnoreCase(url) && b != null) {
					BitmapDisplayer bd = new BitmapDisplayer(b, iv, url);
					// The cast throws ClassCastException if the view's context is not an Activity;
					// posting is needed because views may only be changed on the UI thread.
					Activity a = (Activity)iv.getContext();
					a.runOnUiThread(bd);
				}
			}
		}
	}

	@Override
	public void onError(BaseImageLoaderRunnable iLoader) {
	}

	class BitmapDisplayer implements Runnable {
		Bitmap mBitmap;
		ImageView mImageView;
		String mUrl;

		public BitmapDisplayer(Bitmap b, ImageView iv, String url) {
			mBitmap = b;
			mImageView = iv;
			mUrl = url;
		}

		public void run() {
			// The tag is checked again on the UI thread, since the view may have been bound to
			// another URL between posting and running.
			String tag = (String) mImageView.getTag();

			if (mImageView != null && mUrl.equalsIgnoreCase(tag)) {
				mImageView.setImageBitmap(mBitmap);
				mImageView.setVisibility(View.VISIBLE);
			}
		}
	}
}
