/*
 * Loads a full image for one view: it decodes the original saved at the file path, or downloads
 * the image and saves it there, then reports the bitmap through the listener.
 */
package com.belrarix.newsApp.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageLoaderRunnable extends BaseImageLoaderRunnable {
	
	public ImageLoaderRunnable(int id, String url, String filePath, ImageView iv) {
		super(id, url, filePath, iv);
	}

	@Override
	public void run() { 
		Bitmap b=null;
		
		// Try to open file, if not exists or failed to decode, download original image
		File f = new File(mFilePath);
		if(f.exists()) {
			b = BitmapFactory.decodeFile(mFilePath);
			
			if(b==null) {
				// An undecodable file is deleted so the download below writes it afresh.
				f.delete();
			}
		}
		
		if(b==null) {
			try {
				b = downloadBitmap(mUrl);
				// A null download returns without calling onError, so the listener hears nothing.
				if(b==null) {
					// Download failed
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(mListener != null) {
					mListener.onError(this);
				}
				return;
			}

			// Save original image to disk
			try {
				saveBitmapToFile(f, b);
			} catch(FileNotFoundException e) {
				e.printStackTrace();
				if(mListener != null) {
					mListener.onError(this);
				}
				return;
			}
		}
		
		if(mListener != null) {
			mListener.onBitmapLoaded(mId, mUrl, getView(), b);
		}
	}

}
