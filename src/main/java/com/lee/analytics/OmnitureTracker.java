/*
 * Sends page views and custom events to Adobe's ADMS_Measurement library through its shared
 * instance. The constructor configures that instance with the accounts and channel read from
 * resources, so it must run before the other methods, which fetch sharedInstance() without a
 * context. Each content track overload turns its item into a path-like page name and hands it to
 * trackSimpleURL, which clears the library's variables and restores the channel first. Error,
 * performance and integer reports go through trackCustomEvent, which sends a joined page name plus
 * three props and does not clear variables.
 */
package com.lee.analytics;

import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.lee.analytics.events.UIViewEvent;
import com.lee.news.NewsApplication;
import com.lee.news.R;
import com.lee.news.config.TNConfig;
import com.lee.news.db.CalendarDataRequest;
import com.lee.news.model.Article;
import com.lee.news.model.CalendarEvent;
import com.lee.news.model.Image;
import com.lee.news.model.ImageGallery;
import com.lee.news.model.Link;
import com.lee.news.model.YouTubeVideo;
import com.lee.util.DateHelper;

import java.util.Hashtable;

public class OmnitureTracker implements Tracker {

    /**
     * Kept so clearTrackVars can set the channel again after clearVars wipes it.
     */
    private String channel;

    public OmnitureTracker() {
        Context context = NewsApplication.getContext();

        channel = context.getResources().getString(R.string.conf_omniture_channel);

        // Joins the two account resources with a comma, e.g. "a" and "b" give "a,b", and the
        // result is passed as rsids to configureMeasurement.
        String rsids = context.getResources().getString(R.string.conf_omniture_account);
        rsids += ",";
        rsids += context.getResources().getString(R.string.conf_omniture_account_2);

        // Only this call passes a context; the later sharedInstance() calls rely on the instance
        // configured here.
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(context);
        measurement.configureMeasurement(rsids,
                "metrics.example");

        measurement.setChannel(channel);
    }

    @Override
    public void startSession(Context context) {
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();

        measurement.startActivity(context);
    }

    @Override
    public void endSession(Context context) {
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();

        measurement.stopActivity();
    }

    @Override
    public void track(Article article) {
        trackSimpleURL("/article/" + article.getId());
    }

    @Override
    public void track(Image image) {
        trackSimpleURL("/image/" + image.getId());
    }

    @Override
    public void track(ImageGallery imageGallery) {
        trackSimpleURL("/image-gallery/" + imageGallery.getId());
    }

    @Override
    public void track(YouTubeVideo youTubeVideo) {
        trackSimpleURL("/youtube/" + youTubeVideo.getId());
    }

    @Override
    public void track(Link link) {
        // Uses the link's URL as the page name as it is, with no path prefix like the other
        // overloads.
        trackSimpleURL(link.getUrl());
    }

    @Override
    public void track(TNConfig.TNNavContentSource contentSource) {
        trackSimpleURL("/?tab=" + contentSource.getTitle());
    }

    @Override
    public void track(CalendarEvent calendarEvent) {
        trackSimpleURL("/event/" + calendarEvent.getId());
    }

    @Override
    public void track(CalendarDataRequest calendarDataRequest) {
        // A search request is reported under /calSearch/ with its term; with a null term it is
        // reported as an event list by its tracker name.
        String term = calendarDataRequest.getQueryTerm();

        if (term != null) {
            trackSimpleURL("/calSearch/" + term);
        } else {
            trackSimpleURL("/eventList/" + calendarDataRequest.getTrackerName());
        }
    }

    @Override
    public void track(UIViewEvent uiViewEvent) {
        trackSimpleURL(uiViewEvent.getUrlEquivalent());
    }

    @Override
    public void trackError(String error, boolean fatal) {
        // E.g. ("disk full", true) sends page name Error/disk full/fatal, with prop3 fatal.
        trackCustomEvent("Error", error, (fatal ? "fatal" : "nonfatal"));
    }

    @Override
    public void trackAdError(String id, String url, String adResult) {

    }

    @Override
    public void trackAdEvent(String id, String url, String action) {

    }

    @Override
    public void trackInternalEvent(String category, String eventName, String indicator) {

    }

    @Override
    public void trackPerformance(String event, long milliseconds) {
        trackCustomEvent("Performance", event, DateHelper.millisecondToSecondString(milliseconds));
    }

    @Override
    public void trackInteger(String category, String integerString, int integer) {
        trackCustomEvent(category, integerString, String.valueOf(integer));
    }

    @Override
    public void trackCustomEvent(String eventName, String action, String indicator) {
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();

        // pageName joins the three values with slashes and the props repeat them singly, e.g.
        // ("Performance", "load", x) gives pageName Performance/load/x, prop1 Performance, prop2
        // load and prop3 x.
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        map.put("pageName", eventName + "/" + action + "/" + indicator);
        map.put("prop1", eventName);
        map.put("prop2", action);
        map.put("prop3", indicator);

        measurement.trackEvents(eventName, map);
    }

    private void trackSimpleURL(String linkTitle) {
        // Clears first so variables left by an earlier event or view do not carry over into this
        // page view.
        clearTrackVars();

        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();

        Hashtable<String, Object> map = new Hashtable<String, Object>();
        map.put("pageName", linkTitle);

        measurement.track(null, map);
    }

    /**
     * clearVars also drops the channel, so it is set again from the value read in the constructor.
     */
    protected void clearTrackVars() {
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();

        measurement.clearVars();
        measurement.setChannel(channel);
    }
}
