/*
 * Adapts a news cursor to a list with sticky headers, optionally placing banner ad rows among the
 * news rows. getCount, isAdAtIndex and calculateOffsetForIndex share one placement scheme: ad
 * positions are skipped, and every other list position maps to a cursor row by subtracting the ads
 * before it, which getView, getMultimediaType and getNewsItemId rely on. Settings come from
 * ConfigManager in the constructor and may be narrowed per channel by setmChannelProperties.
 * swapCursor drops the cached featured row so a new cursor rebuilds it. Columns are read by the
 * fixed positions in cursorIndex, so the query must return them in that order.
 */
package com.belrarix.newsApp.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.classes.NewsItem;
import com.belrarix.newsApp.classes.NewsListImage;
import com.belrarix.newsApp.loader.ImageLoaderManager;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class newsListAdapter extends SimpleCursorAdapter implements StickyListHeadersAdapter{
	
	private LayoutInflater mLayoutInflater;
	private int mLayout;
	
	/**
	 * Static, so every adapter instance shares the placeholder drawables; each constructor loads
	 * them again.
	 */
	private static Drawable mDefaultImage;
	
	/**
	 * Set through setAdsParameters. When ads are enabled, the repetition must be above 1, because
	 * getCount divides by mAdRepetition - 1 and isAdAtIndex takes a remainder by it.
	 */
	private boolean mAdEnable = false;
	private int mAdOffset;
	private int mAdRepetition;
	private boolean mCompleteStyle = true;
	private String mBannerID;
	private String mChannelProperties; 
	private static Drawable mDefaultImageLarge;
	private boolean showMultimediaExtra;
	private boolean firstIteFeatured;
	private Activity mActivity;
	/**
	 * When true, rows without an image hide the image view; channel properties can turn it on but
	 * never off.
	 */
	private boolean hideEmptyImages = ConfigManager.getBoolean(ConfigManager.CONFIG_TYPE.OPTION,"news_image_hidden");
	/**
	 * The featured first row, built once per cursor and returned again for position 0 until
	 * swapCursor clears it.
	 */
	private View featuredNewView = null;

	public String mChannelName;
	public String mSectionName;
	public String headerTitle;
	public int mChannelId;
	public boolean useClientListSettings;
	/**
	 * Static, so it is read once when the class initializes and is shared by all adapters.
	 */
	public final static boolean markReadNews = ConfigManager.getBoolean(ConfigManager.CONFIG_TYPE.OPTION, false,"Mark Read News");

	
	/**
	 * The AND keeps RGB and cuts alpha to at most 0x80, for example 0xFF336699 becomes 0x80336699,
	 * about half opacity for an opaque color.
	 */
	public final static int fiftyAlphaMask = 0x80ffffff;
	/**
	 * 0 puts the channel header at position 0; any other value puts it at position 1 (see
	 * getHeaderView and getHeaderId).
	 */
	int channelTitlePosition;

	
	public newsListAdapter(Activity context, int layout, Cursor c, String[] from,
			int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		mActivity = context;
		mBannerID = ConfigManager.getString(ConfigManager.CONFIG_TYPE.ADVERTISING,"BannerId");
		showMultimediaExtra = ConfigManager.getBoolean(ConfigManager.CONFIG_TYPE.OPTION,"show_extra_multimedia");
		firstIteFeatured = ConfigManager.getBoolean(ConfigManager.CONFIG_TYPE.OPTION,false,"New Featured");
		channelTitlePosition = ConfigManager.getInteger(ConfigManager.CONFIG_TYPE.OPTION,"Channel Title Position");
		
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayout = layout;
		if (mCompleteStyle) {
			mDefaultImage = mContext.getResources().getDrawable(R.drawable.news_list_img_default);
			mDefaultImageLarge = mContext.getResources().getDrawable(R.drawable.news_list_img_default_featured);
		}
		
	}
	
	public void setAdsParameters(boolean enable, int repetition, int offset) {
		mAdEnable = enable;
		mAdRepetition = repetition;
		mAdOffset = offset;
	}
	
	// number of ad rows placed before the given list index
	public int calculateOffsetForIndex(int listViewIndex) {
		int offset;
		if (!mAdEnable)
			offset = 0;
		else {
			// With offset 2 and repetition 5: index 1 gives ceil(-1/5) = 0, index 3 gives
			// ceil(1/5) = 1 (cursor row 2), and index 8 gives ceil(6/5) = 2 (cursor row 6). With
			// no more rows than the offset, one ad leads the list and shifts every row by 1. Rows
			// before the first ad get 0.
			if (mCursor.getCount() <= mAdOffset)
				 offset = 1;
			else
				 offset = Math.max(0, (int) Math.ceil((listViewIndex - mAdOffset) / (double) mAdRepetition));
		}
		return offset;
	}
	/**
	 * With enough rows, ads sit at mAdOffset and every mAdRepetition after it, for example 2, 7
	 * and 12 for offset 2 and repetition 5; with no more rows than the offset, only index 0 is an
	 * ad.
	 */
	public boolean isAdAtIndex(int index) {
		boolean adItem;
		if (mAdEnable) {
			if (mCursor.getCount() > mAdOffset)
				adItem = (index >= mAdOffset && (index - mAdOffset) % mAdRepetition == 0);
			else
				 adItem = (0 == index);
		}
		else adItem = false;
		return adItem;
	}
	
	/**
	 * Expects a news position rather than an ad position, and leaves the cursor on the mapped row.
	 */
	public int getMultimediaType(int listViewIndex) {
		if (!mCursor.moveToPosition(listViewIndex - calculateOffsetForIndex(listViewIndex)))
			throw new IllegalStateException ("Couldn't move cursor to position " + (listViewIndex - calculateOffsetForIndex(listViewIndex)));
		return mCursor.getInt(cursorIndex.mediaContent);
	}
	public int getNewsItemId(int positionIndex) {
		if (!mCursor.moveToPosition(positionIndex - calculateOffsetForIndex(positionIndex)))
			throw new IllegalStateException ("Couldn't move cursor to position " + (positionIndex - calculateOffsetForIndex(positionIndex)));
		return mCursor.getInt(cursorIndex.id);
	}
	/**
	 * A channel can only switch multimedia extras off (AND) and empty-image hiding on (OR). Null
	 * or empty properties keep the configured values; after an exception, anything assigned before
	 * it stays.
	 */
	public void setmChannelProperties(String channelProperties) {
		mChannelProperties = channelProperties;
		if (null != channelProperties && !channelProperties.isEmpty()) {
			boolean showMultimediaOption;
			boolean hideImagesCmsOption;
			try {
				showMultimediaOption = ConfigManager.getPropertyBooleanFromChannelStyle(channelProperties,"show_extra_multimedia");
				showMultimediaExtra = showMultimediaExtra && showMultimediaOption;
				
				hideImagesCmsOption = ConfigManager.getPropertyBooleanFromChannelStyle(channelProperties,"news_image_hidden");
				hideEmptyImages = hideEmptyImages || hideImagesCmsOption;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	public int getCount() {
		int iNumItems, iReturn;
		
		// A null cursor counts as zero rows, so the list is empty with or without ads.
		if (null == mCursor)
			iNumItems = 0;
		else
			iNumItems = mCursor.getCount();
		
		
		if (!mAdEnable) 
			iReturn = iNumItems;
		else {
			if (iNumItems == 0) 
				iReturn = 0;
			else {
				// With no more rows than the offset, one leading ad is added. Otherwise, for
				// example 10 rows with offset 2 and repetition 5 give 10 + ceil(8 / 4) = 12, with
				// ads at positions 2 and 7.
				if (iNumItems <= mAdOffset)
					iReturn = iNumItems + 1;
				else
					iReturn = (int) (iNumItems + Math.ceil((iNumItems - mAdOffset) / (double)(mAdRepetition - 1)));
			}
		}
		return iReturn;
	}
	public View getView(int listViewIndex, View convertView, ViewGroup parent) {
		View v;
		
		// The same test as isAdAtIndex, split into the many-rows and few-rows cases.
		if (mAdEnable && ((mCursor.getCount() > mAdOffset && isAdAtIndex(listViewIndex)) || (mCursor.getCount() <= mAdOffset && 0 == listViewIndex) ) ) {
			AdView adView;
			// A recycled AdView is reused as it is, with no new request; only a newly built one
			// loads an ad.
			if (!(convertView instanceof AdView)) {
					adView = new AdView(mActivity);
					adView.setAdUnitId(mBannerID);
					adView.setAdSize(AdSize.BANNER);

					//Change AdSize to actual height
					float density = mActivity.getResources().getDisplayMetrics().density;
					// Converts the banner height from dp to pixels, for example 50 dp at density
					// 2.0 gives 100 px.
					int height = Math.round(AdSize.BANNER.getHeight() * density);
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
					adView.setLayoutParams(params);

					adView.loadAd(new AdRequest.Builder().build());
			}
			else {
				adView = (AdView) convertView;
			}
				
			v = adView;
		}
		else { // Normal item
			//get the cursor at the index
			if (!mCursor.moveToPosition(listViewIndex - calculateOffsetForIndex(listViewIndex)))
				throw new IllegalStateException ("Couldn't move cursor to position " + (listViewIndex - calculateOffsetForIndex(listViewIndex)));
			v = convertView;
		
			if (mCompleteStyle) {
				// The featured layout is used only for position 0 when the featured option is on
				// and client list settings are off. It is inflated once and ignores convertView
				// afterwards.
				if (!useClientListSettings && firstIteFeatured && listViewIndex == 0) {
					if (featuredNewView == null) {
						v = mLayoutInflater.inflate(R.layout.news_featured_list_item, null);
						v.findViewById(R.id.imageFeatured).setTag(mCursor.getString(cursorIndex.image));
						((ImageView)v.findViewById(R.id.imageFeatured)).setImageDrawable(mDefaultImageLarge);
						ImageLoaderManager.displayDetailImage(mCursor.getString(cursorIndex.image),
								(ImageView) v.findViewById(R.id.imageFeatured));
						((TextView) v.findViewById(R.id.textFeaturedTitle)).setText(mCursor.getString(cursorIndex.title));

						if (showMultimediaExtra) {
							int type = mCursor.getInt(cursorIndex.mediaContent);

							switch(type) {
							case NewsItem.CONTENT_TYPE_IMAGE_GALLERY:
								v.findViewById(R.id.imageMultimedia).setVisibility(View.VISIBLE);
								((ImageView)v.findViewById(R.id.imageMultimedia)).setImageResource(R.drawable.news_list_ic_image_gallery);
								break;
							case NewsItem.CONTENT_TYPE_VIDEO_SINGLE:
							case NewsItem.CONTENT_TYPE_VIDEO_GALLERY:
							case NewsItem.CONTENT_TYPE_MIXED:
								v.findViewById(R.id.imageMultimedia).setVisibility(View.VISIBLE);
								((ImageView)v.findViewById(R.id.imageMultimedia)).setImageResource(R.drawable.news_list_ic_video);
								break;
							default:
								v.findViewById(R.id.imageMultimedia).setVisibility(View.GONE);
								break;
							}
						}	
						else {
							v.findViewById(R.id.imageMultimedia).setVisibility(View.GONE);  
						}
						featuredNewView = v;
					} else {
						v = featuredNewView;
					}
				}
				else if (mCursor.getString(cursorIndex.image).length() > 0) {
					ViewHolder holder; //view lookup cache
					// Any LinearLayout convertView is taken as a recycled mLayout row carrying its
					// ViewHolder in the tag; any other view, such as an AdView, gets a fresh
					// inflate.
					if (!(convertView instanceof LinearLayout)) {
						v = mLayoutInflater.inflate(mLayout, null);
						
						holder = new ViewHolder(v);
						v.setTag(holder);
					}
					else {
						holder = (ViewHolder) v.getTag();
					}
					holder.title.setText(mCursor.getString(cursorIndex.title));	       
					holder.text.setText(mCursor.getString(cursorIndex.description));

					// Read items show title and description at reduced alpha; unread ones get the
					// full colors back, since the row may be recycled.
					if (markReadNews && (mCursor.getInt(cursorIndex.read) == 1)) {
						holder.title.setTextColor(mContext.getResources().getColor(R.color.news_list_item_title_color) & newsListAdapter.fiftyAlphaMask);
						holder.text.setTextColor(mContext.getResources().getColor(R.color.news_list_item_subtitle_color) & newsListAdapter.fiftyAlphaMask);
					} else {
						holder.title.setTextColor(mContext.getResources().getColor(R.color.news_list_item_title_color));
						holder.text.setTextColor(mContext.getResources().getColor(R.color.news_list_item_subtitle_color));
					}

					// The URL tag and placeholder are set before the loader runs, so the recycled
					// row does not keep the previous item's image, nor its hidden empty image.
					holder.image.setTag(mCursor.getString(cursorIndex.image));
					holder.image.setImageDrawable(mDefaultImage);
					holder.image.setVisibility(View.VISIBLE);

					// The flags on NewsListImage mark gallery items as images and video or mixed
					// items as videos; every other type clears both.
					if (showMultimediaExtra) {
						int type = mCursor.getInt(cursorIndex.mediaContent);
						switch(type) {
						case NewsItem.CONTENT_TYPE_IMAGE_GALLERY:		
							holder.image.setHasVideos(false);
							holder.image.setHasImages(true);
							break;
						case NewsItem.CONTENT_TYPE_VIDEO_SINGLE:
						case NewsItem.CONTENT_TYPE_VIDEO_GALLERY:
						case NewsItem.CONTENT_TYPE_MIXED:
							holder.image.setHasImages(false);
							holder.image.setHasVideos(true);
							break;
						default:
							holder.image.setHasVideos(false);
							holder.image.setHasImages(false);
							break;
						}
					}

					// When the loader reports the thumbnail as not shown, a fallback is drawn: the
					// video background for media types above CONTENT_TYPE_IMAGE_SINGLE with extras
					// on, and the default image otherwise.
					boolean shown = ImageLoaderManager.displayNewsThumbnail(mCursor.getString(cursorIndex.image),
							holder.image, 0);
					if(!shown) {
						if(mCursor.getInt(cursorIndex.mediaContent) > NewsItem.CONTENT_TYPE_IMAGE_SINGLE && showMultimediaExtra) {
							holder.image.setImageResource(R.drawable.video_default_background_thumb);
						} else {
							holder.image.setImageDrawable(mDefaultImage);
						}
					}
				}
				else {  //without image
					// Rows without an image always inflate a new view rather than reuse
					// convertView.
					v = mLayoutInflater.inflate(mLayout, null);
					ViewHolder holder = new ViewHolder(v);
					v.setTag(holder);
					holder.title.setText(mCursor.getString(cursorIndex.title));	 						            
					holder.text.setText(mCursor.getString(cursorIndex.description));

					
					if (markReadNews && (mCursor.getInt(cursorIndex.read) == 1)) {
						holder.title.setTextColor(mContext.getResources().getColor(R.color.news_list_item_title_color) & newsListAdapter.fiftyAlphaMask);
						holder.text.setTextColor(mContext.getResources().getColor(R.color.news_list_item_subtitle_color) & newsListAdapter.fiftyAlphaMask);
					} else {
						holder.title.setTextColor(mContext.getResources().getColor(R.color.news_list_item_title_color));
						holder.text.setTextColor(mContext.getResources().getColor(R.color.news_list_item_subtitle_color));
					}
					
					if (mCursor.getInt(cursorIndex.mediaContent) > NewsItem.CONTENT_TYPE_IMAGE_SINGLE && showMultimediaExtra)
						holder.image.setImageResource(R.drawable.video_default_background_thumb);
					else if (hideEmptyImages)
						holder.image.setVisibility(View.GONE);
					else
						holder.image.setImageDrawable(mDefaultImage);
					
					if (showMultimediaExtra) {
						int type = mCursor.getInt(cursorIndex.mediaContent);
						switch(type) {
						case NewsItem.CONTENT_TYPE_IMAGE_GALLERY:		
							holder.image.setHasVideos(false);
							holder.image.setHasImages(true);
							break;
						case NewsItem.CONTENT_TYPE_VIDEO_SINGLE:
						case NewsItem.CONTENT_TYPE_VIDEO_GALLERY:
						case NewsItem.CONTENT_TYPE_MIXED:
							holder.image.setHasImages(false);
							holder.image.setHasVideos(true);
							break;
						default:
							holder.image.setHasVideos(false);
							holder.image.setHasImages(false);
							break;
						}
					}
				}
			} 
			else { // Condensate style
				// The condensed style binds only the title and its read color.
				ViewHolder holder;
				if (!(convertView instanceof LinearLayout)) {
					v = mLayoutInflater.inflate(mLayout, null);     
					holder = new ViewHolder(v);
					v.setTag(holder);	
				}
				else {
					holder = (ViewHolder) v.getTag();
				}
				if (mCursor.getString(cursorIndex.image).length() <= 0)
					ImageLoaderManager.displayDetailImage(mCursor.getString(cursorIndex.image), null);

				
				holder.title.setText(mCursor.getString(cursorIndex.title));
				if (markReadNews && (mCursor.getInt(cursorIndex.read) == 1)) {
					holder.title.setTextColor(mContext.getResources().getColor(R.color.news_list_item_title_color) & newsListAdapter.fiftyAlphaMask);
				} else {
					holder.title.setTextColor(mContext.getResources().getColor(R.color.news_list_item_title_color));
				}
				
				
			}
		}
	
		return v;
	}
	@Override
	   public Cursor swapCursor(Cursor cursor){
	       // Clearing the cache makes the featured row rebuild from the new cursor's first row.
	       featuredNewView = null;
	       return super.swapCursor(cursor);
	   }
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// With title position 0 or client settings, the header belongs to position 0, and
		// otherwise to position 1. Every other position gets an empty LinearLayout. For search
		// lists the title starts with getCount(), which includes ad rows.
		if (channelTitlePosition == 0 || useClientListSettings) {
			if (position != 0)
				return new LinearLayout(mContext);
			convertView = mLayoutInflater.inflate(R.layout.news_list_header, parent, false);
		}
		else {
			if (position != 1)
				return new LinearLayout(mContext);
			convertView = mLayoutInflater.inflate(R.layout.news_list_header, parent, false);
		}
		TextView headerTextView = (TextView) convertView.findViewById(R.id.news_fragment_list_title);
		if (mChannelName.contains(mContext.getString(R.string.search_list_title)))
			headerTextView.setText(getCount() + " " + mChannelName);
		else
			headerTextView.setText(mChannelName);
		// Any exception here, such as a null properties string or an unparsable color, is
		// swallowed and leaves the layout's own colors.
		try {
			if (!mChannelProperties.isEmpty()) {
				String titleTextColor = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties,"channel_title_color");
				headerTextView.setTextColor(Color.parseColor(titleTextColor));

				String bgTitleColor = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties,"channel_title_background_color");
				if (bgTitleColor.isEmpty()) {
					bgTitleColor = ConfigManager.getString(ConfigManager.CONFIG_TYPE.OPTION,"channel_title_background_color");
				}
				if (!bgTitleColor.isEmpty())
					convertView.setBackgroundColor(Color.parseColor(bgTitleColor));
			}
		} catch (Exception e) {};

		return convertView;
	}
	@Override
	public long getHeaderId(int position) {
		// Position 0 has id 0. When the title is not at position 0, every later position shares id
		// 1, so the header at position 1 stays stuck for the rest of the list.
		if (channelTitlePosition == 0 || useClientListSettings || position == 0)
			return 0;
		return 1;
	}
	
    /**
     * Its fields are filled by ButterKnife.inject through the generated ViewInjector.
     */
    static class ViewHolder {
    	@InjectView(R.id.title) TextView title;
    	@InjectView(R.id.description) TextView text;
    	@InjectView(R.id.image) NewsListImage image;
    	public ViewHolder(View view){
    		ButterKnife.inject(this, view);
    	}
    }
	/**
	 * Fixed column positions: the query projection must list these fields in exactly this order.
	 */
	interface cursorIndex {
		final int id = 0;
		final int description = 1;
		final int title = 2;
		final int image = 3;
		final int mediaContent = 4;
		final int read = 5;
		final int channel = 6;
	}


}
