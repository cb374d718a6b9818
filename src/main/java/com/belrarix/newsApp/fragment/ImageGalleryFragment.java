/*
 * Shows a swipeable gallery of images with cutlines, one child page per URL, plus previous and
 * next buttons. newInstance packs the cutline array and the URL list into arguments, and onCreate
 * unpacks them. onCreateView binds the views and then sets up the adapter and the page listener.
 * The adapter builds each page from the cutline and URL at its index, and the listener enables or
 * disables the buttons as the page changes. The buttons move the pager by one page and stop at the
 * first and last URL.
 */
package com.belrarix.newsApp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.belrarix.newsApp.R;

import java.util.ArrayList;

public class ImageGalleryFragment extends Fragment {

    private static final String ARG_CUTLINES = "cutlines";
    private static final String ARG_URLS = "urls";

    private String[] mCutlines;
    private String[] mUrls;
    
    @InjectView(R.id.image_gallery_view_pager)
    ViewPager mViewPager;
    
    @InjectView(R.id.image_gallery_next_button)
    ImageView mNextButton;
    
    @InjectView(R.id.image_gallery_previous_button)
    ImageView mPreviousButton;

    /**
     * cutlines must hold at least as many entries as urls, because each page reads the cutline at
     * its URL's index.
     */
    public static ImageGalleryFragment newInstance(String[] cutlines, ArrayList<String> urls) {
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_CUTLINES, cutlines);
        
        // The list becomes an array because the Bundle stores String arrays; toArray fills the
        // pre-sized array and returns it.
        String[] urlArray = new String[urls.size()];
		urlArray = urls.toArray(urlArray);
        
        args.putStringArray(ARG_URLS, urlArray);
        
        fragment.setArguments(args);
        return fragment;
    }
    
    public ImageGalleryFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCutlines = getArguments().getStringArray(ARG_CUTLINES);
            mUrls = getArguments().getStringArray(ARG_URLS);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_gallery, container, false);
		// Injection must come before initViews, which uses mViewPager and both buttons.
		ButterKnife.inject(this, view);
		
		initViews();
		return view;
	}

	/**
	 * Utility function to initialize needed views
	 */
	public void initViews() {
		
		final MyAdapter adapter = new MyAdapter(getChildFragmentManager());
        final MyPageListener listener = new MyPageListener();
        // Called by hand for page 0 so the buttons match the first page before any page change
        // arrives from the pager.
        listener.onPageSelected(0);
        
        mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(listener);
	}

    	
	/**
	 * Button listeners
	 */
	@OnClick (R.id.image_gallery_next_button)
	public void goToNextImage(ImageView button){
		final int position = mViewPager.getCurrentItem(); 
		// Stops at the last index: with 3 URLs, position 2 stays where it is.
		if(position < mUrls.length-1){	
			mViewPager.setCurrentItem(position+1);
		}
	}
	
	@OnClick(R.id.image_gallery_previous_button)
	public void goToPreviousImage(ImageView button){
		final int position = mViewPager.getCurrentItem(); 
		if(position > 0){	
			mViewPager.setCurrentItem(position-1);
		}
	}
	

    private final class MyAdapter extends FragmentStatePagerAdapter {

        @SuppressWarnings("unused")
		public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// The state adapter asks for a page fragment whenever it needs the page at this index,
        	// and both arrays are read at that same index.
        	return ImageGalleryItemFragment.newInstance(mCutlines[position], mUrls[position]);
        }

        @Override
        public int getCount() {
            return mUrls.length;
        }
    }
    
    /**
     * Only onPageSelected is overridden; the scroll callbacks keep the empty defaults of
     * SimpleOnPageChangeListener.
     */
    private final class MyPageListener extends ViewPager.SimpleOnPageChangeListener {

        public void onPageSelected(int position) {
        	if(position == 0){
        		mPreviousButton.setEnabled(false);
        		mNextButton.setEnabled(true);
        	} else if (position == mUrls.length -1) {
        		mNextButton.setEnabled(false);
        		mPreviousButton.setEnabled(true);
        	} else {
        		mNextButton.setEnabled(true);
        		mPreviousButton.setEnabled(true);
        	}
        }
    }

}
