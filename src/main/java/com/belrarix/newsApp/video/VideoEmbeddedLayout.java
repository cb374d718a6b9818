/*
 * A frame that shows a video thumbnail and a play button, sized to a 16:9 shape, and opens a
 * fullscreen YouTube player on click. Each constructor inflates the same layout and reads the
 * thumbnail URL pattern. loadVideo then stores the id and fills the pattern in to load the image,
 * and onClick reads that stored id, so clicks before loadVideo, or after loadVideo(null), do
 * nothing. When the YouTube service is not available, the click shows an upgrade dialog or a toast
 * instead of opening the player.
 */
package com.belrarix.newsApp.video;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.YoutubeFullscreenActivity;
import com.belrarix.newsApp.loader.ImageLoaderManager;

public class VideoEmbeddedLayout extends FrameLayout implements
		View.OnClickListener {

	NetworkImageView	mImage;
	String mVideoId;
	String mThumbnailPattern;
	
	public VideoEmbeddedLayout(Context context) {
		super(context);
        init(context);		
	}

	public VideoEmbeddedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}

	public VideoEmbeddedLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}
	
    private void init(Context context){
    	//inflate view
    	inflate(context, R.layout.video_embedded_layout, this);
    	mImage = (NetworkImageView)findViewById(R.id.image);
    	findViewById(R.id.button).setOnClickListener(this);
    	// The pattern carries a "[videoId]" placeholder that loadVideo fills in; if it is null or
    	// empty, no thumbnail is ever loaded.
    	mThumbnailPattern = ConfigManager.getThumbnailForName("youtube");
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//override to adjust the height with video ratio
		int width = MeasureSpec.getSize(widthMeasureSpec);
		float ratio = 9f/16f; //hardcoded youtube 
		// Height is 9/16 of the width plus 50, so a width of 720 gives (int)(0.5625 * 770) = 433,
		// forced as an exact size.
		int height = (int)(ratio * (width + 50));
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	
	public void loadVideo(String videoId){
		//save video id
		mVideoId = videoId;
		// download the image
		if (!TextUtils.isEmpty(mThumbnailPattern) && videoId != null) {
			// Every "[videoId]" occurrence is replaced, e.g. "img/[videoId].jpg" with id "abc"
			// becomes "img/abc.jpg".
			String realUrl = mThumbnailPattern.replaceAll("\\[videoId\\]",
					videoId);
			if (!TextUtils.isEmpty(realUrl)) {
				// The image is fetched through the loader held by the shared singleton.
				mImage.setImageUrl(realUrl, ImageLoaderManager.getSingleton(getContext()).mImageLoader);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(mVideoId != null){
			//open video activity	
			if(YouTubeApiServiceUtil
					.isYouTubeApiServiceAvailable(getContext())
					.equals(YouTubeInitializationResult.SUCCESS)){
				Intent intent = YoutubeFullscreenActivity.createIntent(getContext(), mVideoId, 0, true);
				getContext()
				.startActivity(intent);
			}else{
				String dialogMessage = getContext().getString(R.string.dialog_youtube_message);
				// The dialog needs a support FragmentManager, which only this activity type
				// provides here; any other context falls back to a toast.
				if(getContext() instanceof SherlockFragmentActivity){
					FragmentManager fm = ((SherlockFragmentActivity)getContext()).getSupportFragmentManager();
					YoutubeUpgradeDialogFragment.create(dialogMessage)
						.show(fm, "dialog");
				}else{
					Toast.makeText(getContext(), dialogMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
