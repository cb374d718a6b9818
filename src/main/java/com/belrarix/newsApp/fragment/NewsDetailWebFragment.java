/*
 * Shows one news item, read from the content provider by its row id, as an HTML page in a WebView,
 * with mail, share, browser, favourite and font-size actions on it. onCreateView configures the
 * WebView and starts a cursor loader keyed by the item id. onLoadFinished turns the single row
 * into mCurrentItem and a MultimediaBundle, renders the mustache template through
 * createHtmlFramework, then loads the item's categories. refreshData points the fragment at
 * another item. Read tracking through RSSMASHelper is driven by visibility changes, onResume,
 * onPause and load completion.
 */
package com.belrarix.newsApp.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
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
import com.belrarix.newsApp.MAS.RSSMASHelper;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.MultimediaContentActivity;
import com.belrarix.newsApp.activity.YoutubeFullscreenActivity;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.activity.newsAppWebActivity;
import com.belrarix.newsApp.activity.newsDetailActivity;
import com.belrarix.newsApp.classes.Category;
import com.belrarix.newsApp.classes.MultimediaBundle;
import com.belrarix.newsApp.classes.NewsItem;
import com.belrarix.newsApp.classes.dao.MultimediaDao;
import com.belrarix.newsApp.classes.dao.NewsItemDao;
import com.belrarix.newsApp.domain.compiler.HtmlCompiler;
import com.belrarix.newsApp.domain.compiler.HtmlCompilerFactory;
import com.belrarix.newsApp.domain.compiler.TemplateNotFoundException;
import com.belrarix.newsApp.newsApp;
import com.belrarix.newsApp.provider.newsAppDBClasses.CategoryItemsDB;
import com.belrarix.newsApp.provider.newsAppDBClasses.NewsItemDB;
import com.belrarix.newsApp.utils.HtmlUtils;
import com.belrarix.newsApp.utils.ResourcesUtils;
import com.belrarix.newsApp.utils.StringUtils;
import com.belrarix.newsApp.utils.URLUtils;
import com.belrarix.newsApp.webview.bridge.NewsDetailJSInterface;
import com.belrarix.newsApp.webview.protocols.PMRSSProtocol;
import com.belrarix.webhybridlib.PMWebViewClient;
import com.belrarix.webhybridlib.webbridge.BaseWrapperBridge;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsDetailWebFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor> ,NewsDetailJSInterface.NewsDetailWebProvider {

    /**
     * Wraps webViewDetail with the JS interface in onCreateView and is released in onDestroyView,
     * so it lives exactly as long as the view.
     */
    BaseWrapperBridge baseWrapperBridge;
	private String mChannelName;
	private String mChannelProperties;
	private String mSectionName;
	/**
	 * Row id of the shown item and also the loader id; -1 means no item, which hides the progress
	 * bar and skips the favourite menu.
	 */
	private int mItemId = -1;
	/**
	 * Pager position reported to newsDetailActivity on detach; it is restored with a default of -1
	 * but set by refreshData with a default of 0.
	 */
	private int mPosition;
	private Menu mMenu;


	@InjectView(R.id.cargandoPB)
	View mProgressBar;

	@InjectView(R.id.webViewDetail)
	WebView webViewDetail;



	/**
	 * Only used here as the holder of the current item's cursor, which sendMail, share and goToWeb
	 * read at its row 0.
	 */
	private SimpleCursorAdapter mAdapter;
	/**
	 * Last posted progress-bar change, kept so onDestroyView can remove it before the views are
	 * reset.
	 */
	private Runnable mLoadingRunnable;
	/**
	 * Set by goToWeb so the onPause that follows opening the browser stops the read instead of
	 * sending it; onPause clears it again.
	 */
	boolean stopReadArticleOnPause = false;
	/**
	 * Null until the first single-row load finishes, so every read-tracking call and
	 * createHtmlFramework checks or relies on it.
	 */
	private NewsItem mCurrentItem;
	/**
	 * Assigned by addMultimedia and run by onPrimaryMultimediaClick; the secondary one serves
	 * onSecondaryMultimediaClick.
	 */
	private OnLaunchMediaInterface mainMediaLaunchInterface;
	private OnLaunchMediaInterface secondaryMediaLaunchInterface;
	private MultimediaBundle multimediaBundle;
    private ArrayList<Category> mCategoryArray;

    private String JAVASCRIPT_BRIDGE = "";

    	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over arguments, so after recreation the item set by refreshData is kept
		// rather than the one the fragment was created with.
		if (savedInstanceState != null) {
			mChannelName = savedInstanceState
					.getString(initBundle.CHANNELNAME);
			mChannelProperties = savedInstanceState
					.getString(initBundle.CHANNELPROPERTIES);
			mItemId = savedInstanceState.getInt(initBundle.ITEMID);
			// A missing position reads as -1 here; a missing item id reads as 0 from
			// Bundle.getInt, not -1.
			mPosition = savedInstanceState.getInt(initBundle.POSITION, -1);
			mSectionName = savedInstanceState.getString(initBundle.SECTIONNAME);


		} else if (getArguments() != null) {
			mChannelName = getArguments().getString(initBundle.CHANNELNAME);
			mChannelProperties = getArguments().getString(
					initBundle.CHANNELPROPERTIES);
			mItemId = getArguments().getInt(initBundle.ITEMID);
			mPosition = getArguments().getInt(initBundle.POSITION, -1);
			mSectionName = getArguments().getString(initBundle.SECTIONNAME);

		}

        // Created here because createHtmlFramework compiles every render with this instance.
        htmlCompiler = HtmlCompilerFactory.make();
		this.setHasOptionsMenu(true);
	}
    /* (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu, com.actionbarsherlock.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu=menu;
        // With no item there is nothing to mark as favourite; the findItem check keeps a second
        // fragment or repeat call from inflating the items twice.
        if ( mItemId != -1 ){
	        if (menu.findItem(R.id.menu_favorite)==null){
                inflater.inflate(R.menu.news_detail, menu);
                // Sets the star from the database right after inflation so it never shows a stale
                // state.
                updateFavoriteItem();
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = newsApp.getTracker();

        if (t != null) {
            // Each resume sends one screen view hit when a tracker exists.
            t.setScreenName("NewsDetailViewController");

            t.send(new HitBuilders.AppViewBuilder().build());
        }

        // Only the visible page restarts tracking, since a pager also resumes its neighbouring
        // fragments.
        if (getUserVisibleHint() && mCurrentItem != null)
            RSSMASHelper.startReadArticle(mCurrentItem, mSectionName, mChannelName);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the visible page ends its read session: a pending browser launch stops it,
        // otherwise the read is sent.
        if (getUserVisibleHint() && mCurrentItem != null) {
            if (stopReadArticleOnPause) {
                RSSMASHelper.stopReadArticle(mCurrentItem._guid);
                stopReadArticleOnPause = false;
            }
            else
                RSSMASHelper.sendReadArticle(mCurrentItem._guid);
        }

    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Overrides the true set in onCreate: the menu is kept only when hosted by newsAppActivity
        // in tablet layout, and any other host gets none.
        boolean hasOptionMenu = false;
        if(getActivity() instanceof newsAppActivity){
            hasOptionMenu = ((newsAppActivity)getActivity()).isTabletLayout();
        }
        setHasOptionsMenu(hasOptionMenu);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Uses the arguments' position, not mPosition, because onAttach runs before onCreate
		// restores fields, so arguments must be present under newsDetailActivity.
		if (activity instanceof newsDetailActivity) {
			((newsDetailActivity) activity).onAttachFragment(getArguments()
					.getInt(initBundle.POSITION), this);
		}

	}

	@Override
	public void onDetach() {
		// Reports mPosition, which refreshData may have changed since attach.
		if (getActivity() instanceof newsDetailActivity) {
			((newsDetailActivity) getActivity()).onDetachFragment(mPosition);
		}
		super.onDetach();
	}

	private void showLoadingProgressBar(final boolean loading, long duration) {
		if (getActivity() != null) {
			// Posted on the progress bar even with a zero delay, so the change runs after the
			// current message; only the newest runnable is remembered.
			mLoadingRunnable = new Runnable() {
				@Override
				public void run() {
					mProgressBar.setVisibility((loading) ? View.VISIBLE
							: View.INVISIBLE);
				}
			};
			mProgressBar.postDelayed(mLoadingRunnable, duration);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_detail_fragment_webview,
				container, false);
		// Must run before mProgressBar and webViewDetail are used below, as both fields are null
		// until injected.
		ButterKnife.inject(this, view);
		mProgressBar.setVisibility(View.VISIBLE);

		configureWebView(getActivity(), webViewDetail);
		// The bridge is built after configureWebView so it wraps the WebView already set up with
		// JavaScript and the custom client.
		baseWrapperBridge=new BaseWrapperBridge(webViewDetail,new NewsDetailJSInterface(this));

		// Starts or restarts the item loader; the page appears once onLoadFinished renders it.
		refreshLoader();

		return view;
	}

    @Override
	public void onDestroyView() {
		super.onDestroyView();

        // The bridge is released before ButterKnife.reset clears webViewDetail.
        baseWrapperBridge.onDestroy();
		if (mLoadingRunnable != null)
			getView().removeCallbacks(mLoadingRunnable);

        ButterKnife.reset(this);
	}



	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The same keys as the arguments, so onCreate can read either source the same way.
		outState.putInt(initBundle.ITEMID, mItemId);
		outState.putString(initBundle.CHANNELNAME, mChannelName);
		outState.putString(initBundle.CHANNELPROPERTIES, mChannelProperties);
		outState.putInt(initBundle.POSITION, mPosition);
		outState.putString(initBundle.SECTIONNAME, mSectionName);

	}

	public void refreshData(Bundle data) {
		// The previous item's loader goes, or its reloads would show that item again.
		getLoaderManager().destroyLoader(mItemId);
		mChannelName = data.getString(initBundle.CHANNELNAME);
		mChannelProperties = data.getString(initBundle.CHANNELPROPERTIES);
		mItemId = data.getInt(initBundle.ITEMID);
		// Unlike onCreate, a missing position here becomes 0.
		mPosition = data.getInt(initBundle.POSITION);
		mSectionName = data.getString(initBundle.SECTIONNAME);

		// mAdapter already exists after the first view creation, so this restarts the loader under
		// the new item id.
		refreshLoader();
	}



	private void refreshLoader() {
		// The adapter's from/to mapping is not bound to any list here; what matters is that a
		// non-null adapter marks the first loader as started.
		if (mAdapter == null) {
			mAdapter = new SimpleCursorAdapter(getActivity(),
					R.layout.news_detail_layout, null, new String[] {
							"title", "pubdate",
							"image", "xml" }, new int[] {
							R.id.title, R.id.pubDate, R.id.newsImage,
							R.id.DescriptionRelativeLayout }, 0);

			// The item id doubles as the loader id, so each item gets its own loader and
			// refreshData can destroy the previous one by id.
			getLoaderManager().initLoader(mItemId, null, this);
		} else {
			getLoaderManager().restartLoader(mItemId, null, this);
		}
	}

	/** interface con los indices obtenidos por medio de los cursor */
	interface dataCursorIndex {
		/**
		 * Positions in the projection built in onCreateLoader, from "_id" at 0 to "guid" at 10;
		 * changing one list means changing the other.
		 */
		int id = 0;
		int title = 1;
		int creator = 2;
		int pubdate = 3;
		int xml = 4;
		int image = 5;
		int favorite = 6;
		int link = 7;
		int mediaContent = 8;
		int read = 9;
        int guid = 10;
	}

	/** interface con los diferentes elementos q se mandan al instanciar */
	public interface initBundle {
		/**
		 * Keys shared by the creating arguments, saved state and refreshData bundles.
		 */
		String CHANNELNAME = "channel";
		String CHANNELPROPERTIES = "channelProperties";
		String ITEMID = "id";
		String POSITION = "position";
		String SECTIONNAME = "sectionName";

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for handled items; unknown ids return false so the host activity or other
		// fragments can handle them.
		boolean retorno = true;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_mail:
			sendMail();
			break;
		case R.id.menu_share:
			share();
			break;
		case R.id.menu_web:
			goToWeb();
			break;

		case R.id.menu_favorite:
			// Creacion del contentValue para poder modificar la base de datos
			ContentValues cv = new ContentValues();
			// Writes the opposite of the checked state: a checked, favourite item stores 0 and an
			// unchecked one stores 1.
			cv.put("favorite", !item.isChecked() ? 1 : 0);
			getSherlockActivity().getContentResolver().update(
					NewsItemDB.CONTENT_URI, cv, "_id=?",
					new String[] { String.valueOf(mItemId) });
			// Rereads the stored value so the icon, title and checked state follow what the
			// database now holds.
			updateFavoriteItem(item);
			break;

		case R.id.menu_inc_font:
		case R.id.menu_dec_font:
			// Reached on tablets only (newsDetailActivity handles these itself): 0..6, 3 by default.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Shares the key and default with createHtmlFramework; with 6 stored, "increase" keeps
			// 6, and with 3, "decrease" stores 2.
			int value = preferences.getInt("textSize2", 3);
			if (item.getItemId() == R.id.menu_dec_font) {
				if (value > 0) value--;
			} else if (value < 6) value++;
			preferences.edit().putInt("textSize2", value).commit();
			// Re-renders the whole page so the template gets the new defaultFontSize; before the
			// first load there is nothing to redraw.
			if (mCurrentItem != null)
				createHtmlFramework();
			break;

		default:
			retorno = false;
			break;
		}

		return retorno;
	}

	public void updateFavoriteItem() {
		// Needs mMenu, so it only works after onCreateOptionsMenu has run.
		updateFavoriteItem(mMenu.findItem(R.id.menu_favorite));
	}

	public void updateFavoriteItem(MenuItem item) {
		// Queries the database on each call, through the static isFavorite.
		boolean isFavorite = isFavorite(getActivity()
				.getContentResolver(), mItemId);
		item.setIcon((isFavorite) ? R.drawable.action_bar_menu_favorite
				: R.drawable.action_bar_menu_nonfavorite);
		item.setTitle(isFavorite ? R.string.action_bar_menu_favorite_text
				: R.string.action_bar_menu_nonfavorite_text);
		item.setTitleCondensed(isFavorite ? getString(R.string.action_bar_menu_favorite_text)
				: getString(R.string.action_bar_menu_nonfavorite_text));
		// The checked state is what the favourite toggle later reads to decide the new value.
		item.setChecked(isFavorite);
	}

	/**
	 * Creador del {@link CursorLoader} de la noticia con el id indicado
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // For id -1 the progress bar is hidden and the cursor dropped, but a loader is still
        // returned; onLoadFinished acts only on exactly one row.
        if(id == -1){
            mProgressBar.setVisibility(View.INVISIBLE);
            mAdapter.swapCursor(null);
        }
        else {
            showLoadingProgressBar(true, 0);
        }
		// Column order here must match dataCursorIndex; the query selects by _id so at most one
		// item is expected.
		return new CursorLoader(getSherlockActivity(),
				NewsItemDB.CONTENT_URI, new String[] {
						"_id", "title",
						"creator", "pubdate",
						"xml", "image",
						"favorite", "link" ,"multimedia_content","read","guid"}, "_id=?",
				new String[] { String.valueOf(id) }, null);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Marcamos como leida la noticia al hacerse visible
		if (isVisibleToUser) {

            if (mCurrentItem != null)
                RSSMASHelper.startReadArticle(mCurrentItem, mSectionName, mChannelName);

			// Before the fragment is attached (the pager calls this first) onLoadFinished marks it.
			if (getActivity() != null && ((mCurrentItem != null && !mCurrentItem._read) || mCurrentItem == null)) // La leemos al cambiar de estado y leer el cursor
			{
				// markItemAsRead returns a row count; only a positive count marks the loaded item
				// read, so a failed update leaves it unread and it is retried next time.
				int result = NewsItemDao.markItemAsRead(getActivity().getContentResolver(), mItemId);
				if (result > 0 && mCurrentItem != null)
					mCurrentItem._read=true;
			}

		}
        else if (mCurrentItem != null)
            RSSMASHelper.sendReadArticle(mCurrentItem._guid);
	}

	/**
	 * Metodo llamado al cargar los datos de la noticia. Sobreescribimos los
	 * datos anteriores del {@link SimpleCursorAdapter}, creamos el objeto de
	 * la noticia a partir del cursor y montamos el html.
	 * 
	 * @see {@link #createHtmlFramework()}
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// Zero or several rows leave the previous page and item untouched.
		if (data.getCount() == 1) {

			if (!data.moveToPosition(0))
				throw new IllegalStateException(
						"couldn't move cursor to position 0");

			// The adapter keeps the cursor at row 0, which sendMail, share and goToWeb read
			// without moving it.
			mAdapter.swapCursor(data);
			// Creamos el objeto NewsObject una vez cargado el cursor para tener
			// todos los datos disponibles
			mCurrentItem = new NewsItem();

			mCurrentItem._id = data.getInt(dataCursorIndex.id);
			mCurrentItem._title = data.getString(dataCursorIndex.title);
			mCurrentItem._link = data.getString(dataCursorIndex.link);
			mCurrentItem._pubdate = data.getLong(dataCursorIndex.pubdate);
			mCurrentItem._XML = data.getString(dataCursorIndex.xml);
			mCurrentItem._multimediaContent = data
					.getInt(dataCursorIndex.mediaContent);
			mCurrentItem._image = data.getString(dataCursorIndex.image);
			mCurrentItem._creator = data.getString(dataCursorIndex.creator);
			mCurrentItem._read = (data.getInt(dataCursorIndex.read) == 1);
            mCurrentItem._guid = data.getString(dataCursorIndex.guid);

			// Built from the same row and filled with the multimedia rows stored for that id;
			// addMultimedia reads it during createHtmlFramework.
			multimediaBundle = new MultimediaBundle(data.getInt(dataCursorIndex.id),
					mCurrentItem._multimediaContent);
			MultimediaDao multimediaDao = new MultimediaDao(getActivity()
					.getContentResolver());

			multimediaBundle.addAll(multimediaDao.findAllByItemId(data
					.getInt(dataCursorIndex.id)));

			// Tracking and marking read happen only for the visible page, so neighbouring
			// preloaded pages stay unread.
			if (getUserVisibleHint())
                RSSMASHelper.startReadArticle(mCurrentItem, mSectionName, mChannelName);
			if (getUserVisibleHint() && !mCurrentItem._read)
				mCurrentItem._read = NewsItemDao.markItemAsRead(getActivity().getContentResolver(), mItemId) > 0;

			// Runs after mCurrentItem and multimediaBundle are set, because the template scopes
			// and media launchers read both.
			createHtmlFramework();
			showLoadingProgressBar(false, 0);
			
			
			// Second callback set for the categories of this item; it reads mCurrentItem at
			// creation, so it must be started after the item is built.
			LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
	            @Override
	            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	                // Projection is null, so every column of the category table comes back in its
	                // table order.
	                return new CursorLoader(getActivity(),
	                		CategoryItemsDB.CONTENT_URI, null,
	                        "item_id=?",
	                        new String[]{String.valueOf(mCurrentItem._id)}, null);
	            }

	            @Override
	            public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {

	                if (data != null){
	                    // Replaced on each load, so a finished load never mixes categories from
	                    // two items.
	                    mCategoryArray = new ArrayList<Category>();
	                    if (data.moveToFirst()) {
	                        do {
	                            Category category = new Category();
	                            // Columns 1, 4, 5 and 0 are positions in the table's own column
	                            // order; the later write of column 0 leaves _id holding that
	                            // column.
	                            category._id = data.getInt(1);
	                            category._group = data.getString(4);
	                            category._keyword = data.getString(5);
	                            category._id = data.getInt(0);
	                            mCategoryArray.add(category);

	                        } while (data.moveToNext());
	                    }
	                    // Metadata goes out only while the page is visible.
	                    if (getUserVisibleHint())
	                        RSSMASHelper.sendMetaData(mCurrentItem, mSectionName, mCategoryArray);
	                }
	            }

	            @Override
	            public void onLoaderReset(Loader<Cursor> loader) {

	            }
	        };

	        // Restarted, so a pane switched to another item reports that item's own categories.
	        getLoaderManager().restartLoader(0, null, loaderCallbacks);

		}
	}
	
	
	/**
	 * Metodo para obtener si una noticia es marcado como favorito mediante el id de la misma
	 * @param contentResolver
	 * @param newsItemId
	 * @return true or false.
	 * 
	 */
	public static boolean isFavorite(ContentResolver contentResolver,
			int newsItemId) {
		// Static so callers without an instance can check an item; it queries the item's own uri
		// and reads just the favorite column.
		Cursor c = contentResolver.query(
				NewsItemDB.buildItemUri(String.valueOf(newsItemId)),
				new String[] { "favorite" }, null, null, null);
		try {
			// A missing row counts as not favourite; a stored 1 is the only true value.
			if (!c.moveToFirst()) {
				return false;
			}
			return (c.getInt(0) == 1);
		} finally {
			// The cursor is closed on every path, including the early return.
			c.close();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so share and sendMail find none after the loader resets.
		mAdapter.swapCursor(null);
	}

	/**
	 * Metodo para el envio de un email con el enlace a la noticia desde el menu
	 */
	private void sendMail() {
		// Does nothing until a row is loaded.
		if (mAdapter.getCursor() != null) {
			String title = mAdapter.getCursor().getString(
					dataCursorIndex.title);
			long timeMillis = mAdapter.getCursor().getLong(
					dataCursorIndex.pubdate);
			// Output pattern comes from the app configuration option "Date Output Format" and the
			// device locale.
			SimpleDateFormat dateOutFormatter = new SimpleDateFormat(
					ConfigManager.getString(ConfigManager.CONFIG_TYPE.OPTION,
							"Date Output Format"), Locale.getDefault());

			String pubDate;
			// A pubdate of 0 means none, giving an empty date instead of the epoch.
			pubDate = (timeMillis == 0) ? "" : dateOutFormatter
					.format(new Date(timeMillis));

			String desc = mAdapter.getCursor().getString(
					dataCursorIndex.xml);
			String author = mAdapter.getCursor().getString(
					dataCursorIndex.creator);
			String link = mAdapter.getCursor().getString(
					dataCursorIndex.link);

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/html");
			// One empty recipient, so the mail app opens with the address left for the user.
			intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "" });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getString(R.string.mail_subject_prefix) + ' ' + title);
			// The body is assembled as HTML, with image tags removed from the description, and
			// turned into styled text by Html.fromHtml; a null author becomes an empty string.
			intent.putExtra(
					android.content.Intent.EXTRA_TEXT,
					Html.fromHtml(
							new StringBuilder()
									.append((author == null) ? "" : author)
									.append(' ').append(pubDate).append(" <br> ")
									.append(HtmlUtils.removeImgTags(desc))
									.append(" <p><a href='").append(link)
									.append("'>")
									.append(getString(R.string.mail_news_link))
									.append("</a></p>").toString(),null,null));

			// Without a mail app the failure is logged and shown as a toast instead of crashing.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e("newsApp_Detail",
						"Error al enviar email: " + e.getMessage());
				Toast.makeText(getActivity(),
						"No se ha encontrado un cliente de correo",
						Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Metodo para poder compartir la noticia mediante la intencion ACTION_SEND
	 */
	private void share() {
		// Needs a loaded row; the tweet text below reads mCurrentItem, which is set together with
		// the cursor.
		if (mAdapter.getCursor() == null)
			return;

		// Cargar los textos a incluir en el tweet
		String TwitterPre = getResources().getString(R.string.twitter_Pre);
		String TwitterPost = getResources().getString(R.string.twitter_Post);

		// Construir el tweet que se compondrá de TwitterPre + Titular
		// Noticia + TwitterPost + link
		String tweetMessage = TwitterPre + mCurrentItem._title + TwitterPost;
		// Links over 20 characters are budgeted as a short link; shorter ones are counted at full
		// length.
		int linkLength = mCurrentItem._link.length();
		// With a 30-character link, a 130-character text becomes its first 115 characters plus
		// "...", 118 in all, before the space and link.
		if (linkLength > 20) {
			// El link tiene más de 20 caracteres y por tanto se va a
			// acortar hasta ser x.ly/XXXXXX
			// Por tanto los caracteres restantes son 140 - lo anterior módelo
			if (tweetMessage.length() > 120) { // Menos el
												// espacio en blanco
				tweetMessage = tweetMessage.substring(0, 115) + "..."; // Se
																		// quitan
																		// los
																		// 5
																		// caracteres
																		// con
																		// el
																		// espacio
				;
			}
		} else {
			// El link mide menos o justo 20 de longitud y por tanto se
			// considerará el link total
			if (tweetMessage.length() > 120) { // Menos el
												// espacio en blanco
				tweetMessage = tweetMessage.substring(0, 139 - linkLength - 4)
						+ "..."; // Por defecto 116(140-length-3-1(espacio))
			}
		}

		// The link is appended after truncation, so it is never cut.
		tweetMessage += " " + mCurrentItem._link;

		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// Every app that takes plain text gets its own intent, which lets one of them receive
		// different text.
		List<ResolveInfo> resInfo = getSherlockActivity().getPackageManager()
				.queryIntentActivities(shareIntent, 0);

		// With no handler at all no chooser is shown and no share is recorded.
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				String packageName = info.activityInfo.packageName;
				Intent targetedShareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				targetedShareIntent.setType("text/plain");
				targetedShareIntent.putExtra(
						android.content.Intent.EXTRA_SUBJECT, mAdapter
								.getCursor().getString(dataCursorIndex.title));

				// Only the package com.twitter.android gets the built text; all others get just
				// the link.
				if (packageName.equalsIgnoreCase("com.twitter.android")) {
					targetedShareIntent.putExtra(
							android.content.Intent.EXTRA_TEXT, tweetMessage);

				} else {
					targetedShareIntent
							.putExtra(android.content.Intent.EXTRA_TEXT,
									mAdapter.getCursor().getString(
											dataCursorIndex.link));
				}

				targetedShareIntent.setPackage(packageName);
				targetedShareIntents.add(targetedShareIntent);
			}
			// then create the chooser using the first Intent (to remove it from
			// the list) and tell it to use the remaining intents
			Intent chooserIntent = Intent.createChooser(
					targetedShareIntents.remove(0),
					getString(R.string.action_bar_menu_share_text));

			// finally add the other intents as extras
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));

            // The share is recorded when the chooser opens, before the user picks an app.
            RSSMASHelper.sendShare(mCurrentItem, mSectionName);
			startActivity(chooserIntent);
		}

	}

	/**
	 * Metodo para abrir el navegador con la noticia desde el menu
	 */
	private void goToWeb() {

        // Set before the check, so the next onPause stops the read session.
        stopReadArticleOnPause = true;
		if (mAdapter != null && mAdapter.getCursor() != null) {

			String link = mAdapter.getCursor().getString(dataCursorIndex.link);
            RSSMASHelper.sendReadURL(mCurrentItem, mSectionName, link);
			Intent intent = new Intent(getSherlockActivity(),
					newsAppWebActivity.class);
			// newsAppWebActivity receives the article link under the "URL" extra.
			intent.putExtra("URL", link);
			startActivity(intent);
		}

	}

	/**
	 * Made in onCreate; compiles the mustache template with the scopes from createHtmlFramework.
	 */
	private HtmlCompiler htmlCompiler;
	
	/**
	 * Methods to configure WebView
	 *
	 * */
	private void configureWebView(Context context, WebView webView){
		WebSettings webSettings = webView.getSettings();
		// The generated page calls jsBridge.callHandler from click handlers, so scripts must run.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		makeMediumDefaultZoom(webSettings);
		webSettings.setSupportZoom(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		setDatabasePath(context, webSettings);

		// Uses the same private "databases" dir as the database path below.
		webSettings.setAppCachePath(context.getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setSaveFormData(false);
		// Text zoom is fixed at 100 on API 14 and later, so text size changes come from the
		// template's defaultFontSize.
		makeTextZoom(webSettings, 100);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setFocusable(false);

        // PMRSSProtocol is registered so its uris, such as those from buildUriForImage, are
        // handled by the client.
        NewsWebClient webViewClient= new NewsWebClient();
        webViewClient.addProtocol(new PMRSSProtocol());
		webView.setWebViewClient(webViewClient);
	}

    /**
     * Adds mailto and protocol-relative handling on top of PMWebViewClient and reports standard
     * link loads.
     */
    private class NewsWebClient extends PMWebViewClient {

        public NewsWebClient() {

            setmPMWebViewClientListener(new PMWebViewClientListener() {
                @Override
                public void onLoadCustomProtocol(String url) {

                }

                @Override
                public void onLoadStandardProtocol(String url) {
                    // Standard links opened from the page are sent as URL reads of the current
                    // item; custom-protocol loads are not reported.
                    RSSMASHelper.sendReadURL(mCurrentItem, mSectionName, url);

                }
            });
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Protocol-relative urls are left to the WebView to load itself.
            if (url.startsWith("//")) {
                return false;
            }

            if (url.startsWith("mailto:")) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/html");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{url.substring(7)});
                startActivity(i);
                return true;
            }

            // Everything else goes through PMWebViewClient, which handles the added protocols.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private void setDatabasePath(Context context, WebSettings webSettings) {
        // Only set below KitKat; on newer releases this call is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			webSettings.setDatabasePath(context.getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath());
        }
	}

	private void makeMediumDefaultZoom(WebSettings webSettings) {
		// Only set below KitKat, as this setter is deprecated there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //noinspection deprecation
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void makeTextZoom(WebSettings webSettings, int textZoom) {
		// Guarded because setTextZoom exists only from API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webSettings.setTextZoom(textZoom);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void allowUniversalAccessWhereSupported(WebSettings webSettings) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(true);
			webSettings.setAllowUniversalAccessFromFileURLs(true);
		}
	}

	/** Crea un html en webview con una imagen y el cuerpo */
	private void createHtmlFramework() {
		// Needs mCurrentItem and an attached activity; the template is read from the app's files
		// dir.
		String templateFile = getActivity().getFilesDir() + "/webapp/templates/news_detail.mustache";
		Map<String, Object> scopes = new HashMap<String, Object>();
		
		SimpleDateFormat dateOutFormatter = new SimpleDateFormat(
				ConfigManager.getString(ConfigManager.CONFIG_TYPE.OPTION,
						"Date Output Format"), Locale.getDefault());

		String pubDate;
		// As in sendMail, 0 means no date and gives an empty string.
		long pubTime = mCurrentItem._pubdate;
		pubDate = (pubTime == 0) ? "" : dateOutFormatter.format(new Date(
				pubTime));
		// Same key and default 3 as the font menu, so a size picked there shows up here.
		int textSize = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getInt("textSize2", 3);
		// Poner en mayuscula la primera letra de la fecha
		pubDate = StringUtils.capitalizeFirstLetter(pubDate);
		scopes.put("title", mCurrentItem._title);
		scopes.put("isAndroid", true);
		scopes.put("pubDate", pubDate);
		// The body is passed through buildNewsContent first, which cleans the markup and swaps in
		// video thumbnails.
		scopes.put("content", buildNewsContent(mCurrentItem._XML));
		scopes.put("channelName", mChannelName);
        scopes.put("accImg", getString(R.string.ac_detail_image));
		scopes.put("channelClassName",
				StringUtils.transliterate(mChannelName));
		scopes.put("defaultFontSize",String.valueOf(textSize));

		// imgUrl is set only when an image exists, and through PMRSSProtocol, so the client
		// handles its loading.
		if (mCurrentItem._image != null && !mCurrentItem._image.isEmpty()) {
			scopes.put("imgUrl",
					PMRSSProtocol.buildUriForImage(mCurrentItem._image));
		}
		
		scopes.put("author", mCurrentItem._creator);

		scopes.put("authorTextColor", ResourcesUtils.getColorNoAlpha(
				getActivity(), R.color.news_html_author_color));

		if (mChannelProperties != null && !mChannelProperties.isEmpty()) {
			try {
				// Any failure reading the style leaves channelNameColor unset, so the template
				// falls back to its own value.
				scopes.put(
						"channelNameColor",
						ConfigManager.getPropertyStringFromChannelStyle(
								mChannelProperties, "channel_title_color"));
			} catch (Exception e) {
			}
		}

		// Adds media keys and sets the launch callbacks before the page that can call them is
		// loaded.
		addMultimedia(scopes);

        String htmCompiled= "";
        try {
            // A missing template leaves htmCompiled empty, so a blank page is loaded.
            htmCompiled = htmlCompiler.compile(templateFile,scopes);
        } catch (TemplateNotFoundException  e) {
            e.printStackTrace();
        }
        webViewDetail.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// The base url is the webapp folder in the files dir, so relative paths like
		// images/video_icon_youtube.png resolve there.
		webViewDetail.loadDataWithBaseURL("file://" + getActivity().getFilesDir().getAbsolutePath() + "/webapp/", htmCompiled, "text/html", "utf-8", null);

	}

	private void addMultimedia(Map<String, Object> scopes) {
		// Only types above CONTENT_TYPE_IMAGE_SINGLE get media keys and launchers; the rest leave
		// both launchers unchanged.
		if (mCurrentItem._multimediaContent > NewsItem.CONTENT_TYPE_IMAGE_SINGLE) {
			scopes.put("multimediaType", mCurrentItem._multimediaContent);
			switch (mCurrentItem._multimediaContent) {
			// A gallery falls through to the default launcher at the end, which opens
			// MultimediaContentActivity with the bundle.
			case NewsItem.CONTENT_TYPE_IMAGE_GALLERY:
				scopes.put("mediaTypeGallery", true);
				break;
			case NewsItem.CONTENT_TYPE_VIDEO_SINGLE:
			case NewsItem.CONTENT_TYPE_VIDEO_GALLERY:
				scopes.put("mediaTypeVideo", true);
				final String youtubeVideoId;
				// Only the first video url is checked; getYoutubeId returning null means no
				// YouTube id.
				youtubeVideoId = multimediaBundle.getVideoUrls().isEmpty() ? null : URLUtils.getYoutubeId(multimediaBundle
						.getVideoUrls().get(0));

				if (youtubeVideoId != null) {
					// A YouTube id makes the main click open the video full screen, and the return
					// skips the generic launcher below.
					mainMediaLaunchInterface = new OnLaunchMediaInterface() {

						@Override
						public void onLaunchMedia() {
							Intent youtubeIntent = YoutubeFullscreenActivity
									.createIntent(getActivity(),
											youtubeVideoId, 0, true);
							getActivity().startActivity(youtubeIntent);
						}
					};
					return;
				}

				break;
			case NewsItem.CONTENT_TYPE_MIXED:
				scopes.put("mediaTypeVideo", true);
				// More than one image adds a gallery button whose launcher opens only the gallery
				// part.
				if (multimediaBundle.getImageCount() > 1) {
					scopes.put("mediaTypeGallery", true);
					secondaryMediaLaunchInterface = new OnLaunchMediaInterface() {

						@Override
						public void onLaunchMedia() {

							 MultimediaContentActivity.startActivity(
							 getActivity(), multimediaBundle,
							 MultimediaContentActivity.PART_GALLERY);
						}
					};

				}

				final String youtubeId;
				youtubeId = multimediaBundle.getVideoUrls().isEmpty() ? null : URLUtils.getYoutubeId(multimediaBundle
						.getVideoUrls().get(0));

				if (youtubeId != null) {
					mainMediaLaunchInterface = new OnLaunchMediaInterface() {

						@Override
						public void onLaunchMedia() {
							Intent youtubeIntent = YoutubeFullscreenActivity
									.createIntent(getActivity(),
											youtubeId, 0, true);
							getActivity().startActivity(youtubeIntent);
						}
					};
					return;
				}

				break;

			}

			// Reached when no YouTube id was found or the type is a gallery, so the main click
			// shows the whole bundle.
			mainMediaLaunchInterface = new OnLaunchMediaInterface() {

				@Override
				public void onLaunchMedia() {
					MultimediaContentActivity.startActivity(getActivity(),
							multimediaBundle);
				}
			};

		}

	}



    /**
     * A no-op until addMultimedia has set a launcher.
     */
    public void onPrimaryMultimediaClick() {
        if (mainMediaLaunchInterface != null) {
            mainMediaLaunchInterface.onLaunchMedia();
        }
    }

    public void onSecondaryMultimediaClick() {
        if (secondaryMediaLaunchInterface != null) {
            secondaryMediaLaunchInterface.onLaunchMedia();
        }
    }

    /**Launch youTube video*/
    public void launchYoutube(String youtubeVideoId ) {
        // Has the same name as the handler the generated thumbnail markup calls with a video id.
        Intent youtubeIntent = YoutubeFullscreenActivity
                .createIntent(getActivity(),
                        youtubeVideoId, 0, true);
        getActivity().startActivity(youtubeIntent);
    }

	/** What a feed's article body may hold: common text markup, images, links and the embedded videos. */
	private static final Safelist FEED_CONTENT = Safelist.relaxed()
			.addTags("iframe")
			.addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
			.addProtocols("iframe", "src", "http", "https")
			.addAttributes(":all", "class", "style")
			.preserveRelativeLinks(true);

	/**
	 * Drops one leading line break, cleans the markup with FEED_CONTENT against the article link,
	 * then replaces each YouTube match with clickable thumbnail markup.
	 */
	private String buildNewsContent(String xml) {


		String content = xml;
		String youtubeRegex = ConfigManager.getRegexForName("youtube");
		String thumbnailPattern = ConfigManager.getThumbnailForName("youtube");

		int start = 0;

		// "<br><p>Hi</p>" becomes "<p>Hi</p>", removing the 4-character tag at the start.
		if (content.startsWith("<br>")) {
			content = xml.substring(4);
		}
		// The feed's markup keeps only safe tags and attributes, so none of its scripts, event
		// handlers or javascript: links run in this page, which has file access; relative links are
		// checked against the article's link and kept as written. The page's handlers are added below.
		content = Jsoup.clean(content, mCurrentItem._link, FEED_CONTENT, new Document.OutputSettings().prettyPrint(false));

		// The pattern comes from configuration, and its group 1 must hold the video id.
		Pattern videoKeysPattern = Pattern.compile(youtubeRegex);
		Matcher matcher = videoKeysPattern.matcher(content);
		StringBuffer replaced = new StringBuffer();

		while (matcher.find()) {
			if (start != (matcher.start())) {

			}

			start = matcher.end();
			String videoId = matcher.group(1);

			// With no thumbnail pattern or no captured id, no replacement is appended and the
			// matched text stays as it was.
			if (!TextUtils.isEmpty(thumbnailPattern) && videoId != null) {
				// Every "[videoId]" marker in the configured pattern is replaced with the captured
				// id.
				String thumbnailUrl = thumbnailPattern.replaceAll("\\[videoId\\]",
						videoId);
				// The markup goes through appendReplacement, so any $ or backslash in it is read
				// as a group reference or escape.
				matcher.appendReplacement(replaced, buildYoutubeHtmnl(videoId, thumbnailUrl));
			}
		}
		// Copies the text after the last match, so content with no matches comes back whole.
		matcher.appendTail(replaced);

		return replaced.toString();
	}

	private String buildYoutubeHtmnl(String videoId, String thumbnailUrl) {
		String res;
		// An empty thumbnail url uses the bundled default background image; both variants put the
		// YouTube icon on top and call launchYoutube on click.
		if (!thumbnailUrl.isEmpty()) {

			res = "<div class=\"detail_image_container\">"
					+ "<img  class=\"detail_image\" onerror='this.style.display = \"none\"' alt=\"\" src=\""
					+ thumbnailUrl + "\"" + " onclick=\""
					+ "jsBridge.callHandler('launchYoutube', '" + videoId + "')"
					+ "\" "
					+ "/>"
					+ "<img  class=\"media-icon-main\" onerror='this.style.display = \"none\"' alt=\"\" src=\""
					+ "images/video_icon_youtube.png" + "\""
					+ " onclick=\"" + "jsBridge.callHandler('launchYoutube', '" + videoId + "')" + "\" "
					+ "/>"
					+ "</div>"
					+ "<br />";
		} else {
			res = "<div class=\"detail_image_container\">"
					+ "<img  class=\"detail_image\" onerror='this.style.display = \"none\"' alt=\"\" src=\""
					+ "images/video_default_background_big.png" + "\""
					+ " onclick=\" "+"jsBridge.callHandler('launchYoutube', '"+videoId+ "')" + "\" "
					+ "/>"
					+ "<img  class=\"media-icon-main\" onerror='this.style.display = \"none\"' alt=\"\" src=\""
					+ "images/video_icon_youtube.png" + "\""
					+ " onclick=\"" + "jsBridge.callHandler('launchYoutube', '" + videoId + "')"
					+ "\" "
					+ "/>"
					+ "</div>"
					+ "<br />";

		}
		return res;
	}

	/**
	 * Callback stored by addMultimedia and run when the page reports a media click.
	 */
	private interface OnLaunchMediaInterface {
		public void onLaunchMedia();
	}

}
