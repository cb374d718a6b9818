/*
 * ImageView that draws a centered badge over its image when the news item has videos or images,
 * plus a one-pixel grey outline. The badge bitmaps and the outline Paint are static, so they are
 * created once and shared by every instance. Each badge is decoded the first time its setter is
 * called, even with false. onMeasure records the size and builds the outline rectangle that onDraw
 * uses.
 */
package com.belrarix.newsApp.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belrarix.newsApp.R;

public class NewsListImage extends ImageView {	
	private static Bitmap compoundBitmapVideo = null;
	private static Bitmap compoundBitmapImage = null;
	private int mWidth, mHeight;
	private static Paint paint = null;
	private Rect outline;
	
	private boolean hasVideos = false;
	private boolean hasImages = false;
	

	public NewsListImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (paint == null) {
			NewsListImage.paint = new Paint();
			NewsListImage.paint.setColor(Color.parseColor("#aaaaaa"));
			NewsListImage.paint.setStyle(Paint.Style.STROKE);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		canvas.save();

		// The video badge wins when both flags are set. Centering halves the free space with a
		// shift, e.g. a 200 px wide view and a 48 px badge give left = 76.
		if (hasVideos && (compoundBitmapVideo != null)) {
			final int left = (mWidth - compoundBitmapVideo.getWidth()) >> 1;
			final int top = (mHeight - compoundBitmapVideo.getHeight()) >> 1;
			canvas.drawBitmap(compoundBitmapVideo, left, top, null);
		} else if (hasImages && (compoundBitmapImage != null)) {
			final int left = (mWidth - compoundBitmapImage.getWidth()) >> 1;
			final int top = (mHeight - compoundBitmapImage.getHeight()) >> 1;
			canvas.drawBitmap(compoundBitmapImage, left, top, null);
		} 
	
		canvas.drawRect(outline, paint);		
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the spec sizes as given, whatever the mode, so the view takes exactly the size its
		// parent offers.
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Ending at width-1 and height-1 keeps the stroked border inside the view.
		outline = new Rect(0, 0, mWidth - 1, mHeight - 1);
		setMeasuredDimension(mWidth, mHeight);		
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dropped on detach; the next onMeasure builds a new one.
		outline = null;
		super.onDetachedFromWindow();
	}

	public void setHasImages (boolean hasImages) {
		this.hasImages = hasImages;
		
		if (compoundBitmapImage == null) {
			Bitmap tempBmp = BitmapFactory.decodeResource(getResources(), R.drawable.news_list_ic_image_gallery);
			compoundBitmapImage = Bitmap.createScaledBitmap(tempBmp, tempBmp.getWidth(), tempBmp.getHeight(), false);
		}
		invalidate();
	}

	public void setHasVideos (boolean hasVideos) {
		this.hasVideos = hasVideos;
		
		if (compoundBitmapVideo == null) {
			Bitmap tempBmp = BitmapFactory.decodeResource(getResources(), R.drawable.news_list_ic_video);
			compoundBitmapVideo = Bitmap.createScaledBitmap(tempBmp, tempBmp.getWidth(), tempBmp.getHeight(), false);
		}
		invalidate();
	}
}
