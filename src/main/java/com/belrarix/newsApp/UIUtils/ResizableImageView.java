package com.belrarix.newsApp.UIUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belrarix.newsApp.R;

/**
 * Clase para jugar con el tamaño de las imagenes en los detalles y que funcione el scaleType=fitXY
 * 
 */
public class ResizableImageView extends ImageView {

	/** Bitmap a mostrar. */
	private Bitmap mBmp;

	/** Ancho de la imagen. */
	private int mWidth = -1;

	/** Alto de la imagen. */
	private int mHeight = -1;
	

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param attrs
	 */
	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Height follows the bitmap's aspect ratio at the given width, so a 400x300 bitmap at
	    // width 800 measures 800x600. Without a usable bitmap the view takes no space.
	    if (mBmp!=null && mBmp.getWidth() > 0 && mBmp.getHeight() > 0){
	        mWidth = MeasureSpec.getSize(widthMeasureSpec);
	        mHeight = mBmp.getHeight() * mWidth / mBmp.getWidth();
	        setMeasuredDimension(mWidth, mHeight);
	        // Scaling runs later in a posted runnable, not during measure.
	        post(resizeImageRunnable);
	    }
	    else{
	        setMeasuredDimension(0, 0);
	    }
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
			if(bm != null) {
				mBmp = bm;
				
				// Requires a parent. Width is the parent's width minus news_detail_padding on both
				// sides, and the height is truncated by integer division.
				View parent = (View) getParent();
				int padding = getResources().getDimensionPixelSize(R.dimen.news_detail_padding);
				mWidth =  parent.getWidth() - padding * 2;
				mHeight = bm.getHeight() * mWidth / bm.getWidth();
				
				// If the parent isn't laid out yet, the size is not positive and the bitmap is
				// shown unscaled.
				if(mHeight > 0 && mWidth > 0) {

					Bitmap oldBmp = mBmp;
					
			        mBmp = getResizedBitmap(mBmp, mHeight, mWidth);
			        // createBitmap can return the same instance, so the source is recycled only
			        // when a new bitmap was made.
			        if(!oldBmp.equals(mBmp)) {
			        	oldBmp.recycle();
			        }
			        super.setImageBitmap(mBmp);
				}else {
					super.setImageBitmap(bm);
				}
			}
			else {
				// -1 marks that no size is known. The old bitmap and its pending resize are dropped,
				// so the view takes no space and nothing shows it again.
				mBmp = null;
				removeCallbacks(resizeImageRunnable);
				mWidth = -1;
				mHeight = -1;
				super.setImageBitmap(bm);
			}
	}
	
	
	/**
	 * Scales mBmp to mHeight x mWidth. If memory runs out, the current bitmap stays shown.
	 */
	private void resizeBitmap(int width, int height) {
		Bitmap oldBmp = mBmp;
		try {
	        mBmp = getResizedBitmap(mBmp, mHeight, mWidth);
	        if(!oldBmp.equals(mBmp)) {
		        oldBmp.recycle();
	        }
		} catch (OutOfMemoryError e) {
			// keep the current bitmap
		}
        super.setImageBitmap(mBmp);
	}
	
	Runnable resizeImageRunnable = new Runnable() {
		
		@Override
		public void run() {
			resizeBitmap(mWidth, mHeight);
		}
	};
	
	@Override
	protected void onDetachedFromWindow() {
		// Clear the drawable before recycling so nothing draws a recycled bitmap. Removing the
		// pending resize keeps it from running on a null bitmap.
		super.setImageBitmap(null);
		if(mBmp != null) {
			mBmp.recycle();
		}
		mBmp = null;
		removeCallbacks(resizeImageRunnable);
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		System.gc();
	}

	private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		if (bm != null) {
			int width = bm.getWidth();
			int height = bm.getHeight();
			// Separate x and y scales make the result fill exactly newWidth x newHeight.
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			// CREAR LA MATRIZ PARA EL MANIPULAR
			Matrix matrix = new Matrix();
			// Cambiar el tamaño del mapa de bits
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);
			return resizedBitmap;
		} else
			return bm;
	}

}
