/*
 * Fans every analytics call out to a fixed list of trackers, so callers report to one object
 * whatever sits behind it. getInstance lazily makes the one shared instance under the class lock.
 * Every other method loops over the list in insertion order and passes its arguments on unchanged.
 * Only trackInternalEvent does more: it first inserts a row through the content resolver, so the
 * row exists before any tracker sees the event, and an insert that throws stops the fan-out.
 */
package com.lee.analytics;

import android.content.ContentValues;
import android.content.Context;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.NewsApplication;
import com.lee.news.config.TNConfig;
import com.lee.news.db.CalendarDataRequest;
import com.lee.news.model.Article;
import com.lee.news.model.CalendarEvent;
import com.lee.news.model.Image;
import com.lee.news.model.ImageGallery;
import com.lee.news.model.Link;
import com.lee.news.model.YouTubeVideo;
import com.lee.news.provider.NewsReaderContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one Tracker: hands every call on to each tracker it holds (Omniture). Internal events
 * are also written to the provider's analytics table, where the sync reads back the sections the
 * user opened ("HashSelected").
 */
public class AggregateTracker implements Tracker {

    /**
     * Set once by getInstance and read only there, under the lock that the synchronized static
     * method takes on the class.
     */
    private static AggregateTracker INSTANCE;

    /**
     * Filled only in the constructor and never exposed, so the loops below read it without
     * locking; its order is the order in which each tracker hears every call.
     */
    private final List<Tracker> trackers = new ArrayList<Tracker>();

    private AggregateTracker() {
        // OmnitureTracker is the only entry, made once together with the single instance.
        trackers.add(new OmnitureTracker());
    }

    /**
     * Created on the first call, which must come after NewsApplication.onCreate has set the
     * application context.
     */
    public static synchronized AggregateTracker getInstance() {
        // The check and the assignment sit in one synchronized method, so two threads calling at
        // once still get the same instance.
        if (INSTANCE == null) {
            INSTANCE = new AggregateTracker();
        }
        return INSTANCE;
    }

    @Override
    public void startSession(Context ctx) {
        // Every method walks the list in order; if one tracker throws, the exception propagates
        // and the trackers after it are not called.
        for (Tracker tracker : trackers) {
            tracker.startSession(ctx);
        }
    }

    @Override
    public void endSession(Context ctx) {
        for (Tracker tracker : trackers) {
            tracker.endSession(ctx);
        }
    }

    @Override
    public void track(Article article) {
        for (Tracker tracker : trackers) {
            tracker.track(article);
        }
    }

    @Override
    public void track(Image image) {
        for (Tracker tracker : trackers) {
            tracker.track(image);
        }
    }

    @Override
    public void track(ImageGallery imageGallery) {
        for (Tracker tracker : trackers) {
            tracker.track(imageGallery);
        }
    }

    @Override
    public void track(YouTubeVideo youTubeVideo) {
        for (Tracker tracker : trackers) {
            tracker.track(youTubeVideo);
        }
    }

    @Override
    public void track(Link link) {
        for (Tracker tracker : trackers) {
            tracker.track(link);
        }
    }

    @Override
    public void track(TNConfig.TNNavContentSource contentSource) {
        for (Tracker tracker : trackers) {
            tracker.track(contentSource);
        }
    }

    @Override
    public void track(CalendarEvent calendarEvent) {
        for (Tracker tracker : trackers) {
            tracker.track(calendarEvent);
        }
    }

    @Override
    public void track(CalendarDataRequest calendarDataRequest) {
        for (Tracker tracker : trackers) {
            tracker.track(calendarDataRequest);
        }
    }

    @Override
    public void track(UIViewEvent uiViewEvent) {
        for (Tracker tracker : trackers) {
            tracker.track(uiViewEvent);
        }
    }

    @Override
    public void trackError(String error, boolean fatal) {
        // The fatal flag is passed through untouched; deciding what a fatal error means is left to
        // each tracker.
        for (Tracker tracker : trackers) {
            tracker.trackError(error, fatal);
        }
    }

    @Override
    public void trackAdError(String id, String url, String adResult) {
        for (Tracker tracker : trackers) {
            tracker.trackAdError(id, url, adResult);
        }
    }

    @Override
    public void trackAdEvent(String id, String url, String action) {
        for (Tracker tracker : trackers) {
            tracker.trackAdEvent(id, url, action);
        }
    }

    /**
     * Stores the event as a row of the analytics table (created_at in epoch seconds; the indicator
     * is the row's message), then hands it on.
     */
    @Override
    public void trackInternalEvent(String category, String eventName, String indicator) {
        // Taken from the application, not from a parameter, so this method works only after
        // NewsApplication has set its context.
        Context context = NewsApplication.getContext();
        ContentValues values = new ContentValues();
        // Whole seconds, with the fraction dropped: e.g. 123456789 ms is stored as 123456.
        values.put("created_at", System.currentTimeMillis() / 1000L);
        values.put("category", category);
        values.put("event", eventName);
        values.put("message", indicator);
        // Runs on the calling thread and returns before any tracker is told; a provider that
        // throws here keeps the event from the trackers.
        context.getContentResolver().insert(NewsReaderContract.Analytics.CONTENT_URI, values);

        for (Tracker tracker : trackers) {
            tracker.trackInternalEvent(category, eventName, indicator);
        }
    }

    @Override
    public void trackPerformance(String event, long milliseconds) {
        for (Tracker tracker : trackers) {
            tracker.trackPerformance(event, milliseconds);
        }
    }

    @Override
    public void trackInteger(String category, String integerString, int integer) {
        for (Tracker tracker : trackers) {
            tracker.trackInteger(category, integerString, integer);
        }
    }

    @Override
    public void trackCustomEvent(String eventName, String action, String indicator) {
        for (Tracker tracker : trackers) {
            tracker.trackCustomEvent(eventName, action, indicator);
        }
    }
}
