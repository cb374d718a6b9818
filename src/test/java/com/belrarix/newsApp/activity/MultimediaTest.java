/*
 * Robolectric tests check that an article's multimedia, a media-list row and a synced media
 * channel each open the right screen. Each test starts from a cleaned app and stores items and
 * multimedia rows directly through ReadingSupport helpers. Activities are then built from the
 * intents the app started, to see which fragment or player they show. Article tests reach the
 * multimedia actions through the WebView's JavaScript interface once the page HTML has loaded. The
 * media-channel tests start a feed server, point the "Gallery" channel at it and sync only that
 * channel.
 */
package com.belrarix.newsApp.activity;

import static com.belrarix.newsApp.ReadingSupport.channelId;
import static com.belrarix.newsApp.ReadingSupport.cleanApp;
import static com.belrarix.newsApp.ReadingSupport.html;
import static com.belrarix.newsApp.ReadingSupport.menuPosition;
import static com.belrarix.newsApp.ReadingSupport.openChannel;
import static com.belrarix.newsApp.ReadingSupport.storeItem;
import static com.belrarix.newsApp.ReadingSupport.storeMultimedia;
import static com.belrarix.newsApp.ReadingSupport.waitFor;
import static com.belrarix.newsApp.ReadingSupport.waitForHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarix.newsApp.R;
import com.belrarix.newsApp.UIUtils.VideoView;
import com.belrarix.newsApp.fragment.ImageGalleryFragment;
import com.belrarix.newsApp.fragment.ImageGalleryItemFragment;
import com.belrarix.newsApp.fragment.NewsViewPagerFragment;
import com.belrarix.newsApp.fragment.VideoPlayerFragment;
import com.belrarix.newsApp.fragment.mediaListFragment;
import com.belrarix.newsApp.fragment.newsListFragment;
import com.belrarix.newsApp.newsApp;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.belrarix.newsApp.webview.bridge.NewsDetailJSInterface;
import com.google.android.youtube.player.YouTubePlayerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.FeedServer;

/** Issue 7: an article's or a media-list row's multimedia, and media channels. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaTest {

    /**
     * Set only by syncGallery, so stopServer checks it for null.
     */
    private HttpServer server;

    @Before
    public void clean() throws Exception {
        cleanApp();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private static newsDetailActivity openArticle(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), newsDetailActivity.class);
        // The detail activity gets an id array and a position into it; here a single article at
        // position 0.
        intent.putExtra("itemsID", new int[]{id});
        intent.putExtra("position", 0);
        intent.putExtra("cn", "Top stories");
        return Robolectric.buildActivity(newsDetailActivity.class, intent).setup().get();
    }

    /** The page's JavaScript bridge, once the article has been rendered. */
    private static NewsDetailJSInterface bridge(newsDetailActivity activity, String title) throws Exception {
        // The first child fragment and its view may not exist right after setup, so both are
        // polled.
        waitFor("page", () -> activity.mChildFragments.get(0) != null && activity.mChildFragments.get(0).getView() != null);
        WebView webView = (WebView) activity.mChildFragments.get(0).getView().findViewById(R.id.webViewDetail);
        // waitForHtml returns once the title appears. The page must then call the primary
        // multimedia handler for the bridge to be worth invoking.
        assertTrue(waitForHtml(webView, title).contains("jsBridge.callHandler('onPrimaryMultimediaClick')"));
        return (NewsDetailJSInterface) shadowOf(webView).getJavascriptInterface("wrapperBridgeAndroid");
    }

    private static Fragment shown(Intent intent) {
        // The intent must target MultimediaContentActivity before it is built to read its fragment
        // container.
        assertEquals(MultimediaContentActivity.class.getName(), intent.getComponent().getClassName());
        MultimediaContentActivity activity = Robolectric.buildActivity(MultimediaContentActivity.class, intent).setup().get();
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container);
    }

    @Test
    public void anArticlesVideoPlaysAndItsGalleryShowsInMultimediaContentActivity() throws Exception {
        int video = storeItem("Top stories", "Bridge video", "<p>Video</p>", "http://127.0.0.1:1/v.png", 3);
        // These URLs are only stored and then compared with the arguments the screens receive.
        storeMultimedia(video, "video", "http://127.0.0.1:1/bridge.mp4", "The bridge");
        int gallery = storeItem("Top stories", "Market photos", "<p>Photos</p>", "http://127.0.0.1:1/m.png", 2);
        storeMultimedia(gallery, "image", "http://127.0.0.1:1/m1.png", "Stalls");
        storeMultimedia(gallery, "image", "http://127.0.0.1:1/m2.png", "Lights");

        newsDetailActivity videoArticle = openArticle(video);
        bridge(videoArticle, "Bridge video").onPrimaryMultimediaClick();
        Fragment player = shown(shadowOf(videoArticle).getNextStartedActivity());
        assertTrue(player instanceof VideoPlayerFragment);
        // The player fragment receives the stored video URL as its argument.
        assertEquals("http://127.0.0.1:1/bridge.mp4", player.getArguments().getString(VideoPlayerFragment.ARG_VIDEO_URL));

        newsDetailActivity galleryArticle = openArticle(gallery);
        bridge(galleryArticle, "Market photos").onPrimaryMultimediaClick();
        // The same primary click on an article with only images opens the gallery instead of a
        // player.
        assertTrue(shown(shadowOf(galleryArticle).getNextStartedActivity()) instanceof ImageGalleryFragment);
    }

    @Test
    public void theGalleryButtonOfAMixedItemOpensItsImagesWithTheirOwnCaptions() throws Exception {
        int mixed = storeItem("Top stories", "Derby", "<p>Derby</p>", "http://127.0.0.1:1/d.png", 5);
        storeMultimedia(mixed, "image", "http://127.0.0.1:1/goal.png", "The goal");
        storeMultimedia(mixed, "video", "http://127.0.0.1:1/derby.mp4", "Highlights");
        storeMultimedia(mixed, "image", "http://127.0.0.1:1/fans.png", "The fans");
        newsDetailActivity article = openArticle(mixed);

        // The secondary click on an item with images and a video asks for the gallery part.
        bridge(article, "Derby").onSecondaryMultimediaClick();
        Intent intent = shadowOf(article).getNextStartedActivity();
        assertEquals(MultimediaContentActivity.PART_GALLERY, intent.getIntExtra(MultimediaContentActivity.EXTRA_PART, -1));
        Fragment gallery = shown(intent);
        assertTrue(gallery instanceof ImageGalleryFragment);

        List<String> pages = new ArrayList<String>();
        // Only gallery pages that have been created appear among the child fragments, which is why
        // the checks below use contains rather than an exact list.
        for (Fragment f : gallery.getChildFragmentManager().getFragments()) {
            if (f instanceof ImageGalleryItemFragment) {
                pages.add(((TextView) f.getView().findViewById(R.id.image_gallery_cutline)).getText()
                        + " = " + f.getArguments().getString("imageURL"));
            }
        }
        // Each image keeps its own caption rather than the item's title or another image's
        // caption.
        assertTrue(pages.toString(), pages.contains("The goal = http://127.0.0.1:1/goal.png"));
        assertTrue(pages.toString(), pages.contains("The fans = http://127.0.0.1:1/fans.png"));
    }

    @Test
    public void aMediaListRowOpensItsYoutubeVideoFullScreenOrItsImages() throws Exception {
        int clip = storeItem("Videos", "Bridge clip", "<p>Clip</p>", "http://127.0.0.1:1/c.png", 3);
        storeMultimedia(clip, "video", "http://www.youtube.com/watch?v=Qw2Er4Ty6Ui", "The bridge");
        int photos = storeItem("Videos", "Photos only", "<p>Photos</p>", "http://127.0.0.1:1/p.png", 4);
        storeMultimedia(photos, "image", "http://127.0.0.1:1/p1.png", "First");
        newsAppActivity activity = Robolectric.buildActivity(newsAppActivity.class).setup().get();
        openChannel(activity, "Videos");
        // Polled until the Videos page is the current pager item and its list has loaded both
        // stored rows.
        waitFor("Videos page", () -> {
            Fragment page = ((NewsViewPagerFragment) activity.getCurrentFragment()).getAdapter().getCurrentPrimaryItem();
            return page instanceof newsListFragment && page.getView() != null
                    && ((StickyListHeadersListView) page.getView().findViewById(R.id.news_fragment_list)).getCount() == 2;
        });
        Fragment page = ((NewsViewPagerFragment) activity.getCurrentFragment()).getAdapter().getCurrentPrimaryItem();
        // The sticky-header view wraps a plain ListView, which is what takes the item click.
        ListView rows = ((StickyListHeadersListView) page.getView().findViewById(R.id.news_fragment_list)).getWrappedList();

        // The first row is the clip with a YouTube watch URL; the player gets the URL's v value as
        // its video id.
        rows.performItemClick(null, 0, 0);
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        YoutubeFullscreenActivity player = Robolectric.buildActivity(YoutubeFullscreenActivity.class, youtube).setup().get();
        YouTubePlayerView view = (YouTubePlayerView) player.findViewById(R.id.youtube_player_view);
        assertEquals("Qw2Er4Ty6Ui", view.getVideoId());
        // The player is expected to start playing in fullscreen mode.
        assertTrue(view.isPlaying() && view.isFullscreen());

        // The second row has only an image, so it opens the gallery screen.
        rows.performItemClick(null, 1, 0);
        assertTrue(shown(shadowOf(activity).getNextStartedActivity()) instanceof ImageGalleryFragment);
    }

    /** Syncs the media channel "Gallery" from the stand-in feed server and returns its item ids in grid order. */
    private int[] syncGallery() throws Exception {
        // Port 0 lets the server pick a free port, which is then written into the channel's data
        // URL.
        server = FeedServer.start(0);
        final int channel = channelId("Gallery");
        ContentValues cv = new ContentValues();
        cv.put("data", "http://127.0.0.1:" + server.getAddress().getPort() + "/media.xml");
        RuntimeEnvironment.getApplication().getContentResolver().update(
                newsAppDBClasses.ChannelDB.buildChannelUri(String.valueOf(channel)), cv, null, null);
        // Only this channel is queued, and the wait ends when the manager is no longer syncing.
        newsApp.getSyncManager().addChannelsToSync(new int[]{channel});
        waitFor("media sync", () -> !newsApp.getSyncManager().isSyncing());
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(newsAppDBClasses.MediaItemDB.CONTENT_URI,
                new String[]{"_id"}, "channel=?", new String[]{String.valueOf(channel)}, "orderNum asc, pubdate desc");
        int[] ids = new int[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) ids[i] = c.getInt(0);
        c.close();
        assertEquals(4, ids.length);
        return ids;
    }

    private static GridView grid(Fragment media) {
        return (GridView) media.getView().findViewById(R.id.gridView1);
    }

    @Test
    public void aSyncedMediaChannelShowsItsGridAndATapOpensThatItem() throws Exception {
        int[] ids = syncGallery();
        newsAppActivity activity = Robolectric.buildActivity(newsAppActivity.class).setup().get();
        openChannel(activity, "Top stories");
        waitFor("pager", () -> activity.getCurrentFragment() instanceof NewsViewPagerFragment
                && activity.getCurrentFragment().getView() != null);

        // Swiping to the channel's page shows its grid
        ((NewsViewPagerFragment) activity.getCurrentFragment()).selectPageForAbsolutePosition(
                menuPosition(activity, "Gallery"));
        waitFor("grid page", () -> {
            Fragment page = ((NewsViewPagerFragment) activity.getCurrentFragment()).getAdapter().getCurrentPrimaryItem();
            return page instanceof mediaListFragment && page.getView() != null && grid(page).getCount() == 4;
        });

        // The side menu's row shows the grid in place of the pager
        openChannel(activity, "Gallery");
        waitFor("grid", () -> activity.getCurrentFragment() instanceof mediaListFragment
                && activity.getCurrentFragment().getView() != null && grid(activity.getCurrentFragment()).getCount() == 4);
        grid(activity.getCurrentFragment()).performItemClick(null, 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(mediaDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Tapping cell 0 passes ids[0], so the grid and the query above must use the same order.
        assertEquals(ids[0], intent.getIntExtra("id", -1));
        mediaDetailActivity detail = Robolectric.buildActivity(mediaDetailActivity.class, intent).setup().get();
        WebView image = (WebView) detail.findViewById(R.id.mediaImageView);
        // The detail WebView shows the image URL taken from the served feed.
        waitFor("image", () -> html(image).contains("<img src=\"http://127.0.0.1:18080/images/photo_harbour.png\""));
    }

    @Test
    public void aVideoErrorClosesMediaDetailActivity() throws Exception {
        // The fourth item in grid order is the one whose detail screen loads a video.
        int video = syncGallery()[3];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), mediaDetailActivity.class).putExtra("id", video);
        mediaDetailActivity detail = Robolectric.buildActivity(mediaDetailActivity.class, intent).setup().get();
        VideoView player = (VideoView) detail.findViewById(R.id.mediaVideoView);
        waitFor("video", () -> "http://127.0.0.1:18080/videos/harbour_bridge.m4v".equals(shadowOf(player).getVideoURIString()));

        // The error is raised through the shadow's registered listener, since no real playback
        // happens.
        shadowOf(player).getOnErrorListener().onError(null, 1, 100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the error dialog is expected to finish the detail activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("finish", detail::isFinishing);
    }
}
