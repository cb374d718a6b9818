/*
 * Shows one news item in detail. A CursorLoader loads a single row by id, and a
 * SimpleCursorAdapter with a custom binder writes it straight into the fragment's own view. Media
 * badges and click handlers are then added according to the item's multimedia type. The
 * description HTML is split around YouTube matches into a column of WebViews and embedded video
 * views. A counter of WebViews still loading keeps the progress bar up until each one finishes or
 * fails. The item id is restored from saved state or arguments, doubles as the loader id, and
 * refreshData switches to another item in place.
 */
package com.belrarix.newsApp.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.MultimediaContentActivity;
import com.belrarix.newsApp.activity.YoutubeFullscreenActivity;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.activity.newsAppWebActivity;
import com.belrarix.newsApp.activity.newsDetailActivity;
import com.belrarix.newsApp.classes.MultimediaBundle;
import com.belrarix.newsApp.classes.NewsItem;
import com.belrarix.newsApp.classes.dao.MultimediaDao;
import com.belrarix.newsApp.loader.ImageLoaderManager;
import com.belrarix.newsApp.newsApp;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.belrarix.newsApp.utils.HtmlUtils;
import com.belrarix.newsApp.utils.StringUtils;
import com.belrarix.newsApp.video.VideoEmbeddedLayout;
import com.galdaro.mas.android.library.utils.VersionUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The loader callbacks are registered with mItemId as the loader id, so onCreateLoader receives
 * the item id and queries that row.
 */
public class newsDetailFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * These fields are set by ButterKnife.inject in onCreateView and nulled by ButterKnife.reset
	 * in onDestroyView, so they are valid only between those two calls.
	 */
	@InjectView(R.id.DescriptionRelativeLayout) LinearLayout mScrollLayout;
	@InjectView(R.id.title) TextView mTitleTV;
	@InjectView(R.id.pubDate) TextView mPubdateTV;
	@InjectView(R.id.cargandoPB) View mProgressBar;
	@InjectView(R.id.fragment_detail) View mLayout;
	@InjectView(R.id.news_fragment_list_title) TextView mChannelNameTV;
	
	/**
	 * The binder builds the description only while this list is empty. Clearing it, as refreshData
	 * does, lets the next bind render the description again. Weak references let a collected
	 * WebView simply be skipped.
	 */
	private ArrayList<WeakReference<WebView>> mWebViews;
	/**
	 * Counts the description WebViews that have started loading but not yet finished or failed.
	 * When it drops back to zero, the content is revealed.
	 */
	private int mWebViewsLoading;
	/**
	 * Stored by onCreateOptionsMenu. The no-argument updateFavoriteItem reads it, so the menu must
	 * exist first.
	 */
	private Menu mMenu;
	private SimpleCursorAdapter mAdapter;
	/**
	 * Used both as the queried _id and as the loader id. The value -1 means there is no item to
	 * show.
	 */
	private int mItemId;
	private String mChannelName, mChannelProperties;
	/**
	 * Handed back to a newsDetailActivity host on detach. It reads -1 when absent from saved state
	 * or arguments.
	 */
	private int mPosition;
	private NewsItem mCurrentItem;
	/**
	 * Holds the last visibility change that was posted, so onDestroyView can cancel it before the
	 * views are reset.
	 */
	private Runnable mLoadingRunnable;
	/**
	 * Rebuilt on every load. The click listeners and getYoutubeId read it, so it must be set
	 * before they run.
	 */
	private MultimediaBundle multimediaBundle;
	
	public static final String FG_TAG = "NEWS_DETAIL_ON_TABLET";
	
	/**
	 * These keys are shared by the arguments, the saved state and refreshData, so all three read
	 * and write the same names.
	 */
	public interface initBundle {
		public static final String ITEMID = "id";
		public static final String POSITION = "position";
		static final String CHANNELNAME = "channel";
		public static final String CHANNELPROPERTIES = "channelProperties";
	}

	/**
	 * Column positions in the order of the projection in onCreateLoader. Reordering either one
	 * without the other makes every getter read the wrong column.
	 */
	interface dataCursorIndex {		
		public final static int id = 0;	
		public final static int title = 1;		
		public final static int creator = 2;		
		public final static int pubdate = 3;	
		public final static int xml = 4;	
		public final static int image = 5;	
		public final static int favorite = 6;	
		public final static int link = 7;	
		public final static int mediaContent = 8;	
	}
	
	interface multimediaCursorIndex {
		public final static int id = 0;
		public final static int itemId = 1;
		public final static int mimeType = 2;
		public final static int srcUrl = 3;
		public final static int medium = 4;
		public final static int title = 5;
	}
	
	/**
	 * Saved state takes precedence over arguments. With neither present, mItemId and mPosition
	 * keep the int default of 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		if (savedInstanceState != null) {
			
			mChannelName = savedInstanceState.getString(initBundle.CHANNELNAME);
			mChannelProperties = savedInstanceState.getString("channelProperties");
			mItemId = savedInstanceState.getInt(initBundle.ITEMID);
			// Only the position falls back to -1. A missing id reads as 0, which is then queried
			// like any other id.
			mPosition = savedInstanceState.getInt(initBundle.POSITION, -1);
		}
		else if(getArguments() != null) {

			mChannelName = getArguments().getString(initBundle.CHANNELNAME);
			mChannelProperties = getArguments().getString("channelProperties");
			mItemId = getArguments().getInt(initBundle.ITEMID);
			mPosition = getArguments().getInt(initBundle.POSITION, -1);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		mMenu = menu;
		
		// Inflates the menu only when there is an item and the favorite entry is not already
		// present. This stops a repeat call from adding duplicate entries.
		if (mItemId != -1 && menu.findItem(R.id.menu_favorite) == null) {
			inflater.inflate(R.menu.news_detail, menu);
			// Sets the favorite icon and checked state from the database right after inflating.
			updateFavoriteItem();
		}
		 
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// Get tracker.
        Tracker t = newsApp.getTracker();
        // Without a tracker, no screen view is sent.
        if (t != null) {
        	// Set screen name.
            t.setScreenName("NewsDetailViewController");

            // Send a screen view.
            t.send(new HitBuilders.AppViewBuilder().build());
        }
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		// In any host other than newsAppActivity, this stays false and the fragment adds no menu
		// items.
		boolean hasOptionMenu = false;
		
		// Indicamos que sólo vamos a cargar el menú en células si estamos en tablet
		if(getActivity() instanceof newsAppActivity) {
			hasOptionMenu = ((newsAppActivity) getActivity()).isTabletLayout();
		}
		
		setHasOptionsMenu(hasOptionMenu);
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if (activity instanceof newsDetailActivity) {
			
		}
	}

	/** 
	 * Tell the Activity we detached.
	 */
	@Override
	public void onDetach() {
		// Must run before super.onDetach, because getActivity returns null once the fragment is
		// detached.
		if (getActivity() instanceof newsDetailActivity) {
			
			((newsDetailActivity) getActivity()).onDetachFragment(mPosition);
		}
		
		super.onDetach();
	}
	
	/**
	 * Posts the change to mLayout's queue after delay milliseconds. The progress bar and the
	 * content always get opposite visibilities, so exactly one of them shows.
	 */
	private void showLoadingProgressBar(final boolean loading, long delay) {
		
		// When detached, nothing is posted.
		if (getActivity() != null) {
			
			mLoadingRunnable = new Runnable() {
				
				@Override
				public void run() {
					
					mProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
					mLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
				}
			};
			
			mLayout.postDelayed(mLoadingRunnable, delay);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.news_detail_fragment, container, false);
		
		ButterKnife.inject(this, view);
		
		// A new list for each view hierarchy, since the WebViews belong to the views just
		// inflated.
		mWebViews = new ArrayList<WeakReference<WebView>>();
		
		// Content stays hidden until the WebView counter reaches zero.
		mProgressBar.setVisibility(View.VISIBLE);
		mLayout.setVisibility(View.INVISIBLE);
		
		// A config option can hide the channel title bar entirely.
		if(!ConfigManager.getBoolean(ConfigManager.CONFIG_TYPE.OPTION, "News Detail Bar Visible")) {
			view.findViewById(R.id.news_fragment_list_title_bar).setVisibility(View.GONE);
		}
		
		// The stored textSize is a pixel offset added to each dimension, with -5 as the default.
		// For example, a title dimension of 20px with the default gives 15px.
		int option = PreferenceManager.getDefaultSharedPreferences(newsApp.getInstance()).getInt("textSize", -5);
		mTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.detail_title_size) + option);
		mPubdateTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.detail_pubdate_size) + option);
		
		// Must come after inject, because refreshLoader writes to mChannelNameTV.
		refreshLoader();
		
		return view;
	}

	@Override
	public void onDestroyView() {
		
		// The pending runnable is removed before ButterKnife.reset, because removeCallbacks needs
		// mLayout still set.
		super.onDestroyView();
		
		if (mLoadingRunnable != null)
			mLayout.removeCallbacks(mLoadingRunnable);
		
		ButterKnife.reset(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		
		// Writes the same keys that onCreate reads back.
		outState.putInt(initBundle.ITEMID, mItemId);
		outState.putString(initBundle.CHANNELNAME, mChannelName);
		outState.putString(initBundle.CHANNELPROPERTIES, mChannelProperties);
		outState.putInt(initBundle.POSITION, mPosition);
	}
	
	/**
	 * Switches to another item without recreating the fragment. It requires the view to exist,
	 * because it touches mWebViews and mScrollLayout. A missing position reads 0 here, not -1.
	 */
	public void refreshData(Bundle bundle) {
	
		// The previous item's loader goes, or its reloads would bind that item again.
		getLoaderManager().destroyLoader(mItemId);
		mChannelName = bundle.getString(initBundle.CHANNELNAME);
		mChannelProperties = bundle.getString(initBundle.CHANNELPROPERTIES);
		mItemId = bundle.getInt(initBundle.ITEMID);
		mPosition = bundle.getInt(initBundle.POSITION);
		
		mWebViews.clear();
		
		//Remove the views added for the previous item; the first five children are fixed views
		mScrollLayout.removeViews(5, mScrollLayout.getChildCount() - 5);
		
		// mAdapter already exists at this point, so this restarts the loader under the new id.
		refreshLoader();
	}
	
	/**
	 * The first call creates the adapter and starts the loader. Later calls restart it so a fresh
	 * query runs for the current mItemId.
	 */
	private  void refreshLoader() {
		
		mChannelNameTV.setText(mChannelName);
		
		if (mAdapter == null) {

			// Each column in the from array maps to the view id at the same index. Only the title
			// falls through to default text binding, and the binder handles the other three. The
			// rows are never inflated from this layout, because onLoadFinished binds directly into
			// the fragment's view.
			mAdapter = new SimpleCursorAdapter(
					getActivity(), 
					R.layout.news_detail_layout, //IMPORTANTE: este layout debe contener un LinearLayout para contener los WebViews de la descripción
					null,
					new String[] {"title", "pubdate", "image", "xml"},
					new int[] {R.id.title, R.id.pubDate, R.id.newsImage, R.id.DescriptionRelativeLayout},
					0);
			
			mAdapter.setViewBinder(new newsItemBinder());
			
			// The loader id is the item id, which onCreateLoader turns into the query argument.
			getLoaderManager().initLoader(mItemId, null, this);
		}
		else {
			
			getLoaderManager().restartLoader(mItemId, null, this);
		}
	}
	
	/**
	 * Returning true tells SimpleCursorAdapter that the view was bound here. Returning false
	 * leaves it to the adapter's default binding.
	 */
	private class newsItemBinder implements SimpleCursorAdapter.ViewBinder{

		@Override
		public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
			
			boolean handled = false;
			
			// Builds the text as creator, newline, then date. Only the creator part is bold and
			// colored. For a creator of "Staff", both spans cover characters 0 to 5.
			if (v.getId() == R.id.pubDate)
			{
				String creatorstr = cursor.getString(dataCursorIndex.creator);
				// The output pattern comes from the config option, formatted in the device's
				// default locale.
				SimpleDateFormat dateOutFormatter = new SimpleDateFormat(ConfigManager.getString(ConfigManager.CONFIG_TYPE.OPTION, "Date Output Format"), Locale.getDefault());
				String timeLabel = ""; //What the user will see as date of publication
				
				//For now on, if the item has no valid publication date it will conserve the "" as timeLabel
				if (cursor.getLong(dataCursorIndex.pubdate) != 0) {

					Date pd = new Date(cursor.getLong(dataCursorIndex.pubdate));
					
					timeLabel = dateOutFormatter.format(pd);
				}
				
				//Poner la primera letra en mayúscula
				timeLabel = StringUtils.capitalizeFirstLetter(timeLabel);
				 
				// With a null creator, the text is the date alone and no spans are set.
				Spannable sb = new SpannableString((creatorstr == null ? "" : creatorstr+"\n")+timeLabel);
				
				if (creatorstr != null) {
					sb.setSpan(new StyleSpan(Typeface.BOLD), 0, creatorstr == null ? 0 : creatorstr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.setSpan(
						new ForegroundColorSpan(getResources().getColor(R.color.news_html_author_color)), 
						0, creatorstr == null ? 0 : creatorstr.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
					);
				}
				
				((TextView)v).setText(sb);
				
				handled = true;
			}
			else if(v.getId() == R.id.newsImage)
			{
				String imageUrl= cursor.getString(columnIndex);
				if (imageUrl != null && imageUrl.length() > 0){

					// The tag remembers the last URL requested for this view. Rebinding the same
					// URL leaves the current image in place instead of loading it again.
					if(!imageUrl.equals(v.getTag()))
					{
						v.setTag(imageUrl);

						ImageLoaderManager.displayDetailImage(imageUrl, (ImageView)v);

						// The image view shows the requested image.
						v.setVisibility(View.VISIBLE);
					}
				}
				else {

					((ImageView)v).setImageBitmap(null);
					// A null or empty URL clears and hides the image, and the tag stays as it was.
					v.setVisibility(View.GONE);
				}

				handled = true;
			}else if(v.getId() == R.id.DescriptionRelativeLayout){
				
				// Builds the description only once per item. Later rebinds, such as a reload after
				// the row changes, do not append a second copy.
				if (mWebViews.size() == 0){
				
					// Image tags are stripped before splitting, so only text and video remain in
					// the description.
					String XML = HtmlUtils.removeImgTags(cursor.getString(columnIndex));
					fillViewWithWebView((LinearLayout)v, XML);
				}
				
				handled = true;
			}
			
			return handled;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		int id = item.getItemId();
		
		// Any unknown id returns false, so other handlers can still receive the selection.
		switch (id) {
		case R.id.menu_share:
			share();
			break;
			
		case R.id.menu_mail:
			sendMail();
			break;
			
		case R.id.menu_web:
			goToWeb();
			break;
			
		case R.id.menu_favorite:
			
			ContentValues cv = new ContentValues();
			
			// The new value is the inverse of the checked state, which updateFavoriteItem keeps
			// equal to the stored flag. Calling it afterwards rereads the database.
			cv.put("favorite", (!item.isChecked() ? 1 : 0));
			getSherlockActivity().getContentResolver().update(newsAppDBClasses.NewsItemDB.CONTENT_URI, cv, "_id=?", new String[] { String.valueOf(mItemId) });
			updateFavoriteItem(item);
			
			break;
				
		case R.id.menu_inc_font:
		case R.id.menu_dec_font:
			
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());

				//We save it on SharedPreferences to persist the option of choose for the user when changing screen orientation or exiting and entering again
				int option = prefs.getInt("textSize", -5) + (id == R.id.menu_dec_font ? -1 : 1);
				mTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.detail_title_size) + option);
				mPubdateTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.detail_pubdate_size) + option);
				// Collected WebViews are skipped. The cast truncates the sum, so a 14.5px
				// dimension with an offset of -4 gives 10.
				for (WeakReference<WebView> weakRef : mWebViews) {
					
					WebView wb = weakRef.get();
					if (wb != null)
						wb.getSettings().setDefaultFontSize((int)(getResources().getDimension(R.dimen.detail_description_size) + option));
				}

				// Persisting the offset lets onCreateView, checkTextSizes and fillViewWithWebView
				// apply it later.
				prefs.edit().putInt("textSize", option).commit();
			break;

		default:
			
			handled = false;
			break;
		}
		
		return handled;
	}
	
	public void updateFavoriteItem() {

		// Requires onCreateOptionsMenu to have run and the menu to contain the favorite item.
		updateFavoriteItem(mMenu.findItem(R.id.menu_favorite));
	}
	
	public void updateFavoriteItem(MenuItem item) {
		
		// Queries the provider on the calling thread. Icon, title, condensed title and checked
		// state are all taken from this one value.
		boolean isFavorite = isFavorite(getActivity().getContentResolver(), mItemId);
		
		item.setIcon(isFavorite ? R.drawable.action_bar_menu_favorite : R.drawable.action_bar_menu_nonfavorite);
		item.setTitle(isFavorite ? R.string.action_bar_menu_favorite_text : R.string.action_bar_menu_nonfavorite_text);
		item.setTitleCondensed(isFavorite ? getString(R.string.action_bar_menu_favorite_text) : getString(R.string.action_bar_menu_nonfavorite_text));
		item.setChecked(isFavorite);
	}

	public void checkTextSizes() {
		
		// Reapplies the stored offset to the title and date only. The WebViews keep the size they
		// were given.
		int option = PreferenceManager.getDefaultSharedPreferences(newsApp.getInstance()).getInt("textSize", -5);
		mTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.detail_title_size) + option);
		mPubdateTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.detail_pubdate_size) + option);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// For id -1, both the progress bar and the content are hidden and the adapter is cleared.
		// A query for _id -1 is still returned.
		if (id == -1) {
			
			mProgressBar.setVisibility(View.INVISIBLE);
			mLayout.setVisibility(View.INVISIBLE);
			
			mAdapter.swapCursor(null);
		}
		else {

			// No delay, so the spinner replaces the content at once while the row loads.
			showLoadingProgressBar(true, 0);
		}
		
		// The projection order must stay in step with dataCursorIndex.
		return new CursorLoader(
				getSherlockActivity(),
				newsAppDBClasses.NewsItemDB.CONTENT_URI,
				new String[]{
				"_id",
				"title",
				"creator", 
				"pubdate",
				"xml",
				"image",
				"favorite",
				"link",
				"multimedia_content"
				},
				"_id=?",
				new String[]{String.valueOf(id)},
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		// Acts only on exactly one row. With zero rows, the view is left unchanged and the
		// progress bar stays up.
		if(cursor.getCount()==1){
			
			// bindView and the getters below read the current row, so the cursor must sit on it
			// first.
			if (!cursor.moveToPosition(0)) 
		        throw new IllegalStateException("couldn't move cursor to position " + 0); 
			
			mAdapter.swapCursor(cursor);
			mCurrentItem = new NewsItem();
			
			mCurrentItem._link = cursor.getString(dataCursorIndex.link);		
			mCurrentItem._multimediaContent = cursor.getInt(dataCursorIndex.mediaContent);
			
			multimediaBundle = new MultimediaBundle(cursor.getInt(dataCursorIndex.id), mCurrentItem._multimediaContent);
			
			//Procedemos a rellenar la vista con los datos del cursor
			mAdapter.bindView(getView(), getSherlockActivity(), cursor);
			
			// The multimedia rows are read synchronously through the DAO.
			MultimediaDao multimediaDao = new MultimediaDao(getActivity().getContentResolver());					
			multimediaBundle.addAll(multimediaDao.findAllByItemId(cursor.getInt(dataCursorIndex.id)));
			
            //Añadir el selectorMultimedia dependiendo del medio
            if(mCurrentItem._multimediaContent > NewsItem.CONTENT_TYPE_IMAGE_SINGLE){
            	
	            switch(mCurrentItem._multimediaContent){
		            case NewsItem.CONTENT_TYPE_IMAGE_GALLERY:
		            	((ImageView)getView().findViewById(R.id.imageContentTypeCenter)).setImageResource(R.drawable.news_list_ic_image_gallery);
						((ImageView)getView().findViewById(R.id.imageContentTypeCenter)).setVisibility(View.VISIBLE);
						break;
		            case NewsItem.CONTENT_TYPE_VIDEO_SINGLE:
		            case NewsItem.CONTENT_TYPE_VIDEO_GALLERY: {
		            	((ImageView)getView().findViewById(R.id.imageContentTypeCenter)).setImageResource(R.drawable.news_list_ic_video);
						((ImageView)getView().findViewById(R.id.imageContentTypeCenter)).setVisibility(View.VISIBLE);
		            	((ImageView)getView().findViewById(R.id.newsImage)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.video_default_background_big));
		            	getView().findViewById(R.id.newsImage).setVisibility(View.VISIBLE);
		            	// Relies on the bundle holding at least one video URL. When a YouTube id
		            	// is found, the return skips the generic listener at the end, which would
		            	// otherwise replace this one.
		            	final String youtubeVideoId = getYoutubeId(multimediaBundle.getVideoUrls().get(0));
		            	if(youtubeVideoId != null){
		            		getView().findViewById(R.id.newsImage).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent youtubeIntent = YoutubeFullscreenActivity.createIntent(getActivity(), youtubeVideoId, 0, true);
									getActivity().startActivity(youtubeIntent);
								}
							});
		            		//El vídeo de YouTube conserva su propio listener
		            		return;
		            	}
		            	break;
		            }
		            case NewsItem.CONTENT_TYPE_MIXED: {
		            	((ImageView)getView().findViewById(R.id.newsImage)).setVisibility(View.VISIBLE);
		            	((ImageView)getView().findViewById(R.id.imageContentTypeCenter)).setImageResource(R.drawable.news_list_ic_video);
		            	((ImageView)getView().findViewById(R.id.imageContentTypeCenter)).setVisibility(View.VISIBLE);
		            	// The gallery badge appears only when there is more than one image.
		            	// Tapping it opens the gallery part directly.
		            	if(multimediaBundle.getImageCount()>1){
		                	((ImageView)getView().findViewById(R.id.imageContentTypeRightTop)).setVisibility(View.VISIBLE);
		                	getView().findViewById(R.id.imageContentTypeRightTop).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									MultimediaContentActivity.startActivity(getActivity(), multimediaBundle, MultimediaContentActivity.PART_GALLERY);
								}
							});
		                }
						final String youtubeVideoId = getYoutubeId(multimediaBundle.getVideoUrls().get(0));
						if(youtubeVideoId != null){
		            		getView().findViewById(R.id.newsImage).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent youtubeIntent = YoutubeFullscreenActivity.createIntent(getActivity(), youtubeVideoId, 0, true);
									getActivity().startActivity(youtubeIntent);
								}
							});
		            		//El vídeo de YouTube conserva su propio listener
		            		return;
						}
		            	break;
		            }
		            default:
		            	// Unknown types hide both badges and still get the generic listener below.
		            	getView().findViewById(R.id.imageContentTypeCenter).setVisibility(View.GONE);
		            	getView().findViewById(R.id.imageContentTypeRightTop).setVisibility(View.GONE);
		            	break;	                        			
	            }
	            
	            // Opens the multimedia activity with the whole bundle. It is reached by every type
	            // above a single image unless a YouTube listener returned first.
	            getView().findViewById(R.id.newsImage).setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View v) {
						MultimediaContentActivity.startActivity(getActivity(), multimediaBundle);
					}
				});				
			}
		}
	}
	
	/**
	 * Returns true only when the stored value is exactly 1. A missing row returns false. The
	 * cursor is closed on every path, including the early return.
	 */
	public static boolean isFavorite(ContentResolver resolver, int itemId) {
		
		Cursor c = resolver.query(newsAppDBClasses.NewsItemDB.buildItemUri(String.valueOf(itemId)), new String[] { "favorite" }, null, null, null);
		try {
			
			if (!c.moveToFirst())
				return false;
			
			return c.getInt(0) == 1;
		}
		finally {
			c.close();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
		// Drops the adapter's reference, since the loader is about to close this cursor.
		mAdapter.swapCursor(null);
	}
	
	
	/**
	 * Passing false adds one loading WebView and passing true removes one. At zero, the content is
	 * revealed after 200 ms. While detached, the counter is left untouched.
	 */
	private synchronized void onWebViewFinishLoading(boolean finish) {
		
		if (getActivity() != null) {
			
			mWebViewsLoading += (finish ? -1 : 1);
			if (mWebViewsLoading == 0) {
				
				showLoadingProgressBar(false, 200);
			}
		}
	}

	private class newsWebClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading (WebView view, String url)
		{
			boolean handled = false;
			
			// Returning false here lets the WebView load protocol-relative links itself.
			if(url.startsWith("//"))
			{
				//Los enlaces relativos al protocolo los carga la propia WebView
			}
			else {
								
				//Abrir mailto: con el cliente de correos
				if (url.startsWith("mailto:")){
	
					//Open mail app
					Intent email = new Intent(Intent.ACTION_SEND);
					email.setType("text/html");
					// The address is the text after the seven characters of the mailto: prefix.
					email.putExtra(Intent.EXTRA_EMAIL, new String[]{url.substring(7)});
					startActivity(email);
					
					handled = true;
				}
				else {
					
					//Open an embedded web browser
					Intent intent = new Intent(getSherlockActivity(), newsAppWebActivity.class);
		        	intent.putExtra("URL", url);
		        	startActivity(intent);
		        	
		        	// Returning true stops the WebView from navigating, since the in-app web
		        	// activity shows the page instead.
		        	handled = true;
				}
			}
			
			return handled;
		}
		
		@Override
		public void onPageFinished (WebView webview, String url)
		{
			// Both a finished page and an error count the WebView as done. Otherwise a failing
			// page would keep the progress bar up.
			onWebViewFinishLoading(true);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			onWebViewFinishLoading(true);
		}
		
	}
		
	//Método para enviar la noticia por email (Mail)
	private void sendMail() {

		// Reads the row where onLoadFinished left the cursor. Without a cursor, nothing happens.
		if(mAdapter.getCursor() != null) {
			
			String titulo = mAdapter.getCursor().getString(dataCursorIndex.title);
			SimpleDateFormat dateOutFormatter  = 
			         new SimpleDateFormat(ConfigManager.getString(ConfigManager.CONFIG_TYPE.OPTION, "Date Output Format"), Locale.getDefault());
			String timeLabel;
			
			// A pubdate of 0 gives an empty date, the same rule the binder uses.
			if (mAdapter.getCursor().getLong(dataCursorIndex.pubdate) == 0) {
				
				timeLabel = "";
			}
			else {
				
				timeLabel = dateOutFormatter.format(new Date(mAdapter.getCursor().getLong(dataCursorIndex.pubdate)));
			}
			String descripcion = mAdapter.getCursor().getString(dataCursorIndex.xml);
			String autor = mAdapter.getCursor().getString(dataCursorIndex.creator);
			String urlNoticia = mAdapter.getCursor().getString(dataCursorIndex.link);
	        
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/html");
	        // The recipient list is a single empty string, so the user picks the recipient in the
	        // mail app.
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
			String asunto = getString(R.string.mail_subject_prefix) + " " + titulo;
			intent.putExtra(Intent.EXTRA_SUBJECT, asunto);
			if(autor==null){
				autor = "";
			}
			//Quitar el IMG
			descripcion = HtmlUtils.removeImgTags(descripcion);
			
			// A null author becomes empty, so the body then starts with a space before the date.
			String mensaje = autor + " " + timeLabel + " <br> " + descripcion + 
				" <p><a href='" + urlNoticia + "'>" + getString(R.string.mail_news_link) + "</a></p>";
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mensaje, null, null));
	        try {
	
	        	startActivity(intent);
	        } 
	        catch (ActivityNotFoundException ex) {
	
	        	Log.e("newsApp_Detail", "Error al enviar email: " + ex.getMessage());
	        	Toast.makeText(getActivity(), "No se ha encontrado un cliente de correo", Toast.LENGTH_LONG).show();
	        }
		}
		
	}

	//Método para compartir la noticia (Twitter, Facebook, SMS)
	private void share() {

		if (mAdapter.getCursor() == null)
			return;
		//Twitter
		String TwitterPre = getResources().getString(R.string.twitter_Pre);
		String TwitterPost = getResources().getString(R.string.twitter_Post);
		// Empty pre or post strings drop their separating space. For example, a pre of "Read" with
		// an empty post gives "Read " followed by the link.
		String mensajeTwitter = TwitterPre + (TwitterPre.length()==0?"":" ") + mAdapter.getCursor().getString(dataCursorIndex.link) + (TwitterPost.length()==0?"":" ") + TwitterPost;

		//Pop-up list
		//Se crea un intent por cada aplicación que acepta texto, con un mensaje propio para Twitter
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		PackageManager pm =	getSherlockActivity().getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
		// When no app accepts text/plain, nothing is shown.
		if (!resInfo.isEmpty()){
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
				targetedShareIntent.setType("text/plain");
				targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mAdapter.getCursor().getString(dataCursorIndex.title));
				// The Twitter app gets the framed message, and every other app gets the bare link.
				// All of them get the title as the subject.
				if (packageName.equalsIgnoreCase("com.twitter.android"))
			    	targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mensajeTwitter);
				else
			    	targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mAdapter.getCursor().getString(dataCursorIndex.link));
				targetedShareIntent.setPackage(packageName);
			    targetedShareIntents.add(targetedShareIntent);
			}
			// The first targeted intent becomes the chooser's base, and the rest are added as
			// initial intents. The list cannot be empty here because resInfo was not.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.action_bar_menu_share_text));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] { }));
			startActivity(chooserIntent);
		}
	}

	//Método para abrir la web (navegador embebido)
	private void goToWeb() {

		// Without an adapter or cursor, the tap does nothing.
		if(mAdapter != null && mAdapter.getCursor() != null) {
			
	        Intent intent = new Intent(getSherlockActivity(), newsAppWebActivity.class);
	        intent.putExtra("URL", mAdapter.getCursor().getString(dataCursorIndex.link));
	        startActivity(intent);
		}
		
	}

	/**
	 * Splits the description at each match of the configured YouTube regex and appends the pieces
	 * to mScrollLayout in document order: a WebView for the text before each match, then a video
	 * view loaded with group 1. For "A<match>B", this gives a WebView for A, the video, then a
	 * WebView for B. The text after the last match always gets a WebView, even when empty.
	 */
	private void fillViewWithWebView(LinearLayout linearLayout, String stringToLoad){

		//Show html in webview
		
		//Buscamos el regExp del youtube en el config propertys
		String pStr = ConfigManager.getRegexForName("youtube");
		
		//Strip a leading <br> from the description
		if (stringToLoad.startsWith("<br>")) stringToLoad = stringToLoad.substring(4);
		
		Pattern pattern = Pattern.compile(pStr);
		Matcher matcher = pattern.matcher(stringToLoad);
		
		int option = PreferenceManager.getDefaultSharedPreferences(newsApp.getInstance()).getInt("textSize", -5);
		int lastChar = 0;
		while (matcher.find()) {
		
			// Adjacent matches, or a match at the very start, add no empty WebView before the
			// video.
			if (lastChar != matcher.start()) {
				
				WebView wb = new WebView(getActivity());
				wb.getSettings().setDefaultFontSize((int)(getResources().getDimension(R.dimen.detail_description_size) + option));
				wb.setWebViewClient(new newsWebClient());
				wb.setHorizontalScrollBarEnabled(false);
				wb.setFocusable(false);
				mScrollLayout.addView(wb);
				
				mWebViews.add(new WeakReference<WebView>(wb));
				// Each WebView is counted before it starts loading, so the content stays hidden
				// until every one reports back.
				onWebViewFinishLoading(false);
				
				wb.loadDataWithBaseURL("", stringToLoad.substring(lastChar, matcher.start()), "text/html", "utf-8", "");
				
				if (VersionUtils.isHoneycombOrHigher()) {

					// The background color is fully transparent before Jelly Bean. From Jelly Bean
					// on, it is black with an alpha of 1 out of 255.
					wb.setBackgroundColor(VersionUtils.isBeforeJellyBean()?0:0x01000000);
					wb.setBackgroundDrawable(null);
					wb.setBackgroundResource(0);
				}
				else {

					wb.setBackgroundColor(0);
				}
			}
			
			lastChar = matcher.end();
			// The configured regex must define a capturing group 1 holding the video id.
			String youtubeVideoId = matcher.group(1);
			
			VideoEmbeddedLayout video = new VideoEmbeddedLayout(getActivity());
			video.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			video.loadVideo(youtubeVideoId);
			mScrollLayout.addView(video);
		}
		
		WebView wb = new WebView(getActivity());
		wb.getSettings().setDefaultFontSize((int)(getResources().getDimension(R.dimen.detail_description_size) + option));
		wb.setWebViewClient(new newsWebClient());
		wb.setHorizontalScrollBarEnabled(false);
		wb.setFocusable(false);
		mScrollLayout.addView(wb);
		
		mWebViews.add(new WeakReference<WebView>(wb));
		onWebViewFinishLoading(false);
		
		// With no match, lastChar is still 0, so this single WebView holds the whole description.
		wb.loadDataWithBaseURL("", stringToLoad.substring(lastChar), "text/html", "utf-8", "");
		
		if (VersionUtils.isHoneycombOrHigher()) {
			
			wb.setBackgroundColor(VersionUtils.isBeforeJellyBean()?0:0x01000000);
			wb.setBackgroundDrawable(null);
			wb.setBackgroundResource(0);
		}
		else {
			
			wb.setBackgroundColor(0);
		}
	}
	
	
	private String getYoutubeId (String youtubeUrl) {
	
		String videoId = null;
		String regex = "^(http.//|https.//)?(www.)?(youtube.com|youtu.?be)/watch\\?v=(.+$)";
		 
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(multimediaBundle.getVideoUrls().get(0));
		
		if (matcher.find())
		{
			videoId = matcher.group(4);
		}

		return videoId;
	}
}
