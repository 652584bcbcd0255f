/*
 * Runs EditorialActivity, the launcher, and ContentUriPagerActivity under Robolectric with the
 * local FeedServer. It checks the default section's rows and ads, the side menu built from the
 * config's groups, a deep push opening a story, and the interstitial shown once a day. Expected
 * rows come from the content provider through column(), which reads a section by its hash, so
 * assertions only hold after the sync has filled the database. Several tests build a second
 * activity to show that state outlives the first one: the menu opening only on the first launch,
 * collapsed groups, recent sections and the interstitial date in the default shared preferences.
 */
package com.lee.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lee.news.Host;
import com.lee.news.NewsApplication;
import com.lee.news.R;
import com.lee.news.config.TNConfig;
import com.lee.news.provider.NewsReaderContract.Analytics;
import com.lee.news.provider.NewsReaderContract.Sections;
import com.lee.news.sync.BloxSyncService;
import com.lee.news.ui.BloxContentHeaderAdAdapter;
import com.lee.news.ui.BloxPagerAdapter;

import feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher's section list, its side menu, deep pushes and the daily interstitial, against the
 * feed stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class EditorialActivityTest {

    private NewsApplication app;
    private TNConfig.TNNavContentSource local;

    @Before
    public void setUp() throws Exception {
        FeedServer.ensureStarted();
        app = (NewsApplication) RuntimeEnvironment.getApplication();
        // The default content source is the section the launcher shows; its hash keys both the
        // sync and the provider queries.
        local = app.getTnConfigData().getDefaultContentSource();
    }

    @After
    public void tearDown() {
        Host.closeActivities();
    }

    @Test
    public void launcherListsTheSyncedSectionBelowTheActionBarAndOpensTheMenuOnce() {
        EditorialActivity activity = Robolectric.buildActivity(EditorialActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // A count above 6 ensures that row 6, the last position checked below, exists.
        Host.waitFor(() -> list.getCount() > 6, 60000);
        Host.settle(200);

        // Titles come from the provider in the same order the adapter shows them.
        List<String> titles = column(local, "title");
        BloxContentHeaderAdAdapter adapter = (BloxContentHeaderAdAdapter) list.getAdapter();
        // There are two extra rows: the section header at 0 and the ad at 5. Stories fill rows 1
        // to 4 and go on at row 6, so row 6 shows the fifth title, at index 4.
        assertEquals(titles.size() + 2, adapter.getCount());
        assertEquals("News: Local", ((TextView) adapter.getView(0, null, list)).getText().toString());
        assertEquals(titles.get(0), text(adapter.getView(1, null, list), R.id.headline));
        // The prologue shows a relative age ending in "ago".
        assertTrue(text(adapter.getView(1, null, list), R.id.prologue).endsWith("ago"));
        assertTrue(adapter.isAdPosition(5));
        assertNotNull(first(adapter.getView(5, null, list), PublisherAdView.class));
        assertEquals(titles.get(4), text(adapter.getView(6, null, list), R.id.headline));

        View banner = activity.findViewById(R.id.banner_frame);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(first(banner, PublisherAdView.class));

        // The list's top, in window coordinates, must not be above the action bar's height, so the
        // bar never covers the first row.
        int[] at = new int[2];
        list.getLocationInWindow(at);
        assertTrue(activity.getSupportActionBar().getHeight() > 0);
        assertTrue(at[1] >= activity.getSupportActionBar().getHeight());

        // the first launch opens the side menu once
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        // A second activity in the same test must not open the menu, so the record of the first
        // launch lasts beyond the first activity.
        EditorialActivity again = Robolectric.buildActivity(EditorialActivity.class).setup().get();
        Host.settle(200);
        assertFalse(again.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void sideMenuOpensTheSectionTypesActivityAndRemembersCollapsedGroups() {
        EditorialActivity activity = Robolectric.buildActivity(EditorialActivity.class).setup().get();
        Host.settle(200);
        ExpandableListView menu = first(activity.findViewById(R.id.menu_frame), ExpandableListView.class);
        List<TNConfig.TNNavHeader> headers = app.getTnConfigData().getMenu();
        assertEquals(headers.size(), menu.getExpandableListAdapter().getGroupCount());

        Set<String> selected = new HashSet<>();
        // Only CALENDAR_NOW and WEB_PLAIN sections are clicked; each one must start its own
        // activity.
        for (int g = 0; g < headers.size(); g++) {
            for (int c = 0; c < headers.get(g).getSections().size(); c++) {
                TNConfig.TNNavContentSource source = headers.get(g).getSections().get(c);
                if (source.getType() != TNConfig.TNContentSourceType.CALENDAR_NOW
                        && source.getType() != TNConfig.TNContentSourceType.WEB_PLAIN) {
                    continue;
                }
                // Menu clicks take flat positions, so the group and child indices are packed and
                // then converted.
                int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                menu.performItemClick(null, flat, 0);
                Intent started = shadowOf(activity).getNextStartedActivity();
                Class<?> expected = source.getType() == TNConfig.TNContentSourceType.WEB_PLAIN
                        ? WebActivity.class : CalendarEventListActivity.class;
                assertEquals(expected.getName(), started.getComponent().getClassName());
                // The started intent carries the section title under CONTENT_SOURCE_NAME and its
                // group's title under sectionName.
                assertEquals(source.getTitle(), started.getStringExtra(EditorialActivity.CONTENT_SOURCE_NAME));
                assertEquals(headers.get(g).getTitle(), started.getStringExtra("sectionName"));
                selected.add(source.getHashCode());
            }
        }
        // The shipped config has exactly two such sections, with distinct hashes.
        assertEquals(2, selected.size());
        // each selected section is stored as recently opened
        Set<String> recent = new HashSet<>();
        // The rows behind RECENT_SECTIONS_URI keep section hashes in their message column, and
        // that set must equal the sections just clicked.
        try (Cursor rows = app.getContentResolver().query(Analytics.RECENT_SECTIONS_URI,
                new String[] {"message"}, null, null, null)) {
            while (rows.moveToNext()) {
                recent.add(rows.getString(0));
            }
        }
        assertEquals(selected, recent);

        // Group 0 is collapsed and a fresh activity is built. The saved state must bring group 0
        // back collapsed and leave group 1 expanded.
        menu.collapseGroup(0);
        EditorialActivity again = Robolectric.buildActivity(EditorialActivity.class).setup().get();
        Host.settle(200);
        ExpandableListView menuAgain = first(again.findViewById(R.id.menu_frame), ExpandableListView.class);
        assertFalse(menuAgain.isGroupExpanded(0));
        assertTrue(menuAgain.isGroupExpanded(1));
    }

    @Test
    public void deepPushOpensThePagerOnTheFifthStoryAndTheInterstitialShowsOnceADay() {
        // The default section is synced straight through the service by its hash, so the provider
        // has rows before the push arrives.
        Intent sync = new Intent(app, BloxSyncService.class).setAction(BloxSyncService.ACTION_SYNC_SECTION)
                .putExtra(BloxSyncService.EXTRA_SECTION_HASH, local.getHashCode());
        app.startService(sync);
        // The sync runs asynchronously; the wait for more than five stories ensures that index 4
        // exists.
        Host.waitFor(() -> column(local, "id").size() > 5, 60000);
        List<String> ids = column(local, "id");

        // The push names a story by its title; the fifth stored title is used.
        Intent push = new Intent(app, EditorialActivity.class)
                .putExtra(EditorialActivity.DEEP_PUSH_TITLE, column(local, "title").get(4));
        ActivityController<EditorialActivity> controller = Robolectric.buildActivity(EditorialActivity.class, push).setup();
        EditorialActivity activity = controller.get();
        // The pager is started asynchronously after the title lookup, so the test waits until a
        // started activity is queued.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000);
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentUriPagerActivity.class.getName(), pager.getComponent().getClassName());
        // The pager receives the story's id and the section's content directory URI as strings.
        assertEquals(ids.get(4), pager.getStringExtra(ContentUriPagerActivity.EXTRA_CURRENT_ITEM_ID));
        assertEquals(Sections.buildContentDirUri(local.getHashCode()).toString(),
                pager.getStringExtra(ContentUriPagerActivity.EXTRA_SECTION_URI));
        // A recreated screen (turned, say) keeps its list and does not open the story again.
        controller.recreate();
        Host.settle(300);
        // No activity is started after recreate, so the deep push is not carried out a second
        // time.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        ContentUriPagerActivity story = Robolectric.buildActivity(ContentUriPagerActivity.class, pager).setup().get();
        final ViewPager vp = (ViewPager) story.findViewById(R.id.pager);
        // The wait goes on until the adapter holds at least five items, and the page showing must
        // then be the pushed story.
        Host.waitFor(() -> vp.getAdapter() != null && vp.getAdapter().getCount() > 4, 30000);
        assertEquals(ids.get(4), ((BloxPagerAdapter) vp.getAdapter()).getItemBloxContentId(vp.getCurrentItem()));
        // The first pager of the day shows one interstitial.
        assertEquals(1, interstitialsShown());

        // A second pager on the same day leaves the count at 1.
        Robolectric.buildActivity(ContentUriPagerActivity.class, pager).setup();
        Host.settle(200);
        assertEquals(1, interstitialsShown());

        // The stored value is a day of the year. Storing the day before today makes the next pager
        // count as a new day, so the total reaches 2.
        int yesterday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(SettingsActivity.PREF_INTERSTITIAL_DATE, yesterday).commit();
        Robolectric.buildActivity(ContentUriPagerActivity.class, pager).setup();
        Host.settle(200);
        assertEquals(2, interstitialsShown());
    }

    /** Interstitial dialogs shown so far, each holding its ad and a visible close button. */
    private static int interstitialsShown() {
        // ShadowDialog keeps every dialog shown during the test, so the count adds up over the
        // test; only dialogs holding interstitial_frame are counted.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ViewGroup frame = (ViewGroup) dialog.findViewById(R.id.interstitial_frame);
            if (frame != null) {
                assertTrue(frame.getChildAt(0) instanceof PublisherAdView);
                assertEquals(View.VISIBLE, dialog.findViewById(R.id.closeInterstitial).getVisibility());
                count++;
            }
        }
        return count;
    }

    private List<String> column(TNConfig.TNNavContentSource source, String column) {
        // Builds the section's content directory URI from its hash and reads a single column,
        // keeping the provider's row order; a section with no rows gives an empty list.
        Uri uri = Sections.buildContentDirUri(source.getHashCode());
        List<String> values = new ArrayList<String>();
        Cursor cursor = app.getContentResolver().query(uri, new String[] { column }, null, null, null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth-first, root first, and returns the first view of the given type, or null when
     * there is none.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
