/*
 * Shows one media item, a video or an image, looked up by id in the media content provider.
 * onActivityCreated takes the id and starts a cursor loader keyed by it. When exactly one row
 * comes back, a SimpleCursorAdapter binds it onto the fragment's own view through MediaItemBinder.
 * The binder plays a video in the VideoView or renders an image as HTML in a WebView. The
 * fragment_detail container is made visible when the image page ends or when a video seek
 * completes, and connectivity-related video errors end in a dialog.
 */
package com.belrarix.newsApp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;

import com.actionbarsherlock.app.SherlockFragment;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.UIUtils.VideoView;
import com.belrarix.newsApp.activity.mediaDetailActivity;
import com.belrarix.newsApp.classes.MediaItem;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.belrarix.newsApp.utils.Utils;

public class mediaDetailFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener
{
	private int mId;
	private SimpleCursorAdapter mAdapter;
	private VideoView mVideoView;
	private MediaController mController;

    private boolean seekAlreadyDone;
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // With neither arguments nor saved state there is nothing to load: no adapter or loader is
        // created, and the cargandoPB view is hidden.
        if((getArguments() == null) && (savedInstanceState == null)) {
        	mId = -1;
    		
        	if (getView() != null) {
        		View v = getView().findViewById(R.id.cargandoPB);
        		if (v != null) {
        		v.setVisibility(View.INVISIBLE);
        		}
        	}
        } else {
	        // Arguments take precedence over saved state; a missing ITEMID key yields 0.
	        if (getArguments() != null)
	        {
	        	mId = getArguments().getInt(initBundle.ITEMID);
	        }
	        else if (savedInstanceState != null)
	        {
	            mId = savedInstanceState.getInt(initBundle.ITEMID);
	        }
	        
	        // Both target views map to the link column, so the binder is called once per view with
	        // that column's index and decides what to do from the type column.
	        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.media_detail_layout, null,
	                new String[] { "link", "link" },
	                new int[] { R.id.mediaVideoView, R.id.mediaImageView }, 0);
	
	        // Bind our custom adapter.
	        mAdapter.setViewBinder(new MediaItemBinder());
	        
	
	        
	        // -- carga basada en loaders
	        LoaderManager lm = getLoaderManager();
	        
	        // The item id doubles as the loader id, and onCreateLoader turns that id into the _id
	        // selection, so no args bundle is needed.
	        lm.initLoader(mId, null, this);
        }
        setHasOptionsMenu(true);
    }
    
    public interface initBundle {
    	final public static String ITEMID = "id";
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(initBundle.ITEMID, mId);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.media_detail_fragment, container,false);
		
		// error setup
		VideoView videoView = (VideoView) v.findViewById(R.id.mediaVideoView);
		if (videoView != null)
			videoView.setOnErrorListener(this);
		
		return v;
	}
	
	private class MediaWebClient extends WebViewClient
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	        return false;
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	    	// Both outcomes reveal the detail container, so it appears whether or not the image
	    	// loads.
	    	onWebViewFinishLoading();
	    }
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	    {
	    	onWebViewFinishLoading();
	    }
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // The projection order must match cursorIndex, since the binder reads the type column at
	    // position 2.
	    return new CursorLoader(getSherlockActivity(),
	    		newsAppDBClasses.MediaItemDB.CONTENT_URI,
	    		// Proyeccion de columnas
	    		new String[] {
	    			"_id",
	    				"link",
	    				"type"
	    			},
	                // Seleccion
	                "_id=?",
	                // Argumentos de la selección
	                new String[] {String.valueOf(id)}, null);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
			// Any count other than one, including an empty result, clears the adapter's cursor and
			// binds nothing.
			if (data.getCount() == 1) {
		        if (!data.moveToPosition(0)) {
		        	throw new IllegalStateException("couldn't move cursor to position 0");
		        }
		
		        // The Cursor is now set to the right position
		        mAdapter.swapCursor(data);
		        // Binding onto getView() makes the fragment's root act as the single item, which
		        // runs MediaItemBinder for both mapped views.
		        mAdapter.bindView(getView(), getSherlockActivity(), data);
			}
			else
		        mAdapter.swapCursor(null);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
	
	private String getHTMLforImage(String sURL)
	{
		// substring(3) drops the first three characters, so a color read as #AARRGGBB becomes the
		// six-digit hex the HTML needs; for example, #ff202020 gives 202020.
		String backgroundColor = getResources().getString(R.color.media_background);
		return "<body bgcolor=\"#" + backgroundColor.substring(3) + "\"><table style=\"height:100%;\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" align=\"center\" bgcolor=#" + backgroundColor.substring(3) + ">" 
			 + "<tr><td style=\"vertical-align:middle;\">"
			 + "	<img src=\"" + sURL + "\" width=\"700\"></td></tr></table></body>";
	}

	private void onWebViewFinishLoading()
	{
		if (getView() != null) {
			View v = getView().findViewById(R.id.fragment_detail);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}

	}

    
    private class MediaItemBinder implements SimpleCursorAdapter.ViewBinder
    {

		@Override
		public boolean setViewValue(View v, Cursor c, int columnIndex) {
			
			boolean ret_res = false;
        	// Read on every call, so each view's handling depends on the row's type; cursorIndex
        	// gives the column position.
        	int feedType = c.getInt(cursorIndex.feedType);
        	if (v.getId() == R.id.mediaVideoView) {
         		// A non-video row hides the video view but still returns true, so the adapter
         		// applies no default binding to it.
         		if (feedType != MediaItem.VIDEO)
        			// Si no es un video no muestro el layout
        			v.setVisibility(View.GONE);
        		else {
        			// Si es un video lo muestro
        			String videourl = c.getString(columnIndex);
        			try {
        				// Videoview
        				mVideoView = ((VideoView)v);
        				
        				 v.setBackgroundColor(Color.TRANSPARENT);
        				  mController = new MediaController(getSherlockActivity());
        				  mController.setAnchorView(mVideoView);
        				  Uri VideoURI = Uri.parse(videourl);
        				  
        				  mVideoView.setMediaController(mController);
        				  mVideoView.setOnPreparedListener(mediaDetailFragment.this);
        				  mVideoView.setOnErrorListener(mediaDetailFragment.this);
        				  mVideoView.setVideoURI(VideoURI);
        				  mVideoView.requestFocus();
        				  mVideoView.start();

        			} catch(Exception e) {
        			   System.out.println("Video Play Error :"+e.toString());
        			}
        		}
        		ret_res = true;
        	}
         	else if (v.getId() == R.id.mediaImageView)
        	{
        		// For a non-image row the WebView is left untouched rather than hidden, and true
        		// is still returned.
        		if (feedType == MediaItem.IMAGE)
        		{
        			String sImageURL = c.getString(columnIndex);
        			
        			WebView wv = (WebView) v;

                    wv.setWebViewClient(new MediaWebClient());
        			// The page is generated from the image URL, which is also passed as the
        			// history URL, with an empty base URL.
        			wv.loadDataWithBaseURL("", getHTMLforImage(sImageURL), 
        					"text/html", "utf-8", sImageURL);
        			
        			// Cargo los controles de zoom
        			wv.getSettings().setBuiltInZoomControls(true);
        			wv.getSettings().setLoadWithOverviewMode(true);
        			wv.getSettings().setUseWideViewPort(true);
        			
        			wv.setBackgroundColor(getResources().getColor(R.color.media_background));
        		}
                ret_res = true;
       	}
        	
        	return ret_res;
		}
    }
    
    /**
     * Positions of the loader's projection columns: _id, link, type.
     */
    interface cursorIndex {
        int id = 0;
        int link = 1;
        int feedType = 2;
    }

	@Override
	public void onPrepared(MediaPlayer mPlayer)
	{
		// The seek listener is attached once the player is prepared; clearing the flag lets the
		// next seek completion start playback once.
		mVideoView.setOnSeekCompleteListener(this);
		mVideoView.seekTo(0);
		this.seekAlreadyDone = false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mPlayer)
	{
    	if (getView() != null) {
    		View v = getView().findViewById(R.id.fragment_detail);
    		if (v != null) {
    			v.setVisibility(View.VISIBLE);
    		}
    	}
		// The flag limits start to the first completion after prepare; later seeks only show the
		// container again.
		if (!this.seekAlreadyDone)
		{
			this.seekAlreadyDone = true;
			mVideoView.start();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
        String error = null;

        // Connectivity is checked first, so without a connection that message is shown whatever
        // the error codes are.
        if (!Utils.isConnected()) {
        	error = "No se tiene conexión a internet.";
        }
        else if (extra == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
        	error = "Error con la conexión al servidor.";
        }

        // Only these two cases show a dialog and return true to mark the error handled; any other
        // error returns false.
        if (error != null) {
        	new AlertDialog.Builder(getActivity())
        		.setMessage(error)
        		.setPositiveButton(android.R.string.VideoView_error_button,
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// The dialog cannot be cancelled, so its button is the way out; it
        				// finishes the host only when that host is a mediaDetailActivity.
        				if (getActivity() instanceof mediaDetailActivity) {
        					getActivity().finish();
        					}
        				}
        		})
        	.setCancelable(false)
        	.show();
            return true;
        }
        return false;
	}


}
