/*
 * Shows one gallery page: a cutline and a zoomable image loaded from a URL. newInstance stores
 * both strings as arguments, and onCreate reads them back into fields. onCreateView then inflates
 * the layout, binds the two views and fills them.
 */
package com.belrarix.newsApp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.belrarix.newsApp.R;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ImageGalleryItemFragment extends Fragment{
	
	private static final String ARG_CUTLINE = "cutline";
	private static final String ARG_IMAGE_URL = "imageURL";
	
	private String mCutline;	
	private String mImageUrl;

	@InjectView(R.id.image_gallery_cutline)
	TextView mTextView;

	@InjectView(R.id.image_gallery_image)
	ImageViewTouch mImage;
	
	public static ImageGalleryItemFragment newInstance(String cutline,  String imageUrl) {
        ImageGalleryItemFragment fragment = new ImageGalleryItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CUTLINE, cutline);
        args.putString(ARG_IMAGE_URL, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }
	
	public ImageGalleryItemFragment() {
		super();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCutline = getArguments().getString(ARG_CUTLINE);
            mImageUrl = getArguments().getString(ARG_IMAGE_URL);
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_gallery_item, container, false);
		// Binding must come before initViews, which writes to both views.
		ButterKnife.inject(this, view);
		
		initViews(view.getContext());
		return view;
	}

	private void initViews(Context context){
		mTextView.setText(mCutline);
		// FIT_TO_SCREEN scales the image to fit inside the view at its starting zoom.
		mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		// Picasso loads the URL in the background and sets the bitmap into the view when it is
		// ready, so this returns before the image appears.
		Picasso.with(context).load(mImageUrl).into(mImage);
    }
}
