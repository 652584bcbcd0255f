/*
 * Drives BloxSyncService through intents and direct handler calls against the FeedServer feeds,
 * then reads the content provider back through the ContentResolver to check what each action
 * stored. A receiver registered in setUp records every sync event as token:event. The helpers
 * count the completion events in that list to know when a started sync has finished, so each test
 * waits on a count rather than on the service itself. Expected values are either image URLs built
 * on FeedServer.BASE or lists fetched from the same feed JSON the service reads, so assertions
 * follow the served data.
 */
package com.lee.news.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.lee.news.Host;
import com.lee.news.NewsApplication;
import com.lee.news.provider.NewsReaderContract.Analytics;
import com.lee.news.provider.NewsReaderContract.Comments;
import com.lee.news.provider.NewsReaderContract.Content;
import com.lee.news.provider.NewsReaderContract.Sections;
import com.lee.news.provider.NewsReaderDatabase;

import feedserver.FeedServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * BloxSyncService as the app starts it, against the feed stand-in: what each action leaves in the
 * provider.
 */
@RunWith(RobolectricTestRunner.class)
public class BloxSyncServiceTest {

    private NewsApplication app;
    private ContentResolver resolver;
    /** Every sync event heard, as token:event. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The server has to be up before the wait below, since that wait only ends once feed items
        // have been stored.
        FeedServer.ensureStarted();
        app = (NewsApplication) RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Registered before any test starts a sync, so no completion event is missed; otherwise
        // the counters in sync() and apply() could never reach their targets.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(BloxSyncService.EXTRA_SYNC_TOKEN) + ":" + intent.getStringExtra(BloxSyncService.EXTRA_SYNC_EVENT));
            }
        }, new IntentFilter(BloxSyncService.ACTION_SYNC_EVENT));
        // The app's own start-up sync of the default section runs to its end first.
        String first = app.getHashToUrlMap().keySet().asList().get(0);
        // The condition is only that at least one content_uuid row is linked to the first hash of
        // getHashToUrlMap.
        Host.waitFor(() -> column(Sections.buildContentDirUri(first), "content_uuid").size() > 0, 30000);
    }

    @Test
    public void sectionSyncFillsTheSectionInFeedOrderAndRewritesOnlyChangedItems() throws Exception {
        String local = hash("Local");
        Uri section = Sections.buildContentDirUri(local);
        Intent syncLocal = new Intent(BloxSyncService.ACTION_SYNC_SECTION).putExtra(BloxSyncService.EXTRA_SECTION_HASH, local);
        // A count of 1 waits for one more sync_complete event than were heard before the call.
        sync(syncLocal, 1);

        // Comparing the whole column with the ids of local/index.json checks membership and feed
        // order together.
        assertEquals(feedColumn("feeder/news/local/index.json", "id"), column(section, "content_uuid"));
        // FeedData builds every version URL as BASE, "images/", the image id, "-", the size tag
        // and ".png", so this is the 100 version of image img-loc-001-a.
        assertEquals(FeedServer.BASE + "images/img-loc-001-a-100.png", column(section, "preview_100").get(0));
        assertEquals(FeedServer.BASE + "images/img-loc-001-a-300.png", column(section, "preview_300").get(0));
        // The fourth gallery entry must be image d, so the item's images come back in their feed
        // order.
        List<String> gallery = column(Content.buildImagesDirUri("loc-002"), "preview_300");
        assertEquals(4, gallery.size());
        assertEquals(FeedServer.BASE + "images/img-loc-002-d-300.png", gallery.get(3));
        // Keywords are read with raw SQL through NewsReaderDatabase rather than through a provider
        // URI; loc-001 must own exactly four keyword rows.
        try (Cursor c = new NewsReaderDatabase(app).getReadableDatabase().rawQuery(
                "SELECT keyword FROM content_keywords WHERE content_uuid=? ORDER BY keyword", new String[] {"loc-001"})) {
            assertEquals(4, c.getCount());
        }

        // Within SYNC_THRESHOLD nothing is written again: same revision, or none and recently synced.
        String article = rowId("loc-005"), event = rowId("loc-006"), kept = rowId("loc-001");
        // rowId reads the provider's _id, which changes when a row is deleted and inserted again,
        // so equal _id values show the rows were not rewritten.
        sync(syncLocal, 1);
        assertEquals(article, rowId("loc-005"));
        assertEquals(event, rowId("loc-006"));

        // A changed revision, or a revision-less item older than the threshold, is written again.
        resolver.update(Content.CONTENT_URI, cv("revision", 1), "id=?", new String[] {"loc-005"});
        // This update goes through the section URI, so it ages every row of the section; with now
        // at 1,000,000 s, created_at becomes 1,000,000 − SYNC_THRESHOLD − 60, just past the
        // threshold.
        resolver.update(section, cv("created_at", System.currentTimeMillis() / 1000 - BloxItemListHandler.SYNC_THRESHOLD - 60), null, null);
        sync(syncLocal, 1);
        // loc-005 now carries revision "1", which differs from what the feed serves, and the aged,
        // revision-less loc-006 also gets a new _id.
        assertNotEquals(article, rowId("loc-005"));
        assertNotEquals(event, rowId("loc-006"));
        // loc-001 was aged too but keeps its _id, so age alone does not force a rewrite of an item
        // whose revision is unchanged.
        assertEquals(kept, rowId("loc-001"));
    }

    @Test
    public void eachSectionSyncReportsUnderItsOwnTokenAndABrokenFeedKeepsTheSection() {
        // The service is built and its onHandleIntent is called directly, so each intent carries
        // its own token and its events can be told apart.
        BloxSyncService service = Robolectric.buildIntentService(BloxSyncService.class).create().get();
        for (String[] sync : new String[][] {{"local", "Local"}, {"sports", "Sports"}}) {
            service.onHandleIntent(new Intent(BloxSyncService.ACTION_SYNC_SECTION)
                    .putExtra(BloxSyncService.EXTRA_SECTION_HASH, hash(sync[1])).putExtra(BloxSyncService.EXTRA_SYNC_TOKEN, sync[0]));
        }
        // Both tokens must report sync_complete; the next two lines check that each also reported
        // sync_response.
        Host.waitFor(() -> events.contains("local:sync_complete") && events.contains("sports:sync_complete"), 30000);
        assertTrue(events.contains("local:sync_response"));
        assertTrue(events.contains("sports:sync_response"));

        Uri local = Sections.buildContentDirUri(hash("Local"));
        // The stored list is taken before the truncated JSON is applied; apply() still needs a new
        // completion event, so a feed that fails to parse must still report completion.
        List<String> stored = column(local, "content_uuid");
        apply(new BloxSectionHandler(app, hash("Local")), "[{\"id\": \"loc-001\", \"type\"");
        assertEquals(stored, column(local, "content_uuid"));

        // An image size that is no number drops that image, not the item.
        apply(new BloxSectionHandler(app, "sizes"), "[{\"id\": \"size-1\", \"type\": \"article\", \"starttime\": 1, \"title\": \"t\", \"url\": \"u\","
                + " \"images\": [{\"id\": \"img-size\", \"description\": \"\", \"byline\": \"\", \"versions\": {\"full\": {\"height\": \"\", \"width\": \"1\", \"url\": \"u\"}}}]}]");
        // The section hash "sizes" exists only in this test, and size-1 must still be stored
        // although its one image has an empty height.
        assertEquals(Arrays.asList("size-1"), column(Sections.buildContentDirUri("sizes"), "content_uuid"));
    }

    @Test
    public void anImageSharedByTwoItemsOutlivesOneOfThemAndFullSizePreviewsResolve() {
        // One completion is awaited before the full-size preview is read.
        sync(new Intent(BloxSyncService.ACTION_SYNC_SECTION).putExtra(BloxSyncService.EXTRA_SECTION_HASH, hash("Local")), 1);
        String full = FeedServer.BASE + "images/img-loc-001-a-full.png";
        assertEquals(full, column(Content.buildContentUri("loc-001"), "preview_full").get(0));
        // Links loc-001's image to loc-005 as an extra image row with priority 9, so two items
        // share it.
        resolver.insert(Content.buildImagesDirUri("loc-005"), cv("created_at", 1, "content_uuid", "loc-005",
                "image_uuid", "img-loc-001-a", "image_priority", 9));

        // Deleting loc-001 through the provider must not remove the image row still linked to
        // loc-005.
        resolver.delete(Content.CONTENT_URI, "id=?", new String[] {"loc-001"});
        assertTrue(column(Content.buildImagesDirUri("loc-005"), "preview_full").contains(full));
    }

    @Test
    public void syncAllPrunesOldRowsAndSyncsRecentlyOpenedSections() {
        // created_at and starttime values are epoch seconds, so 86400 is one day and the old rows
        // are five days old.
        long now = System.currentTimeMillis() / 1000;
        String sports = hash("Sports");
        for (Object[] row : new Object[][] {{"old-1", now - 5 * 86400}, {"new-1", now}}) {
            resolver.insert(Content.CONTENT_URI, cv("created_at", row[1], "id", row[0], "type", "article",
                    "starttime", row[1], "title", row[0], "url", FeedServer.BASE + row[0]));
        }
        resolver.insert(Sections.buildContentDirUri("gone"), cv("created_at", now - 5 * 86400,
                "content_uuid", "old-1", "section_hash", "gone", "section_priority", 0));
        // A HashSelected navigation event whose message is the Sports hash is what the sync-all
        // run reads as a recently opened section.
        resolver.insert(Analytics.CONTENT_URI, cv("created_at", now, "category", "Navigation", "event", "HashSelected", "message", sports));
        // A 15-day-old analytics row, which the sync-all run must prune.
        resolver.insert(Analytics.CONTENT_URI, cv("created_at", now - 15 * 86400, "category", "Navigation", "event", "Old"));

        // Sync-all is awaited as two completion events before the provider is checked.
        sync(new Intent(BloxSyncService.ACTION_SYNC_ALL), 2);

        // Sports must hold three items after the run, while old-1 and its five-day-old "gone"
        // section row are pruned and new-1 is kept.
        assertEquals(3, column(Sections.buildContentDirUri(sports), "content_uuid").size());
        assertTrue(column(Content.buildContentUri("old-1"), "id").isEmpty());
        assertTrue(column(Sections.buildContentDirUri("gone"), "content_uuid").isEmpty());
        assertEquals(1, column(Content.buildContentUri("new-1"), "id").size());
        List<String> analytics = column(Analytics.CONTENT_URI, "event");
        assertTrue(analytics.contains("HashSelected"));
        assertFalse(analytics.contains("Old"));
    }

    @Test
    public void itemSyncStoresTheItemAndItsCommentsReplaceTheStoredOnes() throws Exception {
        // A stored comment that the feed does not serve; the item sync must replace the stored
        // comments so this one disappears.
        resolver.insert(Comments.CONTENT_URI, cv("created_at", 1, "content_uuid", "spt-001",
                "username", "gone-user", "timestamp", 1, "body", "removed on the site"));
        // Expected usernames are fetched from the feed in its served order, which FeedData sorts
        // newest first.
        List<String> itemUsers = feedColumn("feeder/spt-001.json?mode=comments", "username");
        List<String> eventUsers = feedColumn("calendar/evt-001.json?mode=comments", "username");

        // Both services are started without sync(), so the wait below tracks the stored data
        // instead of counting completion events.
        app.startService(new Intent(app, BloxSyncService.class).setAction(BloxSyncService.ACTION_SYNC_CONTENT_ITEM)
                .putExtra(BloxSyncService.EXTRA_ITEM_ID, "spt-001").putExtra(BloxSyncService.EXTRA_SYNC_ITEM_COMMENTS, true));
        app.startService(new Intent(app, BloxSyncService.class).setAction(BloxSyncService.ACTION_SYNC_CALENDAR_ITEM_COMMENTS)
                .putExtra(BloxSyncService.EXTRA_ITEM_ID, "evt-001"));
        // The lists must be equal, not just overlapping, so the stale comment must be gone and the
        // order must match; spt-001 must also have exactly one image row.
        Host.waitFor(() -> itemUsers.equals(column(Content.buildCommentsDirUri("spt-001"), "username"))
                && eventUsers.equals(column(Content.buildCommentsDirUri("evt-001"), "username"))
                && column(Content.buildImagesDirUri("spt-001"), "image_uuid").size() == 1, 30000);
    }

    @Test
    public void bootReceiverSetsTheTwiceDailySync() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancels every alarm already set, so getNextScheduledAlarm below can only return the one
        // set on boot.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver before the alarm is read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());
        assertEquals(BloxSyncService.ACTION_SYNC_ALL, shadowOf(alarm.operation).getSavedIntent().getAction());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time is read in the default time zone and must fall between 1 and 4 o'clock,
        // inclusive.
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 1 && at.get(Calendar.HOUR_OF_DAY) <= 4);
    }

    @Test
    public void relatedListsLinkedItemsInPriorityOrderAndObserversHearOfChanges() {
        Uri related = Content.buildRelatedDirUri("loc-001");
        List<Uri> heard = new ArrayList<>();
        // The observer does not watch descendant URIs, so only notifications on this related URI
        // are counted.
        resolver.registerContentObserver(related, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                heard.add(uri);
            }
        });
        // loc-005 is inserted first with priority 1 and loc-002 second with priority 0, so the
        // order checked below comes from priority and not from insertion.
        for (Object[] row : new Object[][] {{"loc-005", 1}, {"loc-002", 0}}) {
            resolver.insert(related, cv("created_at", 1, "content_uuid", "loc-001", "related_uuid", row[0], "related_priority", row[1]));
        }
        // One notification is expected per insert.
        assertEquals(2, heard.size());
        assertEquals(Arrays.asList("loc-002", "loc-005"), column(related, "id"));
        // Index 1 is loc-005 after sorting, so its preview is the 100 version of its own first
        // image.
        assertEquals(FeedServer.BASE + "images/img-loc-005-a-100.png", column(related, "preview_100").get(1));
        // Deleting the related list removes both rows and sends one notification, bringing the
        // count from 2 to 3.
        assertEquals(2, resolver.delete(related, null, null));
        assertEquals(3, heard.size());
    }

    // ---- helpers

    /** Starts the action with a sync token and runs the host until that many syncs completed. */
    private void sync(Intent intent, int count) {
        // Completions are counted before the start, so events that arrived earlier do not satisfy
        // the wait.
        long before = completes();
        // setClass turns the action intent into an explicit one for BloxSyncService, and the token
        // "test" is set or overwritten on it.
        app.startService(intent.setClass(app, BloxSyncService.class).putExtra(BloxSyncService.EXTRA_SYNC_TOKEN, "test"));
        // Uses >= because other syncs may complete during the wait and add to the count.
        Host.waitFor(() -> completes() >= before + count, 30000);
    }

    /** Parses and applies the feed as the service does, and runs the host until that is complete. */
    private void apply(BloxJsonHandler handler, String json) {
        long before = completes();
        // Token "test" tags the events of this apply, but the wait only needs one more completion
        // event of any token.
        handler.parseAndApply(json, "test");
        Host.waitFor(() -> completes() > before, 30000);
    }

    private long completes() {
        // Counts completion events of every token, so completions of concurrent syncs count toward
        // a wait as well.
        return events.stream().filter(e -> e.endsWith(":" + BloxSyncService.MESSAGE_SYNC_COMPLETE)).count();
    }

    private String hash(String title) {
        // Section hashes come from the app's TnConfigData content source that has this title.
        return app.getTnConfigData().getContentSourceByTitle(title).getHashCode();
    }

    private String rowId(String id) {
        // Takes the first _id of the item's URI; with no such item, get(0) throws
        // IndexOutOfBoundsException.
        return column(Content.buildContentUri(id), "_id").get(0);
    }

    /**
     * Collects each row's single projected column as a String, in the cursor's order; an empty
     * result gives an empty list.
     */
    private List<String> column(Uri uri, String name) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[] {name}, null, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    private static List<String> feedColumn(String path, String key) throws Exception {
        List<String> values = new ArrayList<>();
        // Reads the feed over HTTP as the service would; the body must be a top-level JSON array,
        // and getString throws JSONException on an entry that lacks the key.
        try (InputStream in = new URL(FeedServer.BASE + path).openStream()) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getJSONObject(i).getString(key));
            }
        }
        return values;
    }

    /**
     * Arguments alternate key and value, and every value is stored as text, so cv("revision", 1)
     * puts "1"; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues cv(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }
}
