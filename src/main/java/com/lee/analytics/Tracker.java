/*
 * Declares the analytics calls the app reports through: session start and end, one track overload
 * per content or request type, and named events for errors, ads, internal events, performance
 * timings and integers. OmnitureTracker implements every one of them.
 */
package com.lee.analytics;

import android.content.Context;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.config.TNConfig;
import com.lee.news.db.CalendarDataRequest;
import com.lee.news.model.Article;
import com.lee.news.model.CalendarEvent;
import com.lee.news.model.Image;
import com.lee.news.model.ImageGallery;
import com.lee.news.model.Link;
import com.lee.news.model.YouTubeVideo;

public interface Tracker {

    /**
     * Paired with endSession; OmnitureTracker maps the pair to the library's startActivity and
     * stopActivity.
     */
    void startSession(Context ctx);
    void endSession(Context ctx);

    void track(Article article);
    void track(Image image);
    void track(ImageGallery imageGallery);
    void track(YouTubeVideo youTubeVideo);
    void track(Link link);
    void track(TNConfig.TNNavContentSource contentSource);
    void track(CalendarEvent calendarEvent);
    void track(CalendarDataRequest calendarDataRequest);
    void track(UIViewEvent uiViewEvent);

    void trackError(String error, boolean fatal);
    void trackAdError(String id, String url, String adResult);
    void trackAdEvent(String id, String url, String action);
    void trackInternalEvent(String category, String eventName, String indicator);
    /**
     * Takes milliseconds; OmnitureTracker reports them as seconds text.
     */
    void trackPerformance(String event, long milliseconds);
    void trackInteger(String category, String integerString, int integer);
    void trackCustomEvent(String eventName, String action, String indicator);
}
