/*
 * Runs the Local section's stories through the pager screens. ContentUriPagerActivity reads a
 * synced section by URI, while ContentPagerActivity pages over content handed in its intent. The
 * tests check the page fragment's HTML, menu actions, comments, gallery and video player. Helpers
 * open a pager on an item id, wait until the current page is that item with a view, and build a
 * fragment's options menu by hand. Tests needing a settled section call syncLocal first; tearDown
 * resumes the shared image loader and closes activities so neither leaks into the next test.
 */
package com.lee.news.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.youtube.player.YouTubePlayer;
import com.lee.news.Host;
import com.lee.news.NewsApplication;
import com.lee.news.R;
import com.lee.news.activity.AccountLoginActivity;
import com.lee.news.activity.ContentPagerActivity;
import com.lee.news.activity.ContentUriPagerActivity;
import com.lee.news.activity.EditorialActivity;
import com.lee.news.activity.ImageSwipeViewActivity;
import com.lee.news.activity.VenueViewActivity;
import com.lee.news.activity.WebActivity;
import com.lee.news.config.ContentSourceService;
import com.lee.news.io.ArticleFileMarshaller;
import com.lee.news.model.Article;
import com.lee.news.model.BaseContent;
import com.lee.news.model.BloxContent;
import com.lee.news.model.ImageGallery;
import com.lee.news.provider.NewsReaderContract.Sections;
import com.lee.news.sync.BloxSyncService;
import com.lee.news.ui.BloxPagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The story pager and the story screens (article page and its actions, comments, gallery, video,
 * web pages), against the feed stand-in's "Local" section.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class StoryScreensTest {

    private NewsApplication app;
    /**
     * Hash code of the Local content source, naming the section both in the content URI and in the
     * sync request.
     */
    private String localHash;
    private Uri localUri;

    @Before
    public void setUp() {
        FeedServer.ensureStarted();
        app = (NewsApplication) RuntimeEnvironment.getApplication();
        localHash = app.getTnConfigData().getContentSourceByTitle("Local").getHashCode();
        localUri = Sections.buildContentDirUri(localHash);
    }

    @After
    public void tearDown() {
        // One test pauses the shared ImageLoader; resuming here keeps a failure in that test from
        // leaving later tests with a paused loader.
        ImageLoader.getInstance().resume();
        Host.closeActivities();
    }

    @Test
    public void rowClickOpensThePagerOnTheStoryWithItsPageAndASwipeSelectsTheNext() {
        EditorialActivity editorial = Robolectric.buildActivity(EditorialActivity.class).setup().get();
        ListView list = (ListView) editorial.findViewById(android.R.id.list);
        // More than six rows means the header and at least six stories have loaded.
        Host.waitFor(() -> list.getCount() > 6, 60000);
        list.performItemClick(null, 1, 0); // row 0 is the header
        Intent open = shadowOf(editorial).getNextStartedActivity();
        assertEquals(ContentUriPagerActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<ContentUriPagerActivity> controller =
                Robolectric.buildActivity(ContentUriPagerActivity.class, open).setup();
        // loc-001 is the first story, the row clicked at position 1.
        ViewPager pager = pagerOn(controller.get(), "loc-001");

        WebView body = (WebView) page(pager).getView().findViewById(R.id.item_webview_body);
        // The body is handed over with loadDataWithBaseURL, so its HTML is read back as a string
        // rather than as a loaded URL.
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Downtown warehouse fire sends smoke across city</h1>"));
        assertTrue(html.contains(">By Dana Whitfield<"));
        assertTrue(html.contains(">Posted: "));
        assertTrue(html.contains("<img id=\"ArticleImage\" src=\"http://localhost:8089/images/img-loc-001-a-"));
        assertTrue(html.contains("<p>Firefighters were called to a vacant warehouse"));

        pager.beginFakeDrag();
        // Dragging left by 70% of the width goes well past half a page, so the pager settles on
        // the next page, index 1.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        Host.settle(300);
        assertEquals(1, pager.getCurrentItem());
        Bundle state = new Bundle();
        // The saved state names the current story by id, so a recreated activity can return to
        // loc-002.
        controller.saveInstanceState(state);
        assertEquals("loc-002", state.getString("currentItemId"));
    }

    @Test
    public void galleryListsItsImagesAndOpensTheSwipeViewAtTheTappedOne() {
        syncLocal();
        ContentUriPagerActivity activity = openPager("loc-002");
        ViewPager pager = pagerOn(activity, "loc-002");
        GridView grid = (GridView) page(pager).getView().findViewById(R.id.gallery_grid_view);
        // loc-002 is a gallery with four images, and its grid fills in the background.
        Host.waitFor(() -> grid.getAdapter().getCount() == 4, 10000);

        grid.performItemClick(null, 2, 0);
        Intent swipe = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageSwipeViewActivity.class.getName(), swipe.getComponent().getClassName());
        assertEquals("loc-002", swipe.getStringExtra("currentItemId"));

        // Clearing the memory cache and pausing the loader keep the photo loads waiting, so paging
        // away below cancels a load still in progress instead of finding it done.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().pause();
        ImageSwipeViewActivity images = Robolectric.buildActivity(ImageSwipeViewActivity.class, swipe).setup().get();
        ViewPager imagePager = (ViewPager) images.findViewById(R.id.image_pager);
        Host.waitFor(() -> imagePager.getAdapter() != null && imagePager.getAdapter().getCount() == 4, 10000);
        // The swipe view opens at the tapped position, 2.
        assertEquals(2, imagePager.getCurrentItem());
        View photo = page(imagePager).getView();
        TextView caption = (TextView) photo.findViewById(R.id.caption);
        Host.waitFor(() -> "Food trucks line the street.".equals(caption.getText().toString()), 10000);

        // A photo whose load was cancelled when it was paged away from loads when it is back.
        imagePager.setCurrentItem(3, false);
        // Paging to 3 and back to 2 without animation moves the photo off screen and back while
        // loading is still paused.
        imagePager.setCurrentItem(2, false);
        ImageLoader.getInstance().resume();
        // The image view becomes visible only once the resumed load finishes.
        Host.waitFor(() -> photo.findViewById(R.id.image_view).getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void storyActionsSaveOnceAndHandTheVenueToTheMapApp() {
        syncLocal();
        ContentUriPagerActivity activity = openPager("loc-001");
        MenuBuilder menu = menuOf(page(pagerOn(activity, "loc-001")));
        // A plain article's menu has no event or contact entries.
        assertNull(menu.findItem(R.id.menu_event));
        assertNull(menu.findItem(R.id.menu_contact));

        menu.performIdentifierAction(R.id.menu_download, 0);
        assertEquals(app.getString(R.string.article_saved), ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.menu_download, 0);
        // The second save is refused with the already-saved message, and the file below still
        // holds one copy.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.article_already_saved_title)));
        List<Article> saved = new ArticleFileMarshaller(app).load();
        assertEquals(1, saved.size());
        assertEquals("loc-001", saved.get(0).getId());

        menu.performIdentifierAction(R.id.menu_map, 0);
        Intent venue = shadowOf(activity).getNextStartedActivity();
        assertEquals(VenueViewActivity.class.getName(), venue.getComponent().getClassName());
        VenueViewActivity map = Robolectric.buildActivity(VenueViewActivity.class, venue).setup().get();
        Intent geo = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo:40.8163,-96.7102?q=40.8163,-96.7102", geo.getDataString());
        // VenueViewActivity hands the coordinates to a geo intent and finishes itself straight
        // away.
        assertTrue(map.isFinishing());

        // An event row of the section shows its venue's state and zip.
        WebView event = (WebView) page(pagerOn(openPager("loc-006"), "loc-006")).getView().findViewById(R.id.item_webview_body);
        assertTrue(shadowOf(event).getLastLoadDataWithBaseURL().data.contains("Lincoln, NE 68508"));
    }

    @Test
    public void commentsAskForAnAccountThenPostAndListTheCommentButRefuseAnEmptyOne() throws Exception {
        syncLocal();
        ContentUriPagerActivity activity = openPager("loc-007");
        ArticleFragment article = (ArticleFragment) page(pagerOn(activity, "loc-007"));
        View view = article.getView();
        TextView header = (TextView) view.findViewById(R.id.comments_header_text_view);

        view.findViewById(R.id.comment_handle_post_button).performClick();
        // Posting without an account starts the login form for a result instead of posting.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        AccountLoginActivity form = Robolectric.buildActivity(AccountLoginActivity.class, login.intent).setup().get();
        ((EditText) form.findViewById(R.id.login_email)).setText("reader@example.com");
        ((EditText) form.findViewById(R.id.login_password)).setText("readnews");
        form.findViewById(R.id.login_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("readnews", PreferenceManager.getDefaultSharedPreferences(app).getString("user_password", null));
        // The login result is handed back by hand; the fragment then flips to the posting form,
        // child 1.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals(1, ((ViewFlipper) view.findViewById(R.id.comment_view_flipper)).getDisplayedChild());
        assertEquals("POST COMMENT", header.getText().toString());

        view.findViewById(R.id.comment_submit).performClick();
        // An empty comment is refused with a toast, before anything is sent.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Comment Empty"));

        // nanoTime makes the text unique, so the list check finds this post and not one left by an
        // earlier run.
        String text = "Good to know, thanks " + System.nanoTime();
        ((EditText) view.findViewById(R.id.comment_edit_text)).setText(text);
        view.findViewById(R.id.comment_submit).performClick();
        // String.valueOf turns a missing toast text into "null" instead of failing while no toast
        // has been shown.
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Your comment has been posted"), 15000);

        // A refresh reloads the comments, so the posted one shows in the child list fragment.
        article.onRefresh(true);
        ListView comments = ((ContentCommentsFragment) article.getChildFragmentManager()
                .findFragmentById(R.id.comment_list_fragment)).getListView();
        Host.waitFor(() -> rows(comments).contains(text), 15000);
        int count = comments.getAdapter().getCount();
        // The header counts the list's rows, worded in the singular for exactly one.
        assertEquals(count == 1 ? "1 COMMENT" : count + " COMMENTS", header.getText().toString());

        // Leaving the screen while a comment is posted takes its progress dialog away.
        ((EditText) view.findViewById(R.id.comment_edit_text)).setText("One more");
        view.findViewById(R.id.comment_submit).performClick();
        Dialog posting = ShadowDialog.getLatestDialog();
        assertTrue(posting.isShowing());
        Host.closeActivities();
        // The wait succeeds only if closing the activities dismissed the dialog while the post was
        // still pending.
        Host.waitFor(() -> !posting.isShowing(), 15000);
    }

    @Test
    public void editorialModePagesThroughTheSourceAndAYouTubeLinkPlaysAsVideo() {
        // Reads the Local content through the service, fetching if needed, so the pager receives
        // the same items the list shows.
        List<? extends BaseContent> content = ContentSourceService.getInstance()
                .getDataForContentSource(app.getTnConfigData().getContentSourceByTitle("Local")).getContent();
        Intent editorial = new Intent(app, ContentPagerActivity.class)
                .putExtra("contentSourceName", "Local").putExtra("currentContentItem", find(content, "loc-005"));
        ContentPagerActivity activity = Robolectric.buildActivity(ContentPagerActivity.class, editorial).setup().get();
        ViewPager pager = pagerOn(activity, "loc-005");
        // With a source name the pager holds every item of that source, not just the one passed
        // in.
        assertEquals(content.size(), pager.getAdapter().getCount());

        // The photos item carries an intent opening the story's gallery, whose first image belongs
        // to loc-005.
        Intent photos = menuOf(page(pager)).findItem(R.id.menu_photos).getIntent();
        assertEquals(ContentPagerActivity.class.getName(), photos.getComponent().getClassName());
        ImageGallery gallery = (ImageGallery) photos.getSerializableExtra("currentContentItem");
        assertEquals("img-loc-005-a", gallery.getImages().get(0).getId());

        // Without a source name the pager holds only the item passed in; here it is loc-004, a
        // link that the pager shows as a video fragment.
        Intent single = new Intent(app, ContentPagerActivity.class)
                .putExtra("currentContentItem", find(content, "loc-004"));
        ViewPager video = pagerOn(Robolectric.buildActivity(ContentPagerActivity.class, single).setup().get(), "loc-004");
        Fragment player = page(video);
        assertTrue(player instanceof BloxYoutubeFragment);
        assertTrue(textOf(player.getView()).contains("YouTube video M7lc1UVf-VE"));

        // A player handed back restored is the one paused when the video is paged away from.
        boolean[] paused = {false};
        ((BloxYoutubeFragment) player).onInitializationSuccess((BloxYoutubeFragment) player, new YouTubePlayer() {
            public void cueVideo(String videoId) { }
            public boolean isPlaying() { return true; }
            public void pause() { paused[0] = true; }
        }, true);
        // Hiding the page counts as paging away; the test player above always reports playing and
        // records pause, so paused[0] shows the restored player is the one paused.
        player.setUserVisibleHint(false);
        assertTrue(paused[0]);
    }

    @Test
    public void webSectionsShowTheirSourcesPage() {
        // Each pair is a web section's title and the page its WebActivity must load.
        for (String[] section : new String[][]{{"Mobile Site", "http://localhost:8089/m/news/"},
                {"Weather", "http://localhost:8089/pages/weather.html"}}) {
            WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                    new Intent(app, WebActivity.class).putExtra("contentSourceName", section[0])).setup().get();
            // The WebView is the first child of the content fragment's root.
            WebView page = (WebView) ((ViewGroup) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame).getView()).getChildAt(0);
            assertEquals(section[1], shadowOf(page).getLastLoadedUrl());
        }
    }

    /**
     * Syncs the Local section as the only sync of the test (the first-launch one is dropped), and
     * waits until it is complete, so that no later change rebuilds an open pager.
     */
    private void syncLocal() {
        shadowOf(app).clearStartedServices();
        boolean[] complete = {false};
        // The receiver is registered before the service starts, so no event is missed. The flag
        // turns true only for a complete event carrying this call's token, and |= keeps it true
        // once set.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete[0] |= "local".equals(intent.getStringExtra(BloxSyncService.EXTRA_SYNC_TOKEN))
                        && BloxSyncService.MESSAGE_SYNC_COMPLETE.equals(intent.getStringExtra(BloxSyncService.EXTRA_SYNC_EVENT));
            }
        }, new IntentFilter(BloxSyncService.ACTION_SYNC_EVENT));
        app.startService(new Intent(app, BloxSyncService.class).setAction(BloxSyncService.ACTION_SYNC_SECTION)
                .putExtra(BloxSyncService.EXTRA_SECTION_HASH, localHash).putExtra(BloxSyncService.EXTRA_SYNC_TOKEN, "local"));
        Host.waitFor(() -> complete[0], 30000);
    }

    /** Opens the pager of the Local section on the item, as a click on its row does. */
    private ContentUriPagerActivity openPager(String itemId) {
        Intent intent = new Intent(app, ContentUriPagerActivity.class)
                .putExtra("sectionUri", localUri.toString()).putExtra("currentItemId", itemId);
        return Robolectric.buildActivity(ContentUriPagerActivity.class, intent).setup().get();
    }

    /** The activity's pager, once it shows the item. */
    private static ViewPager pagerOn(Activity activity, String itemId) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Waits for three things in order: an adapter with pages, the current page being the item,
        // and that page's fragment having a view. Short-circuiting keeps page() from running on an
        // empty adapter.
        Host.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0
                && itemId.equals(((BloxPagerAdapter) pager.getAdapter()).getItemBloxContentId(pager.getCurrentItem()))
                && page(pager).getView() != null, 30000);
        return pager;
    }

    /** The fragment of the pager's current page. */
    private static Fragment page(ViewPager pager) {
        // Asks the adapter for the item at the current position; the cast requires the adapter's
        // items to be fragments.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static MenuBuilder menuOf(Fragment page) {
        // Builds a fresh menu and lets the fragment fill it, so the tests see its items without an
        // action bar; the page must be a NewsReaderBaseFragment.
        NewsReaderBaseFragment fragment = (NewsReaderBaseFragment) page;
        MenuBuilder menu = new MenuBuilder(fragment.getActivity());
        fragment.onCreateOptionsMenu(menu, new MenuInflater(fragment.getActivity()));
        return menu;
    }

    private static BloxContent find(List<? extends BaseContent> content, String id) {
        for (BaseContent item : content) {
            if (item instanceof BloxContent && id.equals(((BloxContent) item).getId())) {
                return (BloxContent) item;
            }
        }
        // A missing id fails the test and names the id.
        throw new AssertionError("no " + id);
    }

    /**
     * Joins every row's text, one row per line, so a contains check can find a comment anywhere in
     * the list.
     */
    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(textOf(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return text.toString();
    }

    /**
     * Gathers text depth first: a TextView gives its own text, a group joins its children's text
     * with spaces, and any other view gives an empty string.
     */
    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(textOf(group.getChildAt(i))).append(' ');
            }
        }
        return text.toString();
    }
}
