package com.belrarix.newsApp.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Order: saved thumbnail, saved original, download. The result is then sized to the thumbnail
 * dimensions and sent to the listener.
 */
public class ThumbnailLoaderRunnable extends BaseImageLoaderRunnable {
	private String mThmbFilePath;
	private boolean mSaveOriginal;
	private int mThmbWidht, mThmbHeight;
	
	public ThumbnailLoaderRunnable(int id, String url, String path, String thmbPath, boolean saveOriginal, int thmbWidth, int thmbHeight, ImageView iv) {
		super(id, url, path, iv);
		mThmbFilePath = thmbPath;
		mSaveOriginal = saveOriginal;
		mThmbWidht = thmbWidth;
		mThmbHeight = thmbHeight;
	}

	@Override
	public void run() { 
		Bitmap b=null;
		
		// Check if Thumbnail exists and it's decodable. If not, will download a new image
		File f = new File(mThmbFilePath);
		if(f.exists()) {
			b = BitmapFactory.decodeFile(mThmbFilePath);
			if(b!=null) {
				if(mListener != null) {
					mListener.onThumbnailLoaded(mId, mUrl, getView(), b);
				}
				return;
			}
			else {
				f.delete();
			}
		}
		
		// Try to open original file, if not exists or failed to decode, download original image
		f = new File(mFilePath);
		if(f.exists()) {
			b = BitmapFactory.decodeFile(mFilePath);
			
			if(b==null) {
				f.delete();
			}
		}
		
		if(b==null) {
			try {
				b = downloadBitmap(mUrl);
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

			//Save original picture 
			if(mSaveOriginal) {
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
		}
		
		//Check sizes to resize
		Bitmap thumb=null;
		
		// Both sides are at least the target size: crop, then scale to exactly the target. Only
		// this branch writes the thumbnail file, so smaller images are rebuilt on every call.
		if(b.getWidth()>=mThmbWidht && b.getHeight()>=mThmbHeight) {
			Bitmap cropB = cropBitmap(b);
			thumb = Bitmap.createScaledBitmap(cropB, mThmbWidht, mThmbHeight, true);
			// Source bitmaps are recycled here, and only thumb may be used after this point. A
			// bitmap that already has the size comes back itself, and is not recycled then.
			if(b != thumb) b.recycle();
			if(cropB != thumb) cropB.recycle();
			
			if(thumb==null) {
				//Should never be null, but avoid NullPointerException :P
				if(mListener != null) {
					mListener.onError(this);
				}
				return;
			}else{
				File fileThmb = new File(mThmbFilePath);
				try {
					saveBitmapToFile(fileThmb, thumb);
				} catch(FileNotFoundException e) {
					e.printStackTrace();
					if(mListener != null) {
						mListener.onError(this);
					}
					return;
				}
			}
			
		} else {
			Bitmap tmp;
			if(b.getWidth()<mThmbWidht && b.getHeight()<mThmbHeight) {
				//Too small image, we resize it to size and crop it
				tmp = Bitmap.createScaledBitmap(b, mThmbWidht, mThmbHeight, true);
				// The shorter side is scaled to the target, e.g. 50x80 with a 100x100 target:
				// newHeight = 80*100/50 = 160, giving 100x160 before cropping.
				if(b.getWidth()<=b.getHeight()){
					//width is the shortest side
					int newHeight = (int)((float)b.getHeight()*mThmbWidht/b.getWidth());
					tmp = Bitmap.createScaledBitmap(b, mThmbWidht, newHeight, true);
				}else{
					//height is the shortest side
					int newWidth = (int)((float)b.getWidth()*mThmbHeight/b.getHeight());
					tmp = Bitmap.createScaledBitmap(b, newWidth, mThmbHeight, true);
				}
				
			} else if(b.getHeight()<mThmbHeight) {
				//Too low image, we resize height and crop it
				int newWidth = (int)((float)b.getWidth()*mThmbHeight/b.getHeight());
				tmp = Bitmap.createScaledBitmap(b, newWidth, mThmbHeight, true);
			}else {
				//Too thin image, we resize width and crop it
				int newHeight = (int)((float)b.getHeight()*mThmbWidht/b.getWidth());
				tmp = Bitmap.createScaledBitmap(b, mThmbWidht, newHeight, true);
			}
			// The final size here comes from cropBitmap; it is not scaled again to the exact
			// target.
			thumb = cropBitmap(tmp);
			
			//Remove Bitmaps from memory (a square tmp is itself the crop, so it stays)
			if(tmp != thumb) tmp.recycle();
			b.recycle();
		}
		
		if(mListener != null) {
			mListener.onThumbnailLoaded(mId, mUrl, getView(), thumb);
		}
		
		System.gc();
	}

	
}
