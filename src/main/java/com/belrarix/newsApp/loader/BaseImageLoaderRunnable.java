/*
 * Holds what one image-loading job needs, plus the download, save and crop steps that subclasses'
 * run methods share; results go back through the listener, which must be set before the job runs.
 * The view is held softly, so getView can return null once the view has been collected.
 */
package com.belrarix.newsApp.loader;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.belrarix.newsApp.utils.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;

public abstract class BaseImageLoaderRunnable implements Runnable {
	protected int mId;
	protected String mUrl;
	protected String mFilePath;
	protected SoftReference<ImageView> mImageView;
	
	protected ImageLoaderListener mListener;
	
	public BaseImageLoaderRunnable(int id, String url, String path, ImageView iv) {
		mId = id;
		mUrl = url;
		mFilePath = path;
		mImageView = new SoftReference<ImageView>(iv);
	}
	
	public void setListener(ImageLoaderListener listener) {
		mListener = listener;
	}

	public ImageView getView() {
		return mImageView.get();
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * An IllegalStateException from the download is logged and turned into null, so callers must
	 * treat null as a failed download apart from the IOException case.
	 */
	protected Bitmap downloadBitmap(String url) throws IOException {
		Log.i(ImageLoaderManager.LOG_TAG, "ILM Url downloaded: "+url);
		Bitmap b = null;
		try {
			b = BitmapUtils.downloadBitmap(url);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		return b;
	}
	
	protected void saveBitmapToFile(File f, Bitmap b) throws FileNotFoundException {
		BitmapUtils.saveBitmapToFile(f, b);
	}
	
	protected Bitmap cropBitmap(Bitmap b) {
		return BitmapUtils.cropBitmap(b);
	}
	
	@Override
	public abstract void run();
	
	
	interface ImageLoaderListener {
		void onThumbnailLoaded(int id, String url, ImageView iv, Bitmap b);
		void onBitmapLoaded(int id, String url, ImageView iv, Bitmap b);
		void onError(BaseImageLoaderRunnable iLoader);
	}
}
