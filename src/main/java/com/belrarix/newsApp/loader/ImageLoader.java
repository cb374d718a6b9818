/*
 * Runs one background thread that takes image tasks from a list, decodes each from its file or
 * downloads it to that file first, and hands every result to a listener. When the list is empty,
 * the listener is asked for more; if it returns null, the thread waits on mLock until setQueue or
 * unlockLoader wakes it. setQueue swaps in a new list only while the thread waits; otherwise it
 * flags a requeue that the thread serves through onNeedRequeue. The thread calls the listener
 * without null checks, so it must be set before setQueue starts the thread.
 */
package com.belrarix.newsApp.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ImageLoader {
	/**
	 * Keyed by URL hash code, so URLs with equal hashes share one entry; cacheBitmap keeps the
	 * first bitmap stored for a key.
	 */
	private SparseArray<Bitmap> mCache = new SparseArray<Bitmap>();
	private static ImageLoader _singleton=null;
	private static final String LOG_TAG = "ILT";
	private ImageLoaderListener mListener;
	PhotosLoader photoLoaderThread = new PhotosLoader();
	private boolean mLocked;
	/**
	 * Replaced rather than changed in place by setQueue and the thread, so size and removal lock
	 * on whichever list object is current at that moment.
	 */
	public ArrayList<ImageLoaderClass> mQueue = new ArrayList<ImageLoaderClass>();
	private Object mLock = new Object();
	private boolean mNeedRequeue = false;
	
	/**
	 * Creates one instance lazily without synchronization; the constructor does not use the
	 * context it gets.
	 */
	public static ImageLoader getSingleton(Context c) {
		if(_singleton==null) {
			_singleton = new ImageLoader(c);
		}
		
		return _singleton;
	}
	
	public ImageLoader(Context c) {
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
	}
	
	public void setImageLoaderListener(ImageLoaderListener listener) {
		mListener = listener;
	}
	
	public void cacheBitmap(Bitmap b, String url) {
		if(b!= null && url!=null) {
			int id = url.hashCode();
			int index = mCache.indexOfKey(id);
			if(index<0) {
				mCache.put(id, b);
			}
		}
	}
	
	public Bitmap getCache(String url) {
		if(url != null) {
			return mCache.get(url.hashCode());
		}
		
		return null;
	}

	
	public boolean isLocked()
    {
        return mLocked;
    }

    public void unlockLoader()
    {
        synchronized (mLock) {
            mLock.notifyAll();
        }       
    } 
    
    /**
     * Returns true only if the thread was waiting, in which case the list is taken and the thread
     * woken; false means the list is dropped and the thread will ask onNeedRequeue instead. The
     * first call starts the thread.
     */
    public boolean setQueue(ArrayList<ImageLoaderClass> solicitudes) {
    	boolean res;
    	
    	synchronized(mLock) {
    		res = mLocked;
    		if (mLocked) {
    			mQueue=solicitudes;
    			mLock.notifyAll();
    		}
    		else {
    			mNeedRequeue=true;
    		}  		
    	}
    	
    	if (photoLoaderThread.getState() == Thread.State.NEW) {
    		photoLoaderThread.start();
        }
    	return res;
    }
    
    
	class PhotosLoader extends Thread {
        public void run() {

        	try {
        		while(true) {
    	        	int qSize;
    	        	
    	        	if (mNeedRequeue)
    	        	{
    	        		Log.i(LOG_TAG, "Asking for Reque");
    	        		// A fresh list comes before anything else, and continue re-checks the
    	        		// flag, which setQueue may have set again meanwhile.
    	        		mQueue = mListener.onNeedRequeue();
    	        		mNeedRequeue=false;
    	        		continue;
    	        	}
    	        	        		
    	        	synchronized(mQueue) {
    	        		qSize = mQueue.size();
    	        	}
    	        	
    				if(qSize==0) {
    					ArrayList<ImageLoaderClass> queue = mListener.onEmptyQueue();
    					// Null means there is no work: the thread sleeps on mLock until setQueue
    					// or unlockLoader notifies it, and mLocked is true only while it sleeps. A
    					// requeue that setQueue flagged before the lock was taken is not slept on.
    					if(queue==null) {
	    	        		synchronized(mLock) {
	    	        			mLocked = true;
	    	        			Log.i(LOG_TAG, "Bloqueado.");
	    	        			if (!mNeedRequeue)
	    	        				mLock.wait();
	    	        			Log.i(LOG_TAG, "Desbloqueado.");
	    	        			mLocked = false;
	    	        		}	
    					}
    					else {
    						mQueue = queue;
    					}
    	        		
    	        	}
    	        	else {
    	        		ImageLoaderClass imageToLoad;

    	        		synchronized(mQueue) {
    	        			// Taking from the head runs the tasks in list order.
    	        			imageToLoad = mQueue.remove(0);
    	        		}
    	
    					Bitmap bmp = null;
    					// The memory cache is only read here; bitmaps reach it through
    					// cacheBitmap.
    					if(imageToLoad.useCache()) {
    						bmp = mCache.get(imageToLoad.getUrl().hashCode());
    					}
    					if(bmp==null) {
    						// getBitmap returns null on failure, and the listener is then called
    						// with a null bitmap.
    						bmp = getBitmap(imageToLoad.getUrl(), imageToLoad.getFileUri());
    					}
    					
    					mListener.onBitmapLoaded(imageToLoad, bmp);
    					// The interrupt is checked only after a task finishes; an interrupt during
    					// wait ends the loop through the catch.
    					if(Thread.interrupted()) {
    						break;
    					}
    				}
        		}
        	} catch(InterruptedException ie) {
				
			}
        }
	}
    

    private Bitmap getBitmap(String url, String fileName) {
		Bitmap bmp = null; 
		if(url != null) {
			// The saved file is tried first, so a URL whose file already exists is not fetched
			// again.
			bmp = getBitmapFromFile(fileName);
			if(bmp == null) {
				Log.d(LOG_TAG,"Descargando" + fileName);
				bmp = getBitmapFromUrl(url, fileName);
			}else{
				Log.d(LOG_TAG,"Desde fichero" + fileName);
			}
			    		
    	}
		
        return bmp;
    }

	/**
	 * Returns null when the file is missing or decodeFile cannot read it.
	 */
	public Bitmap getBitmapFromFile(String filename) {
		Bitmap b = null;
		File f = new File(filename);
		if(!f.exists()) {
			return null;
		}else{
			BitmapFactory.Options options = new BitmapFactory.Options(); 
		    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			b = BitmapFactory.decodeFile(f.getAbsolutePath(),options);
		}
		
		return b;
	}
	
	/**
	 * Downloads with 1.5-second connect and read timeouts and writes the decoded image to filename
	 * as PNG at quality 100. Any exception or an undecodable stream makes the result null.
	 */
	private Bitmap getBitmapFromUrl(String imageUrl, String filename) {
		File f=new File(filename);
		InputStream is = null;
		OutputStream os = null;
		
	    boolean error=false;
		try {
			try {
				URL url=new URL(imageUrl);
				URLConnection connection=url.openConnection();
				connection.setConnectTimeout(1500);
				connection.setReadTimeout(1500);
				is = connection.getInputStream();
				os = new FileOutputStream(f);
				Bitmap b = BitmapFactory.decodeStream(is);
				
				if(b==null)
				{
					error = true;
					Log.e(LOG_TAG, "Error en decarga de imagen "+imageUrl);
				}
				else
					b.compress(Bitmap.CompressFormat.PNG, 100, os);
			} catch (MalformedURLException e) {
				error = true;
				e.printStackTrace();
			} catch (IOException e) {
				error = true;
				e.printStackTrace();
			}
		}
	    finally {
	    	if(is!=null) {
	    		try {
					is.close();
				} catch (IOException e) {	}
	    	}
	    	if(os!=null) {
	    		try {
					os.close();
				} catch (IOException e) {	}
	    	}
	    }
			    
		// On success the bitmap is read back from the saved file rather than returning the decoded
		// stream object.
		if(error)
			return null;
		else
			return getBitmapFromFile(filename);
		
	}

	public interface ImageLoaderListener {
		void onBitmapLoaded(ImageLoaderClass imageTask, Bitmap b);
		ArrayList<ImageLoaderClass> onEmptyQueue();
		ArrayList<ImageLoaderClass> onNeedRequeue();
	}
	
	public interface ImageLoaderClass {
		boolean useCache();
		String getUrl();
		String getFileUri();
	}	

}
