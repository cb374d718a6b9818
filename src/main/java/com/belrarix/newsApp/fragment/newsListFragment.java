/*
 * Shows a list of news items read from the content provider, for one channel, for a search string
 * or for favorites, and opens the chosen item. The feed settings come from saved state or
 * arguments in onCreate, or from refreshData later. refreshLoader builds the adapter once and then
 * starts or restarts a CursorLoader whose id is the channel id. onCreateLoader picks the query
 * from the feed type, and onLoadFinished caches the item ids before handing the cursor to the
 * adapter. Clicks open multimedia content, the tablet detail pane or a detail activity. App and
 * sync notifications trigger reloads.
 */
package com.belrarix.newsApp.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.SyncManager;
import com.belrarix.newsApp.UIUtils.NewsViewPager;
import com.belrarix.newsApp.activity.MultimediaContentActivity;
import com.belrarix.newsApp.activity.YoutubeFullscreenActivity;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.activity.newsDetailActivity;
import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.classes.MultimediaBundle;
import com.belrarix.newsApp.classes.NewsItem;
import com.belrarix.newsApp.classes.dao.ChannelDao;
import com.belrarix.newsApp.classes.dao.MultimediaDao;
import com.belrarix.newsApp.classes.dao.NewsItemDao;
import com.belrarix.newsApp.lateralMenu.LateralMenuDetailActivity;
import com.belrarix.newsApp.newsApp;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.belrarix.newsApp.utils.URLUtils;
import com.belrarix.newsApp.utils.UpdateToken;
import com.belrarix.newsApp.utils.VersionUtils;

import java.util.Observable;
import java.util.Observer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The Observer side receives app and sync notifications, the loader callbacks feed the list's
 * cursor, and the click listener handles the list rows.
 */
public class newsListFragment extends SherlockFragment implements Observer, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
	//region VARIABLES

	private String      mChannelProperties;
    /**
     * -1 means not set yet. mChannel also serves as the loader id, so a different channel gets a
     * different loader.
     */
    private int         mFeedType = -1;
    private int         mChannel = -1;
    /**
     * Index into the loaded data, not into the list rows, which can also hold ads. It selects the
     * item shown in the detail pane and is saved with the instance state.
     */
    private int         mPosition;
	private String      mChannelName;
	private String      mSearch;
    private String      mSectionName;
    /**
     * The _id column of the last loaded cursor, in cursor order. It is passed whole to the phone
     * detail activity together with the selected index.
     */
    private int[]       mItemsId;

    private newsListAdapter         mListAdapter;
	private StickyListHeadersListView mList;

	/**
	 * Compared with the "List Format" option. A value of 2 selects the title-only row layout, and
	 * any other value selects the full layout.
	 */
	private static final int        FULL_LIST_STYLE = 1;
	private static final int        ONLY_TITLE_LIST_STYLE = 2;
	//endregion

	public static final int FAVORITES_MODIFICATED = 2;

	//region INITBUNDLE
	public interface initBundle {
		/**
		 * onCreate, onSaveInstanceState and refreshData read these keys as string literals, so
		 * renaming a constant here does not change those reads.
		 */
		public static final String FEEDTYPE = "feedType";
		public static final String CHANNEL = "channelId";
		public static final String CHANNELNAME = "channelName";
		public static final String POSITION = "position";
		public static final String SEARCH = "searchString";
		public static final String SECTIONNAME = "sectionName";
        public static final String CHANNELPROPERTIES = "channelProperties";
	}
	//endregion

    LateralMenuDetailActivity mActivity;
    boolean alreadyLoaded = false;

    public newsListFragment()
	{
    }

    public static newsListFragment newInstance(NewsPagerAdapter pagerAdapter) {
        newsListFragment f = new newsListFragment();
        f.pagerAdapter = pagerAdapter;
        return f;
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Saved state takes precedence over the arguments, so a channel switched through
		// refreshData survives recreation even though the arguments still hold the first values.
		if (savedInstanceState != null)
        {
			mPosition = savedInstanceState.getInt("position");
			mFeedType = savedInstanceState.getInt("feedType");
			mChannel = savedInstanceState.getInt("channelId");
			mChannelProperties = savedInstanceState.getString("channelProperties");
            mChannelName = savedInstanceState.getString("channelName");
			mSearch = savedInstanceState.getString("searchString");
			mSectionName = savedInstanceState.getString("sectionName");
        }
		else if (getArguments() != null)
        {
			mPosition = getArguments().getInt("position");
			mFeedType = getArguments().getInt("feedType");
			mChannel = getArguments().getInt("channelId");
			mChannelProperties = getArguments().getString("channelProperties");
			mChannelName = getArguments().getString("channelName");
			mSearch = getArguments().getString("searchString");
            mSectionName = getArguments().getString("sectionName");
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("position", mPosition);
		outState.putInt("feedType", mFeedType);
        outState.putInt("channelId", mChannel);
        outState.putString("channelName", mChannelName);
		outState.putString("channelProperties", mChannelProperties);
		outState.putString("searchString", mSearch);
		outState.putString("sectionName", mSectionName);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A screen view is sent on every resume, and a null tracker simply skips it. When the
		// adapter already exists, refreshLoader restarts the query here, so the list is re-read
		// each time the fragment comes back.
		com.google.android.gms.analytics.Tracker t = newsApp.getTracker();
		if (t != null)
		{
			t.setScreenName("NewsTableViewController");
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		refreshLoader();
	}

	NewsViewPager containerPager;
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View result = inflater.inflate(R.layout.news_fragment_list_layout, null);

		// The pager is kept only when it is the direct container. onLoadFinished uses it to tell
		// whether this page is the current one.
		if (container instanceof NewsViewPager) {
			containerPager = (NewsViewPager)container;
		}
		mList = (StickyListHeadersListView)result.findViewById(R.id.news_fragment_list);

        mList.setDividerHeight(1);
        mList.setOnItemClickListener(this);
		mList.setBackgroundResource(R.drawable.list_read_holo);

        // A progress spinner serves as the empty view. onCreateLoader shows it and onLoadFinished
        // hides it again, so it is visible only while a query runs.
        View emptyView = new ProgressBar(getActivity());
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mList.setEmptyView(emptyView);
        mList.getEmptyView().setVisibility(View.INVISIBLE);

        // Loading starts here only when there is a channel or a search. Otherwise the feed is
        // chosen later through refreshData or onResume.
        if (mChannel != -1 || mSearch != null)
			refreshLoader();

		return result;
	}

	/**
	 * Switches an existing list to another feed and resets the selection to the first item. The
	 * channel properties are not taken from args, so the adapter keeps its earlier ones.
	 */
	public void refreshData(Bundle args)
	{
		mPosition = 0;
		mFeedType = args.getInt("feedType");
		// The loader of the channel shown before goes, so its reloads no longer reach the list.
		if (args.getInt("channelId") != mChannel)
			getLoaderManager().destroyLoader(mChannel);
		mChannel = args.getInt("channelId");
		mChannelName = args.getString("channelName");
		mSearch = args.getString("searchString");
		mSectionName = args.getString("sectionName");
        refreshLoader();
        // Scrolls back to the top so the new feed is not shown at the old scroll offset.
        mList.setSelectionAfterHeaderView();
    }


	private void refreshLoader() {

		// For searches, the title shown is the localized search label followed by the query.
		if(mSearch!=null){
			mChannelName = getString(R.string.search_list_title)+" - "+mSearch;
		}

		if(mListAdapter == null) {

			int layout;
			// A value of 2 (ONLY_TITLE_LIST_STYLE) picks the simple row layout.
			if(ConfigManager.getInteger(ConfigManager.CONFIG_TYPE.OPTION, "List Format") == ONLY_TITLE_LIST_STYLE){
				layout = R.layout.news_simple_list_item;
			}
			else {
				layout = R.layout.news_list_item;
			}
			// The adapter is built once. Its layout, channel and section values come from the
			// first refresh; later ones change only its title (Favorites reuses a search list).
			mListAdapter = new newsListAdapter(getActivity(), layout, null, new String[]{}, new int[]{}, 0);
			mListAdapter.mChannelId = mChannel;
			mListAdapter.mChannelName = mChannelName;
			mListAdapter.setmChannelProperties(mChannelProperties);
            mListAdapter.mSectionName = mSectionName;

			if ((mSearch != null || mChannel == -1))
			{
				mListAdapter.setAdsParameters(false, 0, 0);
			}
			else
			{
				mListAdapter.setAdsParameters(false, 0, 0);
			}
			// search feed types use the client's list settings
			switch (mFeedType) {
				case Channel.CH_TYPE_SEARCH:
					mListAdapter.useClientListSettings = true;
					break;
				case Channel.CH_TYPE_FAVORITE:
					mListAdapter.useClientListSettings = true;
					break;
				default:
					break;
			}
			mList.setAdapter(mListAdapter);
			// initLoader reuses a loader that already has this id and redelivers its last cursor.
			// Later calls use restartLoader, which reruns onCreateLoader; that method reads the
			// current fields, so a changed search or feed type takes effect. For example,
			// switching from channel 5 to channel 7 destroys loader 5 in refreshData and then
			// creates loader 7.
			getLoaderManager().initLoader(mChannel, null, this);
		}
		else {
			mListAdapter.mChannelName = mChannelName;
			getLoaderManager().restartLoader(mChannel, null, this);
		}

	}

	@Override public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		CursorLoader c;
		// The spinner stays visible until onLoadFinished hides it.
		mList.getEmptyView().setVisibility(View.VISIBLE);
        DisplayMetrics metrics = new DisplayMetrics();
        getSherlockActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Text is cut in SQL to a length tied to the screen width. On a 720-pixel-wide screen,
        // titles keep 144 characters and descriptions keep 216.
        int titleNumChar = (int) (metrics.widthPixels * 0.2);
        int descNumChar = (int) (metrics.widthPixels * 0.3);
        // Column 0 must stay _id, because onLoadFinished reads it by index. Feed types other than
        // search, news and media list fall through to the favorites query.
        switch (mFeedType) {
			case Channel.CH_TYPE_SEARCH:
				// Search feed: the query is accent-stripped and lowercased like the stored search
				// column (XMLHandler_News), and wrapped in % to match anywhere in it. GROUP BY guid keeps one row per guid when the same item exists in
				// several channels.
				c = new CursorLoader(getSherlockActivity(),
						newsAppDBClasses.NewsItemDB.CONTENT_URI,
						new String[]{
								"_id",
								"SUBSTR(description, 1, " + descNumChar + ")",
								"SUBSTR(title, 1, " + titleNumChar + ")",
								"image",
                                "multimedia_content",
								"read",
								"channel"
						},

						"(search like ?) GROUP BY guid",
						new String[]{"%" + org.apache.commons.lang3.StringUtils.stripAccents(mSearch).toLowerCase() + "%"},
						null
				);
				// mSearch must be non-null for this feed type, because its lowercase form is taken
				// while the loader is built. There is no sort order here, so rows come in the
				// provider's default order.
				break;

			case Channel.CH_TYPE_NEWS:
			case Channel.CH_TYPE_MEDIA_LIST:
				// The id compared with the channel column is the loader id, which refreshLoader
				// sets to mChannel. Rows are sorted by orderNum, then newest first, then by title.
				c = new CursorLoader(getSherlockActivity(),
						newsAppDBClasses.NewsItemDB.CONTENT_URI,
						new String[]{
								"_id",
								"SUBSTR(list_subtitle, 1, " + descNumChar + ")",
								"SUBSTR(title, 1, " + titleNumChar + ")",
								"image",
                                "multimedia_content",
								"read"
						},

						"channel=?",
						new String[]{String.valueOf(id)},
						"orderNum asc, pubdate desc, title asc"
				);
				break;

			default:
				// Favorites from every channel, sorted the same way as a channel list.
				c = new CursorLoader(getSherlockActivity(),
						newsAppDBClasses.NewsItemDB.CONTENT_URI,
						new String[]{
								"_id",
								"SUBSTR(description, 1, " + descNumChar + ")",
								"SUBSTR(title, 1, " + titleNumChar + ")",
								"image",
                                "multimedia_content",
								"read",
								"channel"
						},
						"favorite=1",
						null,
						"orderNum asc, pubdate desc, title asc"
				);
				break;
		}

		return c;
	}

	@Override public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
        // The ids are copied before the cursor goes to the adapter. An empty cursor fails
        // moveToFirst and leaves a zero-length array, which displayDetail treats as having no
        // item.
        mItemsId = new int[data.getCount()];
        if(data.moveToFirst())
        {
            int i = 0;
            do{
                mItemsId[i++] = data.getInt(0);
            }while(data.moveToNext());
        }
        mListAdapter.swapCursor(data);
        mList.getEmptyView().setVisibility(View.INVISIBLE);

        // A position of -1 becomes 0 once at least one item is loaded.
        if (mItemsId.length > 0 && mPosition == -1)
            mPosition = 0;

		if (containerPager!=null)
		{
			// On tablets only the pager's current page drives the detail pane, so neighbouring
			// pages that finish loading later do not replace it. The activity must be a
			// newsAppActivity and the pager adapter a NewsPagerAdapter for these casts to succeed.
			if (this.equals(((NewsPagerAdapter)containerPager.getAdapter()).getCurrentPrimaryItem()) && ((newsAppActivity)getActivity()).isTabletLayout()) {
				displayDetail();
			}
		}

    }

	/**
	 * Does nothing until onActivityCreated has set mActivity, and nothing on phone layouts.
	 */
	public void displayDetail()
    {
		if (mActivity != null && mActivity.isTabletLayout()) {
			displayDetail(mPosition);
		}
    }

	@Override public void onLoaderReset(Loader<Cursor> loader)
	{
		// Releases the adapter's reference before the loader closes the old cursor.
		mListAdapter.swapCursor(null);
	}

    
    @SuppressLint("NewApi")
	@Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) 
    {
		// Rows that hold ads are ignored.
		if(!mListAdapter.isAdAtIndex(position))
        {
			mPosition = position-mListAdapter.calculateOffsetForIndex(position);//La id no nos serie útil por que se calcula del objeto Loader que puede ser diferente en contenido al adapter (por los ads)

			// setActivated exists only from Honeycomb on. It highlights the row that matches the
			// pane.
			if (mActivity.isTabletLayout() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				v.setActivated(true);
			}


			// mFeedType is used as an index into CHANNEL_TYPE, so it must be a valid index at this
			// point; -1 would throw.
			switch (Channel.CHANNEL_TYPE.values()[mFeedType]) {

				//region MEDIA_LIST
				case MEDIA_LIST: {
					final int itemId = mListAdapter.getNewsItemId(position);
					final int mediaContentType = mListAdapter.getMultimediaType(position);

					final MultimediaBundle mmb = new MultimediaBundle(itemId, mediaContentType);
					final MultimediaDao ContentDao = new MultimediaDao(getActivity().getContentResolver());
					mmb.addAll(ContentDao.findAllByItemId(itemId));

                    // YouTube content opens in the fullscreen player
                    switch (mediaContentType)
					{

                        case NewsItem.CONTENT_TYPE_VIDEO_SINGLE:
						case NewsItem.CONTENT_TYPE_VIDEO_GALLERY:
                        case NewsItem.CONTENT_TYPE_MIXED:

							// Only the first video URL is checked. When it yields no YouTube id,
							// the item falls through to the general multimedia viewer below.
							final String youtubeVideoId = mmb.getVideoUrls().isEmpty() ? null : URLUtils.getYoutubeId(mmb.getVideoUrls().get(0));
							if (youtubeVideoId != null)
							{

								// The item is marked read before the player starts. The return
								// skips the generic viewer.
								NewsItemDao.markItemAsRead(getActivity().getContentResolver(), itemId);

								final Intent intent = YoutubeFullscreenActivity.createIntent(getActivity(), youtubeVideoId, 0, true);
								getActivity().startActivity(intent);

								return;
							}
					}

					// Reached by every other media type and by videos without a YouTube id.
					NewsItemDao.markItemAsRead(getActivity().getContentResolver(), itemId);
					MultimediaContentActivity.startActivity(getActivity(), mmb);
					break;
				}
				//endregion

				default: {
					displayDetail(mPosition);
					break;
				}
			}
		}
    }
	
	/**
	 * position indexes mItemsId and the adapter's items. When there is no item, an empty Channel
	 * fills in the channel fields of the arguments.
	 */
	private void displayDetail(int position)
	{
		NewsItemDao newsItemDao = new NewsItemDao();
		// An empty list, or a position past its end, has no item: the pane then gets id -1.
		NewsItem ni = (position < mItemsId.length) ? newsItemDao.findByItemId(getActivity().getContentResolver(), mListAdapter.getNewsItemId(position)) : null;

        ChannelDao channelDao = ChannelDao.newInstance(getActivity().getContentResolver());
        Channel channel = (ni == null) ? new Channel() : channelDao.findById(ni._channel);

		// Stored so that the selection survives a save and restore of the instance state.
		mPosition = position;
		if (mActivity != null) {
			if (mActivity.isTabletLayout()) {
                // The row is highlighted because onStart sets single-choice mode.
                mList.setItemChecked(position, true);
				Bundle args = new Bundle();
                if(VersionUtils.isBeforeHoneycomb()) {
                    NewsDetailWebFragment fg = (NewsDetailWebFragment)mActivity.getDetailFragment();
                    args.putString("channel", channel.getName());
                    args.putString("channelProperties", channel.getChannelProperties());
                    args.putString("sectionName", channel.getListName());
                    args.putInt("position", position);
					if(ni != null){
						// The id comes from the same index of the cached ids that was used to look
						// up the item.
						args.putInt("id", mItemsId[mPosition]);
					}
					else{
						args.putInt("id", -1);
					}
                    fg.refreshData(args);
                }
                else {
                    NewsDetailWebFragment fg = (NewsDetailWebFragment)mActivity.getDetailFragment();
                    args.putString("channel", channel.getName());
                    args.putString("channelProperties", channel.getChannelProperties());
                    args.putString("sectionName", channel.getListName());
                    args.putInt("position", position);
					if(ni != null){
						args.putInt("id", mItemsId[mPosition]);
					}
					else{
						args.putInt("id", -1);
					}
                    fg.refreshData(args);
                }
				getActivity().supportInvalidateOptionsMenu();
			}
			else {
				// Phone layout: the detail activity receives all loaded ids plus the index,
				// together with the channel name, properties and list name.
				Intent intent = new Intent(getActivity().getApplicationContext(), newsDetailActivity.class);
				intent.putExtra("itemsID", mItemsId);
				intent.putExtra("position", position);
                intent.putExtra("cn", channel.getName());
                intent.putExtra("channelProperties", channel.getChannelProperties());
                intent.putExtra("sectionName", channel.getListName());
				startActivityForResult(intent, 0);
			}
		}
    }

	@Override public void onStart()
	{
        super.onStart();

        // Single-choice mode lets setItemChecked mark exactly one row. It is set here because the
        // list exists only after onCreateView.
        mList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }

    @Override public void onAttach(Activity activity)
	{

		// Registered here and removed in onDetach, so the app and the sync manager do not keep
		// calling a detached fragment.
		newsApp.getInstance().addObserver(this);
		newsApp.getSyncManager().addObserver(this);
		super.onAttach(activity);
	}

    @Override public void onActivityCreated(Bundle savedInstanceState)
	{
        // The host must be a LateralMenuDetailActivity, or this cast throws. On tablets a detail
        // fragment is installed when none is present yet.
        mActivity = (LateralMenuDetailActivity)getActivity();

		if (mActivity.isTabletLayout() && mActivity.getDetailFragment() == null)
		{
            Fragment fg = mActivity.getDetailFragment();
			if (!(fg instanceof NewsDetailWebFragment))
				mActivity.putDetailFragment(new NewsDetailWebFragment());
        }
			
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override public void onDetach()
	{
		newsApp.getSyncManager().deleteObserver(this);
		newsApp.getInstance().removeObserver(this);
		super.onDetach();
	}
	
	@Override public void update(Observable observable, Object data)
	{
		// Only DELETE tokens and successful channel syncs cause a reload. Every other message is
		// ignored.
		if(data instanceof UpdateToken)
		{
			UpdateToken token = (UpdateToken) data;
			switch (token.mType)
			{

				case DELETE:
					refreshLoader();
					break;
				default:
					break;
			}
		}
		else if(data instanceof SyncManager.SyncResponse)
		{
			
			SyncManager.SyncResponse res = (SyncManager.SyncResponse) data;
			switch (res.message)
			{
				
				case SYNC_CHANNEL_SUCCESS:
                    // A sync of any other channel is ignored.
                    if(res.channelId == mChannel){
                        // Posting to the list runs the reload on the UI thread's queue. Only a
                        // sync of the channel this fragment shows causes a reload, and only while
                        // the fragment is still attached when the reload runs.
                        mList.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded())
                                    refreshLoader();
                            }
                        });
                    }
					break;
			}
			
		}
		
	}

	public NewsPagerAdapter pagerAdapter;
}
