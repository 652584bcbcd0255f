/*
 * Handles sync requests sent as intents. onHandleIntent refreshes the per-intent state, maps the
 * intent action to a BloxSyncAction and queues one or more HTTP requests on a shared request
 * queue. Each section, search, item, calendar item or comment request builds a URL and passes the
 * response body to a matching handler, which parses and applies it. Section and search requests
 * also broadcast queued, received and error events tagged with the caller's sync token. A full
 * sync first prunes stored content and analytics, then queues the default section, preloads
 * calendars and queues the recently seen sections again.
 */
package com.lee.news.sync;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.makeLogTag;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.lee.analytics.AggregateTracker;
import com.lee.analytics.Tracker;
import com.lee.news.NewsApplication;
import com.lee.news.R;
import com.lee.news.db.CalendarDataRequest;
import com.lee.news.provider.NewsReaderContract.Analytics;
import com.lee.news.provider.NewsReaderContract.Content;
import com.lee.util.StopWatch;

public class BloxSyncService extends IntentService {

    private static final String TAG = makeLogTag("BloxSyncService");

    // Intent Actions
    public static final String ACTION_SYNC_ALL = "com.badgerbeat.news.action.SYNC_ALL";
    /**
     * As with every action here, getBloxSyncAction reads only the text after the last dot, so that
     * suffix has to match a BloxSyncAction constant name.
     */
    public static final String ACTION_SYNC_SECTION = "com.badgerbeat.news.action.SYNC_SECTION";
    public static final String ACTION_SYNC_EVENT = "com.badgerbeat.news.action.SYNC_EVENT";
    public static final String ACTION_SYNC_SEARCH = "com.badgerbeat.news.action.SYNC_SEARCH";
    public static final String ACTION_SYNC_CONTENT_ITEM = "com.badgerbeat.news.action.SYNC_CONTENT_ITEM";
    public static final String ACTION_SYNC_CALENDAR_ITEM = "com.badgerbeat.news.action.SYNC_CALENDAR_ITEM";
    public static final String ACTION_SYNC_CALENDAR_ITEM_COMMENTS = "com.badgerbeat.news.action.SYNC_CALENDAR_ITEM_COMMENTS";
    public static final String ACTION_SYNC_CONTENT_ITEM_COMMENTS = "com.badgerbeat.news.action.SYNC_CONTENT_ITEM_COMMENTS";

    // Intent Data Fields
    public static final String EXTRA_MANUAL_SYNC = "com.badgerbeat.news.extra.MANUAL_SYNC";
    /**
     * Optional extra; when it is absent, sendSyncBroadcast sends nothing, so the caller gets no
     * queued, received or error events.
     */
    public static final String EXTRA_SYNC_TOKEN = "com.badgerbeat.news.extra.SYNC_TOKEN";
    public static final String EXTRA_SECTION_HASH = "com.badgerbeat.news.extra.SECTION_HASH";
    public static final String EXTRA_SYNC_EVENT = "com.badgerbeat.news.extra.SYNC_EVENT";
    public static final String EXTRA_SEARCH_QUERY = "com.badgerbeat.news.extra.SEARCH_QUERY";
    public static final String EXTRA_SEARCH_URL = "com.badgerbeat.news.extra.SEARCH_URL";
    public static final String EXTRA_ITEM_ID = "com.badgerbeat.news.extra.ITEM_ID";
    public static final String EXTRA_SYNC_ITEM_COMMENTS = "com.badgerbeat.news.extra.SYNC_ITEM_COMMENTS";

    // Sync Messages
    public static final String MESSAGE_SYNC_QUEUED = "sync_queued";
    /**
     * These values travel in EXTRA_SYNC_EVENT of the ACTION_SYNC_EVENT broadcast built in
     * sendSyncBroadcast.
     */
    public static final String MESSAGE_SYNC_RECEIVED = "sync_response";
    public static final String MESSAGE_SYNC_ERROR = "sync_error";
    public static final String MESSAGE_SYNC_COMPLETE = "sync_complete";

    // Request Queue
    private RequestQueue mQueue;

    // Helper Objects
    private NewsApplication application;
    private Tracker tracker;
    /**
     * Maps a section hash to its feed URL; syncSection relies on the map's iteration order to pick
     * the default, first, section.
     */
    private ImmutableMap<String, String> sectionHashToUrl;
    private String baseItemUrl;
    private String baseCalItemUrl;

    // Session Variables
    private Context mContext;
    /**
     * Both are set anew from each intent in onHandleIntent; listeners copy syncToken into a final
     * local because a later intent can overwrite this field before a response arrives.
     */
    private boolean manualSync;
    private String syncToken;

    /**
     * Each constant name equals the suffix of an ACTION_ string, which is how getBloxSyncAction
     * resolves an intent action to a constant.
     */
    enum BloxSyncAction {
        SYNC_ALL, SYNC_SEARCH, SYNC_SECTION, SYNC_CONTENT_ITEM, SYNC_CALENDAR_ITEM, SYNC_CALENDAR_ITEM_COMMENTS, SYNC_CONTENT_ITEM_COMMENTS, PRUNE_CONTENT
    }

    public BloxSyncService() {
        super(TAG);
    }

    public BloxSyncService(String name) {
        super(name);
    }

    /**
     * IntentService calls this on a worker thread, one intent at a time, so the fields assigned
     * here belong to the intent being handled. Requests are only queued here; their listeners run
     * later, possibly after the next intent has replaced these fields.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        LOGD(TAG, "intent received");
        mContext = getApplicationContext();
        application = (NewsApplication) getApplication();
        sectionHashToUrl = application.getHashToUrlMap();
        baseItemUrl = mContext.getResources().getString(R.string.feeder_prefix);
        baseCalItemUrl = mContext.getResources().getString(R.string.calendar_prefix);
        mQueue = RequestQueueManager.getInstance();
        tracker = AggregateTracker.getInstance();

        manualSync = intent.getBooleanExtra(EXTRA_MANUAL_SYNC, false);
        syncToken = intent.getStringExtra(EXTRA_SYNC_TOKEN);

        BloxSyncAction action = getBloxSyncAction(intent.getAction());
        switch (action) {
            case SYNC_ALL:
                syncAll();
                break;
           case SYNC_SEARCH:
                String searchQuery = intent.getStringExtra(EXTRA_SEARCH_QUERY);
                String searchUrl = intent.getStringExtra(EXTRA_SEARCH_URL);
                // Search results are stored as a section keyed "search_" plus the query, for
                // example query "storm" gives "search_storm"; a missing query gives "search_null"
                // through string concatenation.
                syncSectionByUrl(searchUrl, "search_"+searchQuery);
                break;
            case SYNC_SECTION:
                String sectionHash = intent.getStringExtra(EXTRA_SECTION_HASH);
                syncSection(sectionHash);
                break;
            case SYNC_CONTENT_ITEM:
                String contentId = intent.getStringExtra(EXTRA_ITEM_ID);
                // A missing or empty id queues nothing. When comments are asked for, the item
                // request is queued first and the comments request second, with no dependency
                // between them.
                if(null != contentId && !contentId.isEmpty()) {
                    syncItemById(contentId);
                    boolean syncComments = intent.getBooleanExtra(EXTRA_SYNC_ITEM_COMMENTS, false);
                    if(syncComments) {
                        syncItemCommentsById(contentId);
                    }
                }
                break;
            case SYNC_CALENDAR_ITEM:
                String calendarId = intent.getStringExtra(EXTRA_ITEM_ID);
                if(null != calendarId && !calendarId.isEmpty()) {
                    syncCalItemById(calendarId);
                    boolean syncComments = intent.getBooleanExtra(EXTRA_SYNC_ITEM_COMMENTS, false);
                    if(syncComments) {
                        syncCalItemCommentsById(calendarId);
                    }
                }
                break;
            case SYNC_CONTENT_ITEM_COMMENTS:
                String commentItemId = intent.getStringExtra(EXTRA_ITEM_ID);
                if(null != commentItemId && !commentItemId.isEmpty()) {
                    syncItemCommentsById(commentItemId);
                }
                break;
            case SYNC_CALENDAR_ITEM_COMMENTS:
                String commentCalId = intent.getStringExtra(EXTRA_ITEM_ID);
                if(null != commentCalId && !commentCalId.isEmpty()) {
                    syncCalItemCommentsById(commentCalId);
                }
                break;
        }
    }

    /**
     * Builds the calendar prefix plus id plus ".json?mode=comments" and passes the body and event
     * id to BloxCommentsHandler; this request has no error listener and sends no sync broadcasts.
     */
    private void syncCalItemCommentsById(final String eventId) {
        String url = baseCalItemUrl+eventId+".json?mode=comments";
        LOGD(TAG, "Syncing event comments for " + url);
        BloxSyncBaseRequest mRequest = new BloxSyncBaseRequest(url,  new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonStringResponse) {
                new BloxCommentsHandler(mContext, eventId).parseAndApply(jsonStringResponse);
            }
        });
        mQueue.add(mRequest);
    }

    private void syncCalItemById(final String eventId) {
        // The same URL shape with mode=production; the body goes to BloxSingleItemHandler, the
        // handler also used for content items.
        String url = baseCalItemUrl+eventId+".json?mode=production";
        LOGD(TAG, "Syncing event item for " + url);
        BloxSyncBaseRequest mRequest = new BloxSyncBaseRequest(url,  new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonStringResponse) {
                new BloxSingleItemHandler(mContext).parseAndApply(jsonStringResponse);
            }
        });
        mQueue.add(mRequest);
    }

    /**
     * Deletes through two prune URIs with no selection, leaving the content provider to decide
     * which rows go. The returned row counts are logged at stopwatch checkpoints and reported to
     * the tracker.
     */
    private void pruneContent() {
        StopWatch watch = StopWatch.startEvent(TAG, "Prune Content");
        int contentRemoved = mContext.getContentResolver().delete(Content.PRUNE_CONTENT_URI, null, null);
        watch.checkPoint("Content - removed: " + contentRemoved);
        int eventsRemoved = mContext.getContentResolver().delete(Analytics.PRUNE_ANALYTICS_URI, null, null);
        watch.checkPoint("Analytics - removed: " + eventsRemoved);
        watch.stop();
        tracker.trackCustomEvent("Sync", "Prune", "Content:"+contentRemoved);
        tracker.trackCustomEvent("Sync", "Prune", "Events:"+eventsRemoved);
    }

    // Default (no hash provided) will load the first section
    private void syncSection(String sectionHash) {
        String url = null;

        if (sectionHash != null) {
            url = sectionHashToUrl.get(sectionHash);
        }

        // A missing or unknown hash falls back to the map's first key; for example hash "xyz" not
        // in the map syncs the first section under that first key. This needs the map to hold at
        // least one entry, since get(0) on an empty key list throws.
        if (url == null) {
            sectionHash = sectionHashToUrl.keySet().asList().get(0);
            url = sectionHashToUrl.get(sectionHash);
        }

        if (url != null) {
            syncSectionByUrl(url, sectionHash);
        }
    }

    /**
     * Sends MESSAGE_SYNC_QUEUED right after adding the request. On success MESSAGE_SYNC_RECEIVED
     * goes out before the handler parses; on failure MESSAGE_SYNC_ERROR goes out. Each of these
     * carries the token captured when the request was built.
     */
    private void syncSectionByUrl(String url, String sectionHash) {
        LOGD(TAG, "Syncing section: " + sectionHash + " - " + url);
        final String sectionHashFinal = sectionHash;
        final String syncTokenFinal = syncToken;
        BloxSyncBaseRequest mRequest = new BloxSyncBaseRequest(url,  new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonStringResponse) {
                sendSyncBroadcast(syncTokenFinal, MESSAGE_SYNC_RECEIVED);
                // The token is the one of the intent that queued the request, not of a later one.
                new BloxSectionHandler(mContext, sectionHashFinal).parseAndApply(jsonStringResponse, syncTokenFinal);
            }
        }, new Response.ErrorListener() {
               @Override
               public void onErrorResponse(VolleyError error) {
                   sendSyncBroadcast(syncTokenFinal, MESSAGE_SYNC_ERROR);
               }
           }
        );
        mQueue.add(mRequest);
        sendSyncBroadcast(syncToken, MESSAGE_SYNC_QUEUED);
    }

    private void syncItemById(final String contentId) {
        // Feeder prefix plus content id plus ".json?mode=production"; only a success listener is
        // attached, so failures produce no broadcast.
        String url = baseItemUrl+contentId+".json?mode=production";
        LOGD(TAG, "Syncing content for " + url);
        BloxSyncBaseRequest mRequest = new BloxSyncBaseRequest(url,  new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonStringResponse) {
                new BloxSingleItemHandler(mContext).parseAndApply(jsonStringResponse);
            }
        });
        mQueue.add(mRequest);
    }

    private void syncItemCommentsById(final String contentId) {
        // The comments variant of the item URL; BloxCommentsHandler gets the content id so it can
        // tie the parsed comments to that item.
        String url = baseItemUrl+contentId+".json?mode=comments";
        LOGD(TAG, "Syncing comments for " + url);
        BloxSyncBaseRequest mRequest = new BloxSyncBaseRequest(url,  new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonStringResponse) {
                new BloxCommentsHandler(mContext, contentId).parseAndApply(jsonStringResponse);
            }
        });
        mQueue.add(mRequest);
    }

    /**
     * Pruning runs synchronously before any section request is queued. count starts at 1 for the
     * default section and grows once per recent section with a known URL; for example, the default
     * plus three mapped recent hashes reports "Sections:4". A recent hash equal to the default
     * section is queued and counted again.
     */
    private void syncAll() {
        LOGD(TAG,"Prune");
        pruneContent();
        LOGD(TAG,"Syncing");
        int count = 1;
        syncSection(null);

        // Preload all the available calendars
        CalendarDataRequest.preload(application.getTnConfigData().getCalendarCategories());

        Cursor sectionsSeen = mContext.getContentResolver().query(Analytics.RECENT_SECTIONS_URI, SectionsSeenRecentlyQuery.PROJECTION, null, null, null);
        // A null cursor skips the recent sections entirely; otherwise the cursor is closed once
        // every row has been read.
        if(null != sectionsSeen) {

            while (sectionsSeen.moveToNext()) {
                // The "message" column holds a section hash; hashes missing from sectionHashToUrl
                // are skipped and not counted.
                String hash = sectionsSeen.getString(SectionsSeenRecentlyQuery.MESSAGE);
                String url = sectionHashToUrl.get(hash);
                if(null != url) {
                    syncSectionByUrl(url, hash);
                    count++;
                }
            }
            sectionsSeen.close();
        }
        tracker.trackCustomEvent("Sync", "SyncAll", "Sections:"+count);
    }

    private void sendSyncBroadcast(String syncToken, String syncEvent) {
        if(null != syncToken) {
            Intent mSyncBroadcast = new Intent(BloxSyncService.ACTION_SYNC_EVENT);
            mSyncBroadcast.putExtra(BloxSyncService.EXTRA_SYNC_TOKEN, syncToken);
            mSyncBroadcast.putExtra(BloxSyncService.EXTRA_SYNC_EVENT, syncEvent);
            sendBroadcast(mSyncBroadcast);
        }
    }

    /**
     * Splits on literal dots and takes the last segment, so
     * "com.badgerbeat.news.action.SYNC_SECTION" gives SYNC_SECTION. valueOf throws
     * IllegalArgumentException for a segment with no matching constant, and a null action returns
     * null.
     */
    private BloxSyncAction getBloxSyncAction(String intentAction) {
        BloxSyncAction action = null;
        if(null != intentAction) {
            String[] actionNames = intentAction.split("\\.");
            action = BloxSyncAction.valueOf(actionNames[actionNames.length - 1]);
        }
        return action;
    }

    private interface SectionsSeenRecentlyQuery {
        public static final String[] PROJECTION = {
                "_id",
                "message"
        };

        /**
         * Index of "message" in PROJECTION; it must change if the projection is reordered.
         */
        int MESSAGE = 1;
    }

}
