/*
 * Shows a grid of media items for one channel, read from the content provider through a
 * CursorLoader whose id is the channel id. onCreate reads the channel from the arguments and
 * builds the adapter, whose binder puts a placeholder and then a thumbnail into each cell and
 * picks an icon for the media type. onCreateView attaches the grid and starts the loader. When the
 * cursor arrives, onLoadFinished copies each row's id into mItemsId, so a tapped grid position
 * maps to an item id. That id opens in the detail pane when the activity layout has one, and in
 * mediaDetailActivity otherwise.
 */
package com.belrarix.newsApp.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.mediaDetailActivity;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.classes.MediaItem;
import com.belrarix.newsApp.loader.ImageLoaderManager;
import com.belrarix.newsApp.provider.newsAppDBClasses;

import java.util.Observable;
import java.util.Observer;

public class mediaListFragment extends SherlockFragment implements  LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, Observer{
	
	/**
	 * Channel id taken from the arguments, -1 when none are given; it serves both as the loader id
	 * and, through onCreateLoader's id parameter, as the value for the channel=? selection.
	 */
	private int mChannel = -1;
	/**
	 * Index into mItemsId of the item displayDetail shows; it is clamped to the last index when
	 * the list is shorter.
	 */
	private int mPosition = 0;
	/**
	 * Item ids in cursor order, so index i matches grid position i; null until the first load
	 * finishes.
	 */
	private int[] mItemsId;
	private GridView mGridView;
	private SimpleCursorAdapter mAdapter;
	/**
	 * Set when displayDetail runs before any ids exist, so that onLoadFinished shows the detail
	 * once the data arrives.
	 */
	private boolean mNeedDisplay;
	
	/**
	 * Keys for the arguments Bundle; this class reads only CHANNEL.
	 */
	public static interface initBundle {
		public static final String CHANNEL = "channelId";
		public static final String POSITION = "position";
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNeedDisplay = false;
		if (this.getArguments() != null) {
			mChannel = this.getArguments().getInt(initBundle.CHANNEL);
		}		
		
		// The "image" and "type" columns bind to R.id.image and R.id.mediaTypeImage; the cursor
		// stays null until the loader delivers one, and flags 0 registers no content observer, so
		// fresh data comes only through the loader.
		mAdapter = new SimpleCursorAdapter(this.getActivity(), R.layout.media_list_item, null, 
				new String [] {"image", "type" }, 
				new int [] {R.id.image, R.id.mediaTypeImage}, 0);
		
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
	        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	            switch (view.getId()) {
	            case R.id.image:
	            	// show the placeholder until the thumbnail is loaded
	            	((ImageView)view).setImageResource(R.drawable.default_media_img);
	            	// The URL is stored as the view's tag before the thumbnail request, tying the
	            	// recycled cell to the item it now shows.
	            	view.setTag(cursor.getString(columnIndex));
					ImageLoaderManager.displayMediaThumbnail(cursor.getString(columnIndex),
							(ImageView) view, 0);
					return true;

	            case R.id.mediaTypeImage:
	            	// Only MediaItem.IMAGE and MediaItem.VIDEO set an icon; any other value leaves
	            	// the view's current drawable in place.
	            	int mediaType = cursor.getInt(columnIndex);
	            	if (mediaType ==  MediaItem.IMAGE)
	            		((ImageView) view).setImageResource(R.drawable.media_type_image);
	            	else if (mediaType == MediaItem.VIDEO)
	            		((ImageView) view).setImageResource(R.drawable.media_type_video);
	            	// Returning true marks the view as bound; returning false for other ids lets
	            	// SimpleCursorAdapter bind them itself.
	            	return true;          
	            }
	            return false; 
	        }		
		});
		setHasOptionsMenu(true);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState ) {
	    super.onActivityCreated( savedInstanceState );

	    // Only a newsAppActivity host exposes the Observable; with any other host, registration is
	    // skipped.
	    SherlockFragmentActivity activity = this.getSherlockActivity();
	    if(activity instanceof newsAppActivity){
	    	Observable obs = ((newsAppActivity)activity).getObservable();
	    	if (obs != null)
	    		obs.addObserver(this);
	    }
	    
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onActivityCreated, under the same host and non-null
		// checks.
		if (getActivity() instanceof newsAppActivity && ((newsAppActivity)getActivity()).getObservable() != null)
			((newsAppActivity)getActivity()).getObservable().deleteObserver(this);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.media_layout, container, false);
		
		mGridView = (GridView) contentView.findViewById(R.id.gridView1);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		// initLoader reuses an existing loader with the same id and hands back its last cursor
		// instead of querying again.
		getLoaderManager().initLoader(mChannel,null, this);

		return contentView;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
		// Selects the channel's items ordered by orderNum ascending, and newest pubdate first
		// within an equal orderNum; column 0 is _id, which onLoadFinished reads.
		return new CursorLoader(this.getSherlockActivity(),newsAppDBClasses.MediaItemDB.CONTENT_URI, 
				new String [] {"_id", "link", "image",
				"type"},
				"channel=?", new String[]{String.valueOf(id)}, "orderNum asc, pubdate desc");

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The array is sized to the row count, so an empty cursor gives a zero-length array. With
		// 3 rows the loop fills i = 0, 1 and 2, then moveToNext fails; the cursor is rewound to
		// row 0 before the adapter receives it.
		mItemsId = new int[data.getCount()];
		if(data.moveToFirst()) {
			for (int i = 0; true; ++i) {
				mItemsId[i] = data.getInt(0);
				if (!data.moveToNext()) {
					data.moveToFirst();
					break;
				}
			}
		}
		// swapCursor hands the previous cursor back without closing it; the loader owns and closes
		// its cursors.
		mAdapter.swapCursor(data);
		
		// The detail is shown only with a detail pane present and a pending request. It is posted
		// to the main looper because a fragment transaction cannot be committed from inside
		// onLoadFinished.
		if ((this.getSherlockActivity() !=null) && (this.getSherlockActivity().findViewById(R.id.detailFragmentLayout) != null) && mNeedDisplay) {
			Handler handler = new Handler(Looper.getMainLooper());
	        handler.post(new Runnable() {

				@Override
				public void run() {
					displayDetail();
					
				}
	        	
	        });
			
		}
		
	}
	

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to close.
		mAdapter.swapCursor(null);

	}


    /**
     * The grid position indexes mItemsId directly, because cells map one to one to cursor rows.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	if (this.getSherlockActivity() != null) {
	    	if (this.getSherlockActivity().findViewById(R.id.detailFragmentLayout) != null) {
				mediaDetailFragment detailFragment = new mediaDetailFragment();

				Bundle arguments = new Bundle();
				arguments.putInt("id",mItemsId[position]);

				detailFragment.setArguments(arguments);                        			        
				FragmentManager fragmentManager = this.getSherlockActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// Replaces any fragment already in the pane and adds one otherwise, so the pane
				// never holds two detail fragments.
				if (this.getFragmentManager().findFragmentById(R.id.detailFragmentLayout) != null) {
					fragmentTransaction.replace(R.id.detailFragmentLayout,detailFragment);
				}
				else {
					fragmentTransaction.add(R.id.detailFragmentLayout,detailFragment);
				}
				fragmentTransaction.commit();
	    	}
	    	else {
	    		Intent detailActivity = new Intent(this.getActivity().getApplicationContext(),mediaDetailActivity.class);
	        	detailActivity.putExtra("id", mItemsId[position]);
	        	startActivity(detailActivity);
	    	} 
    	}
	}
	
	private void requery() {
		// restartLoader discards the current loader and queries the same channel again.
		getLoaderManager().restartLoader(mChannel, null, this);
	}


	@Override
	public void update(Observable observable, Object data) {
	}
	/**
	 * Puts the item at mPosition into the detail pane. Before the first load it only sets
	 * mNeedDisplay; with an empty list it adds a fragment with no arguments. For example, with 4
	 * ids and mPosition 7, the position becomes 3.
	 */
	private void displayDetail() {
		if ((this.getSherlockActivity() !=null) && (this.getSherlockActivity().findViewById(R.id.detailFragmentLayout) != null)) {
			if (mItemsId == null)
				mNeedDisplay = true;
			else {
				mediaDetailFragment detailFragment = new mediaDetailFragment();
				if (mItemsId.length == 0)
					mPosition = 0;

				else {
					if (mPosition >= mItemsId.length)
						mPosition = mItemsId.length - 1;
					Bundle arguments = new Bundle();

					arguments.putInt("id",mItemsId[mPosition]);
					detailFragment.setArguments(arguments);                        			        
				}

				FragmentManager fragmentManager = this.getSherlockActivity().getSupportFragmentManager();
				FragmentTransaction transact = fragmentManager.beginTransaction();
				if (this.getFragmentManager().findFragmentById(R.id.detailFragmentLayout) != null) {
					transact.replace(R.id.detailFragmentLayout,detailFragment);
				}
				else {
					transact.add(R.id.detailFragmentLayout,detailFragment);
				}
				transact.commit();
			}
		}
	}
}
