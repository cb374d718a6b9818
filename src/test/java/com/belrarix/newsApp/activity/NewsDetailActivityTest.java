/*
 * Drives newsDetailActivity through Robolectric against items written to the content provider,
 * then checks the rendered article HTML, the database columns its menu actions change, the intents
 * it starts, and the image loading that the article and list screens share. Every test starts from
 * cleanApp and two stored items in "Top stories". open builds the Intent a list tap would send and
 * runs the full lifecycle, while page and webView poll until the pager's fragment for a position
 * has its view. Image tests run a local FeedServer on a free port and stop it mid-test, so that
 * later reads can only come from disk. ImageLoaderManager is a process-wide singleton, so the
 * tests that need a fresh one reset it through reflection.
 */
package com.belrarix.newsApp.activity;

import static com.belrarix.newsApp.ReadingSupport.cleanApp;
import static com.belrarix.newsApp.ReadingSupport.column;
import static com.belrarix.newsApp.ReadingSupport.html;
import static com.belrarix.newsApp.ReadingSupport.optionsMenu;
import static com.belrarix.newsApp.ReadingSupport.select;
import static com.belrarix.newsApp.ReadingSupport.storeItem;
import static com.belrarix.newsApp.ReadingSupport.waitFor;
import static com.belrarix.newsApp.ReadingSupport.waitForHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrarix.newsApp.R;
import com.belrarix.newsApp.UIUtils.ResizableImageView;
import com.belrarix.newsApp.fragment.NewsDetailWebFragment;
import com.belrarix.newsApp.loader.ImageLoader;
import com.belrarix.newsApp.loader.ImageLoaderManager;
import com.belrarix.newsApp.provider.newsAppDBClasses.NewsItemDB;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.FeedServer;

/** Issue 6: reading an article in newsDetailActivity and its actions; the images that articles and lists load. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {

    /**
     * Provider ids of the two items stored before each test; when both are passed to open, first
     * sits at pager position 0 and second at 1.
     */
    private int first, second;

    @Before
    public void storeArticles() throws Exception {
        // cleanApp runs before storing, so the ids and the read and favorite columns the tests
        // check come only from this test's rows.
        cleanApp();
        first = storeItem("Top stories", "Harbour bridge opens", "<p>Cars crossed at noon.</p>", null, 0);
        second = storeItem("Top stories", "Market moves", "<p>Stalls return to the square.</p>", null, 0);
    }

    /** As newsListFragment.displayDetail starts it after a tap on the row at position. */
    private newsDetailActivity open(int position, int... ids) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), newsDetailActivity.class);
        // The ids go in pager order, followed by the start position, channel name and section
        // name; the mail subject's "News: " prefix comes from sectionName.
        intent.putExtra("itemsID", ids);
        intent.putExtra("position", position);
        intent.putExtra("cn", "Top stories");
        intent.putExtra("sectionName", "News");
        // setup runs create, start and resume, so the pager exists when this returns, though its
        // pages may still be loading.
        return Robolectric.buildActivity(newsDetailActivity.class, intent).setup().get();
    }

    private static NewsDetailWebFragment page(final newsDetailActivity activity, final int position) throws Exception {
        // The slot in mChildFragments and the fragment's inflated view can both appear later than
        // setup, so this polls for both before returning; every caller that reads the WebView
        // relies on this wait.
        waitFor("page " + position, () -> activity.mChildFragments.get(position) != null
                && activity.mChildFragments.get(position).getView() != null);
        return activity.mChildFragments.get(position);
    }

    private static WebView webView(newsDetailActivity activity, int position) throws Exception {
        return (WebView) page(activity, position).getView().findViewById(R.id.webViewDetail);
    }

    @Test
    public void anOpenedArticleIsRenderedFromTheTemplateInTheFilesFolder() throws Exception {
        newsDetailActivity activity = open(0, first, second);
        WebView webView = webView(activity, 0);

        // waitForHtml blocks until the loaded markup contains the title, so the asserts below see
        // the filled template rather than an empty page.
        String html = waitForHtml(webView, "Harbour bridge opens");
        assertTrue(html.contains("<h1 class=\"title\">Harbour bridge opens</h1>"));
        assertTrue(html.contains("<div class=\"content\"><p>Cars crossed at noon.</p></div>"));
        // The base URL must be the webapp folder under files so that relative stylesheet links in
        // the template resolve; the next assert checks that the CSS was copied there.
        String base = shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl;
        assertEquals("file://" + activity.getFilesDir().getAbsolutePath() + "/webapp/", base);
        assertTrue(new File(activity.getFilesDir(), "webapp/css/news_detail.css").isFile());
        // The progress bar is expected to be hidden once the page has rendered.
        waitFor("spinner hidden", () -> page(activity, 0).getView().findViewById(R.id.cargandoPB).getVisibility() != View.VISIBLE);
    }

    @Test
    public void theShownArticleIsMarkedReadAndTheNextOneWhenSwipedTo() throws Exception {
        newsDetailActivity activity = open(0, first, second);
        // Both pages are awaited because the pager also builds the neighbour at position 1, yet
        // only the page on screen may be marked read, so second stays 0 until the pager moves.
        waitForHtml(webView(activity, 0), "Harbour bridge opens");
        waitForHtml(webView(activity, 1), "Market moves");
        assertEquals(1, column(first, "read"));
        assertEquals(0, column(second, "read"));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Polled, because marking read happens after the page change rather than inside
        // setCurrentItem.
        waitFor("second read", () -> column(second, "read") == 1);
    }

    @Test
    public void favouriteTogglesTheColumnAndTheIcon() throws Exception {
        newsDetailActivity activity = open(0, first);
        waitForHtml(webView(activity, 0), "Harbour bridge opens");
        Menu menu = optionsMenu(activity);
        MenuItem favorite = menu.findItem(R.id.menu_favorite);

        // Each select flips the state: the first goes from 0 to 1 with the item checked and the
        // filled icon, and the second returns to 0 with the outline icon.
        select(activity, menu, R.id.menu_favorite);
        assertEquals(1, column(first, "favorite"));
        assertTrue(favorite.isChecked());
        assertEquals(R.drawable.action_bar_menu_favorite, shadowOf(favorite.getIcon()).getCreatedFromResId());

        select(activity, menu, R.id.menu_favorite);
        assertEquals(0, column(first, "favorite"));
        assertFalse(favorite.isChecked());
        assertEquals(R.drawable.action_bar_menu_nonfavorite, shadowOf(favorite.getIcon()).getCreatedFromResId());
    }

    @Test
    public void aToggledFavouriteIsReportedToTheListWhenLeavingByBack() throws Exception {
        newsDetailActivity activity = open(0, first);
        waitForHtml(webView(activity, 0), "Harbour bridge opens");

        select(activity, optionsMenu(activity), R.id.menu_favorite);
        // Back arrives through onKeyDown, as the system would deliver it, so the result the
        // activity sets on leaving can be read afterwards.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, column(first, "favorite"));
        // RESULT_FIRST_USER is 1, so the expected code is 2, which tells the list that a favourite
        // changed.
        assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(activity).getResultCode());
    }

    @Test
    public void textSizeStaysWithinItsLevelsAndReachesTheTemplate() throws Exception {
        // Level 6 is stored before the activity opens so that the first render uses it; commit
        // writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("textSize2", 6).commit();
        newsDetailActivity activity = open(0, first);
        assertTrue(waitForHtml(webView(activity, 0), "Harbour").contains("class=\"font-size-6 android\""));
        Menu menu = optionsMenu(activity);

        // At level 6 an increment leaves 6, so 6 is the top level; a decrement then gives 5, and
        // the page is re-rendered with the new class.
        select(activity, menu, R.id.menu_inc_font);
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(activity).getInt("textSize2", 3));
        select(activity, menu, R.id.menu_dec_font);
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(activity).getInt("textSize2", 3));
        waitForHtml(webView(activity, 0), "class=\"font-size-5 android\"");
    }

    @Test
    public void everyYoutubeMarkerOfTheContentBecomesAThumbnail() throws Exception {
        // The two embeds use different URL forms, one absolute and one protocol-relative with a
        // query string, to check that each iframe is replaced, that its id is read up to the
        // query, and that the text between them is kept.
        int item = storeItem("Top stories", "Two clips", "<p>First</p>"
                + "<iframe src=\"https://www.youtube.com/embed/AAAAAAAAAAA\"></iframe><p>Second</p>"
                + "<iframe src=\"//www.youtube.com/embed/BBBBBBBBBBB?rel=0\"></iframe>", null, 0);
        String html = waitForHtml(webView(open(0, item), 0), "Two clips");

        assertFalse(html.contains("<iframe"));
        assertTrue(html.contains("src=\"https://img.youtube.com/vi/AAAAAAAAAAA/0.jpg\" onclick=\"jsBridge.callHandler('launchYoutube', 'AAAAAAAAAAA')\""));
        assertTrue(html.contains("src=\"https://img.youtube.com/vi/BBBBBBBBBBB/0.jpg\" onclick=\"jsBridge.callHandler('launchYoutube', 'BBBBBBBBBBB')\""));
        assertTrue(html.contains("<p>First</p>") && html.contains("<p>Second</p>"));
    }

    @Test
    public void theFeedsScriptsAndEventHandlersAreNotRendered() throws Exception {
        int item = storeItem("Top stories", "Scripted", "<p onclick=\"track(1)\">Body</p><script>track(2)</script>"
                + "<img src=\"a.png\" onerror='track(3)'><a href=\"javascript:track(4)\">More</a>", null, 0);
        String html = waitForHtml(webView(open(0, item), 0), "Scripted");

        // Expected: the onclick and onerror attributes are dropped, the script element goes with
        // its text, the javascript: href is removed leaving a bare anchor, and the plain img src
        // is kept.
        assertTrue(html, html.contains("<div class=\"content\"><p>Body</p><img src=\"a.png\"><a>More</a></div>"));
    }

    @Test
    public void shareAndMailBuildTheirSendIntents() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Registers two apps that answer a text/plain ACTION_SEND, so the chooser has a primary
        // target plus one initial intent that carries different text.
        for (String app : new String[]{"org.example.chat", "com.twitter.android"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Send";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
        }
        newsDetailActivity activity = open(0, first);
        waitForHtml(webView(activity, 0), "Harbour bridge opens");
        Menu menu = optionsMenu(activity);
        // The link both share texts must carry is the stub page with the title's String.hashCode
        // as its article parameter.
        String link = "http://127.0.0.1:1/page.html?article=" + "Harbour bridge opens".hashCode();

        select(activity, menu, R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The first resolved app goes in EXTRA_INTENT with the bare link as text and the title as
        // subject; the second comes as an initial intent whose text is the title, then " via
        // newsApp ", then the link.
        Intent chat = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent twitter = (Intent) others[0];
        assertEquals("org.example.chat", chat.getPackage());
        assertEquals(link, chat.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Harbour bridge opens", chat.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("com.twitter.android", twitter.getPackage());
        assertEquals("Harbour bridge opens via newsApp " + link, twitter.getStringExtra(Intent.EXTRA_TEXT));

        // Mail is a direct HTML ACTION_SEND whose subject is section name, colon and title, for
        // example "News: Harbour bridge opens", and whose body holds the article text and a
        // read-more line.
        select(activity, menu, R.id.menu_mail);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertEquals("News: Harbour bridge opens", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Cars crossed at noon.") && body.contains("Read the full article"));
    }

    @Test
    public void shareOnAPageWithoutItsArticleDoesNothing() throws Exception {
        // The list's item went (a retention clean-up) before its page loaded
        RuntimeEnvironment.getApplication().getContentResolver().delete(
                NewsItemDB.CONTENT_URI, "_id=?", new String[]{String.valueOf(first)});
        newsDetailActivity activity = open(0, first);
        // Only the page view is awaited, since there is no article to render; the share action
        // must then start nothing.
        webView(activity, 0);
        select(activity, optionsMenu(activity), R.id.menu_share);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theWebPageActionOpensTheArticleLinkInNewsAppWebActivity() throws Exception {
        newsDetailActivity activity = open(0, first);
        waitForHtml(webView(activity, 0), "Harbour bridge opens");

        select(activity, optionsMenu(activity), R.id.menu_web);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The web action starts newsAppWebActivity; building that activity from the same intent
        // checks that the article link arrives and is loaded.
        assertEquals(newsAppWebActivity.class.getName(), intent.getComponent().getClassName());
        newsAppWebActivity web = Robolectric.buildActivity(newsAppWebActivity.class, intent).setup().get();

        WebView webView = (WebView) web.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:1/page.html?article=" + "Harbour bridge opens".hashCode(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPmrssImageIsDownloadedOnceAndThenServedFromItsFile() throws Exception {
        // The images folder ImageLoaderManager makes at launch (its singleton outlives the per-test
        // data folder of Robolectric, so it is made here for this test's folder).
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "images").mkdirs();
        // Port 0 lets the server take any free port, which is read back to build the image URL.
        HttpServer server = FeedServer.start(0);
        String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/logo.png";
        int item = storeItem("Top stories", "Logo story", "<p>Logo</p>", remote, 0);
        WebView webView = webView(open(0, item), 0);
        // The template points the article image at a pmrss: URL, which the page's WebViewClient
        // answers in shouldInterceptRequest.
        Matcher src = Pattern.compile("src=\"(pmrss://[^\"]+)\"").matcher(waitForHtml(webView, "Logo story"));
        assertTrue(src.find());
        String url = src.group(1);

        // Called on either side of stopping the server: the first answer has to come from the
        // network and be saved, while the second can only come from the saved file, so equal
        // lengths prove a cache hit.
        WebResourceResponse downloaded = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
        server.stop(0);
        WebResourceResponse cached = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);

        assertNotNull(downloaded);
        assertEquals("image/png", downloaded.getMimeType());
        byte[] file = IOUtils.toByteArray(downloaded.getData());
        assertTrue(file.length > 0);
        assertNotNull(cached);
        assertEquals(file.length, IOUtils.toByteArray(cached.getData()).length);
        // Both streams are closed first, so any descriptor still open on the saved file below
        // belongs to a stream the interceptor kept for itself.
        downloaded.getData().close();
        cached.getData().close();
        // The saved file is named by the remote URL's hashCode under files/images.
        assertFalse("saved image left open", heldOpen(new File(RuntimeEnvironment.getApplication().getFilesDir(), "images/" + remote.hashCode())));
    }

    /** Whether the process still has the file open (Linux: /proc/self/fd). */
    private static boolean heldOpen(File file) throws IOException {
        // Each entry under /proc/self/fd is a link to an open file, and getCanonicalPath resolves
        // it to its target, so matching canonical paths mean the file is open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) return true;
        }
        return false;
    }

    @Test
    public void anImageOriginalSavedByTheListOutlivesARestart() throws Exception {
        HttpServer server = FeedServer.start(0);
        String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/logo.png";
        // A fresh manager is made so that its folders are this test's data folder.
        restartImageLoaderManager();
        ImageLoaderManager.displayDetailImage(remote, null); // as the list fetches a row's image
        File original = new File(RuntimeEnvironment.getApplication().getFilesDir(), "images/" + remote.hashCode());
        // Polled on the file's length, because the download and the write happen off the test
        // thread.
        waitFor("saved original", () -> original.length() > 0);
        server.stop(0);

        // A second restart followed by cache initialize replays what a new process does at start,
        // and the saved original must survive that pass.
        restartImageLoaderManager().mVolleyQueue.getCache().initialize(); // as its cache thread does at start
        assertTrue(original.exists());
    }

    /** A new ImageLoaderManager on this test's folders, as a new process makes. */
    private static ImageLoaderManager restartImageLoaderManager() throws Exception {
        // Clearing the private static _singleton makes getSingleton build a new instance for the
        // current application.
        Field singleton = ImageLoaderManager.class.getDeclaredField("_singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        return ImageLoaderManager.getSingleton(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aQueueSetWhileTheImageLoaderRunsDryIsLoaded() throws Exception {
        // The image's file URI does not exist, so the test checks queue handling rather than
        // decoding; it counts onBitmapLoaded calls whatever bitmap they carry.
        final ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
        final File none = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.png");
        final ImageLoader.ImageLoaderClass image = new ImageLoader.ImageLoaderClass() {
            public boolean useCache() { return false; }
            public String getUrl() { return none.toURI().toString(); }
            public String getFileUri() { return none.getPath(); }
        };
        // Synchronized because the listener runs on the loader's thread while waitFor reads the
        // size on this one.
        final List<ImageLoader.ImageLoaderClass> loaded = Collections.synchronizedList(new ArrayList<ImageLoader.ImageLoaderClass>());
        loader.setImageLoaderListener(new ImageLoader.ImageLoaderListener() {
            public void onBitmapLoaded(ImageLoader.ImageLoaderClass task, Bitmap b) { loaded.add(task); }
            public ArrayList<ImageLoader.ImageLoaderClass> onEmptyQueue() {
                // After the first image the next queue comes once the loader has found none, before it parks
                if (loaded.size() == 1) loader.setQueue(new ArrayList<ImageLoader.ImageLoaderClass>());
                return null;
            }
            public ArrayList<ImageLoader.ImageLoaderClass> onNeedRequeue() {
                // Every requeue hands back the same single image, so each queue the loader starts
                // on yields exactly one load.
                return new ArrayList<ImageLoader.ImageLoaderClass>(Collections.singletonList(image));
            }
        });
        // The loader starts with an empty queue, so its first load comes from onNeedRequeue; a
        // second load only happens if the queue set inside onEmptyQueue is picked up rather than
        // lost while the loader stops.
        loader.setQueue(new ArrayList<ImageLoader.ImageLoaderClass>());
        waitFor("second queue", () -> loaded.size() == 2);
    }

    @Test
    public void aSmallSquareImagesThumbnailIsShownUnrecycled() throws Exception {
        HttpServer server = FeedServer.start(0);
        String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/logo.png"; // 64x64
        restartImageLoaderManager();
        // The ImageView carries the URL as its tag, as list rows do, before the thumbnail is
        // requested.
        ImageView row = new ImageView(Robolectric.buildActivity(Activity.class).get());
        row.setTag(remote);
        ImageLoaderManager.displayNewsThumbnail(remote, row, 0); // as newsListAdapter shows a row's image
        waitFor("thumbnail", () -> row.getDrawable() instanceof BitmapDrawable);
        server.stop(0);
        // The shown bitmap must still be usable after loading ends, so it must not have been
        // recycled once it was handed to the view.
        assertFalse(((BitmapDrawable) row.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void aClearedResizableImageTakesNoSpace() {
        // Giving the view a parent means layout params exist when it is measured.
        ResizableImageView view = new ResizableImageView(RuntimeEnvironment.getApplication(), null);
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
        view.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        view.setImageBitmap(null);
        // Width is fixed at 800 and height left unconstrained, so the measured height depends only
        // on the image, and with the bitmap cleared it must be 0.
        view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(0, view.getMeasuredHeight());
    }
}
