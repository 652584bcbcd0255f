/*
 * Runs the calendar features with the local FeedServer. It covers CalendarDataRequest fetching and
 * caching a category's events and the happening-now events, the event search form leading to a
 * results list, and the path from the category list through an event list to ContentPagerActivity
 * showing one event. Small helpers read event ids from a list fragment's adapter, find the
 * fragment in content_frame and tap rows. Events load asynchronously, so the tests poll with
 * Host.waitFor instead of assuming a list is full after setup, and tearDown closes every activity.
 */
package com.lee.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lee.news.Host;
import com.lee.news.R;
import com.lee.news.config.CalendarCategory;
import com.lee.news.db.BloxDataRequest;
import com.lee.news.db.CalendarDataRequest;
import com.lee.news.db.CalendarEventsData;
import com.lee.news.fragment.CalendarEventFragment;
import com.lee.news.model.CalendarEvent;
import com.lee.news.sync.BloxSyncService;
import com.lee.news.ui.BloxContentViewPager;
import com.lee.news.ui.BloxPagerAdapter;

import feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The calendar jobs against the feed stand-in: category and happening-now requests, the search
 * form, and the way from the categories through an event list to the event's page.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarScreensTest {

    @Before
    public void startFeed() {
        FeedServer.ensureStarted();
    }

    @After
    public void tearDown() {
        Host.closeActivities();
    }

    private static List<String> ids(List<CalendarEvent> events) {
        List<String> ids = new ArrayList<String>();
        for (CalendarEvent event : events) {
            ids.add(event.getId());
        }
        return ids;
    }

    /**
     * Returns an empty list while the fragment's adapter is still null, so polling callers may run
     * before loading ends.
     */
    private static List<CalendarEvent> listed(Fragment fragment) {
        List<CalendarEvent> events = new ArrayList<CalendarEvent>();
        ListAdapter adapter = ((ListFragment) fragment).getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            events.add((CalendarEvent) adapter.getItem(i));
        }
        return events;
    }

    /**
     * Every calendar screen here shows its content in content_frame, so this finds the list
     * fragment that is on screen.
     */
    private static Fragment shown(android.support.v4.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The real row view is passed along with the position, so the click listener receives the same
     * view a user's tap would give it.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void latestStoresTheFeedsEventsAndCachedAnswersWithoutTheNetwork() {
        // The list is synchronized because the selector may be called on whatever thread opens the
        // connection.
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        // The old default is kept and restored in finally, so the recording selector cannot carry
        // over into other tests.
        ProxySelector previous = ProxySelector.getDefault();
        // Every URI sent through the default ProxySelector is recorded, which shows whether a
        // request reached the network. Returning NO_PROXY keeps the connections direct, so the
        // requests still succeed.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri.toString());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            CalendarDataRequest music = new CalendarDataRequest(new CalendarCategory("Music", "music"));
            // LATEST asks the music category's feed URL and stores what comes back. evt-002 must
            // not be among the music events.
            List<String> latest = ids(music.request(BloxDataRequest.Mode.LATEST).getEvents());
            assertTrue(asked.contains("http://localhost:8089/feeder/music/index.json"));
            assertTrue(latest.containsAll(Arrays.asList("evt-001", "evt-003", "evt-004")));
            assertFalse(latest.contains("evt-002"));

            // After the record is cleared, CACHED must return the same ids without asking for any
            // URI, so cached mode reads only stored data.
            asked.clear();
            assertEquals(latest, ids(music.request(BloxDataRequest.Mode.CACHED).getEvents()));
            assertTrue(asked.isEmpty());

            // The happening-now request must include evt-001, evt-002 and loc-006 and leave out
            // evt-004.
            CalendarEventsData now = new CalendarDataRequest(new CalendarCategory("Happening Now", "happening-now"))
                    .request(BloxDataRequest.Mode.LATEST);
            assertTrue(ids(now.getEvents()).containsAll(Arrays.asList("evt-001", "evt-002", "loc-006")));
            assertFalse(ids(now.getEvents()).contains("evt-004"));
        } finally {
            ProxySelector.setDefault(previous);
        }
    }

    @Test
    public void searchFormListsEventsHoldingTheWords() {
        CalendarEventSearchActivity form = Robolectric.buildActivity(CalendarEventSearchActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.search)).setText(" spring ");
        // The words carry spaces on both sides, and every listed title must still contain
        // "spring".
        form.findViewById(R.id.search_button).performClick();
        // The form starts CalendarEventListActivity and shows nothing itself. Robolectric does not
        // launch the next activity, so the test builds it from this intent.
        Intent results = shadowOf(form).getNextStartedActivity();
        assertEquals(CalendarEventListActivity.class.getName(), results.getComponent().getClassName());

        CalendarEventListActivity list = Robolectric.buildActivity(CalendarEventListActivity.class, results).setup().get();
        final Fragment fragment = shown(list);
        // Results arrive asynchronously; the wait ends once both expected ids are listed, or fails
        // after 20 seconds.
        Host.waitFor(() -> ids(listed(fragment)).containsAll(Arrays.asList("evt-002", "evt-003")), 20000);
        // Every listed title, lowercased, must contain the word, so no unmatched event is shown.
        for (CalendarEvent event : listed(fragment)) {
            assertTrue(event.getTitle(), event.getTitle().toLowerCase(Locale.US).contains("spring"));
        }
        assertEquals("Search results", list.getTitle().toString());
    }

    @Test
    public void aTapOnAnEventOpensThePagerAtItsPage() throws InterruptedException {
        CalendarCategoriesActivity categories = Robolectric.buildActivity(CalendarCategoriesActivity.class).setup().get();
        ListView categoryList = ((ListFragment) shown(categories)).getListView();
        // The category list has two rows with Arts second. Tapping row 0 starts the event list
        // with a parcelable CalendarCategory whose section name is music.
        assertEquals(2, categoryList.getAdapter().getCount());
        assertEquals("Arts", categoryList.getAdapter().getItem(1));
        tap(categoryList, 0);
        Intent musicIntent = shadowOf(categories).getNextStartedActivity();
        CalendarCategory music = musicIntent.getParcelableExtra("calendarCategory");
        assertEquals("music", music.getSectionName());

        CalendarEventListActivity list = Robolectric.buildActivity(CalendarEventListActivity.class, musicIntent).setup().get();
        final Fragment fragment = shown(list);
        Host.waitFor(() -> ids(listed(fragment)).contains("evt-003"), 20000);
        // The position is found by id rather than assumed, and the same position is used to pick
        // the event and to tap its row.
        int position = ids(listed(fragment)).indexOf("evt-003");
        CalendarEvent symphony = listed(fragment).get(position);
        tap(((ListFragment) fragment).getListView(), position);
        Intent pagerIntent = shadowOf(list).getNextStartedActivity();
        // The list passes the tapped event to the pager as the currentItemId string.
        assertEquals("evt-003", pagerIntent.getStringExtra("currentItemId"));

        ContentPagerActivity pager = Robolectric.buildActivity(ContentPagerActivity.class, pagerIntent).setup().get();
        // Gives the pager time to create its fragments before the current page is read.
        Host.settle(200);
        BloxContentViewPager viewPager = (BloxContentViewPager) pager.findViewById(R.id.pager);
        assertEquals("evt-003", ((BloxPagerAdapter) viewPager.getAdapter()).getItemBloxContentId(viewPager.getCurrentItem()));

        String html = null;
        // The pager keeps several page fragments. The loop picks the one whose "item" argument is
        // evt-003 and reads the HTML last given to its body WebView through loadDataWithBaseURL.
        for (Fragment page : pager.getSupportFragmentManager().getFragments()) {
            if (page instanceof CalendarEventFragment
                    && "evt-003".equals(((CalendarEvent) page.getArguments().getSerializable("item")).getId())) {
                WebView body = (WebView) page.getView().findViewById(R.id.item_webview_body);
                html = shadowOf(body).getLastLoadDataWithBaseURL().data;
            }
        }
        assertTrue(html, html.contains("Lied Center") && html.contains("301 N 12th St"));
        assertTrue(html, html.contains("$25") && html.contains("Box office"));
        // Start and end are formatted as h:mm a in the US locale and the default time zone, and
        // the page HTML must contain both strings.
        String start = new SimpleDateFormat("h:mm a", Locale.US).format(symphony.getStartTime());
        String end = new SimpleDateFormat("h:mm a", Locale.US).format(symphony.getEndtime());
        assertTrue(html, html.contains("When: ") && html.contains(start) && html.contains(end));

        // The page's refresh, a second after it shows, asks for the event's comments.
        boolean commentsAsked = false;
        // Polls for up to 5 seconds, sleeping 50 ms whenever no service is queued.
        // getNextStartedService removes each intent it returns, so other services started earlier
        // are passed over until the comments sync for evt-003 turns up.
        for (long until = System.currentTimeMillis() + 5000; !commentsAsked && System.currentTimeMillis() < until; ) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started == null) {
                Thread.sleep(50);
            } else {
                commentsAsked = BloxSyncService.ACTION_SYNC_CALENDAR_ITEM_COMMENTS.equals(started.getAction())
                        && "evt-003".equals(started.getStringExtra(BloxSyncService.EXTRA_ITEM_ID));
            }
        }
        assertTrue(commentsAsked);
    }
}
