/*
 * Builds a feeder url, fetches its JSON array through ContentSourceLoader.fetch and turns each
 * event item into a CalendarEvent. loadSection and search differ only in the url, and loadSection
 * also adds the section name to every event. Both go through load, which turns any IO or JSON
 * failure into a logged null. hasRequiredFields and parseEvent are package-visible so
 * ContentSourceLoader parses event items in mixed feeds the same way.
 */
package com.lee.news.io;

import android.content.Context;

import com.lee.news.NewsApplication;
import com.lee.news.R;
import com.lee.news.db.CalendarEventsQuery;
import com.lee.news.model.CalendarEvent;
import com.lee.news.sync.BloxJsonHandler;
import com.lee.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import static com.lee.news.io.ContentSourceLoader.text;
import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.LOGE;

/**
 * Fetches calendar events from the feeder: a category's section feed, or an event search. Blocks
 * on the network, so it is called off the main thread. Each method gives null when the fetch or the
 * parse fails.
 */
public class CalendarEventsLoader {
    private static final String TAG = LogUtils.makeLogTag("CalendarEventsLoader");
    private static final String EVENT_TYPE = "event";

    /**
     * The events filed under the section, e.g. "music" or "happening-now".
     */
    public ArrayList<CalendarEvent> loadSection(String sectionName) {
        Context context = NewsApplication.getContext();
        // The url is prefix + section + index postfix, so a section "music" sits between the two
        // configured strings.
        String url = context.getString(R.string.feeder_prefix) + sectionName
                + context.getString(R.string.feeder_index_postfix);
        ArrayList<CalendarEvent> events = load(url);
        if (events != null) {
            // The feed lists what is filed under the section, so each event belongs to it.
            for (CalendarEvent event : events) {
                // The contains check keeps the name from being listed twice when the item already
                // names its section.
                if (!event.getSections().contains(sectionName)) {
                    event.getSections().add(sectionName);
                }
            }
        }
        return events;
    }

    /**
     * The events whose title or description hold the query's words.
     */
    public ArrayList<CalendarEvent> search(CalendarEventsQuery query) {
        Context context = NewsApplication.getContext();
        // A null term searches for the empty string instead of reaching URLEncoder with null.
        String term = query.getTerm() != null ? query.getTerm() : "";
        String url;
        try {
            url = context.getString(R.string.feeder_prefix)
                    + context.getString(R.string.calendar_search_postfix)
                    + URLEncoder.encode(term, "UTF-8");
        } catch (IOException e) {
            LOGE(TAG, "Couldn't encode search term: " + e.getMessage());
            return null;
        }
        return load(url);
    }

    private ArrayList<CalendarEvent> load(String url) {
        LOGD(TAG, "loading " + url);
        try {
            return parseEvents(ContentSourceLoader.fetch(url));
        } catch (IOException e) {
            LOGE(TAG, "Couldn't load " + url + ": " + e.getMessage());
        } catch (JSONException e) {
            LOGE(TAG, "Couldn't parse " + url + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Items of other types, and items missing a field every item must have, are skipped.
     */
    private ArrayList<CalendarEvent> parseEvents(String json) throws JSONException {
        // new JSONArray throws when the body is not a top-level array, for example an object
        // wrapper, and load turns that into null.
        JSONArray items = new JSONArray(json);
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // optString gives "" for a missing type, so untyped items are skipped like items of
            // other types.
            if (!EVENT_TYPE.equals(item.optString("type")) || !hasRequiredFields(item)) {
                continue;
            }
            // A JSONException from parseEvent, such as a non-numeric starttime, aborts the whole
            // parse, and load then returns null rather than a partial list.
            events.add(parseEvent(item));
        }
        LOGD(TAG, "parsed " + events.size() + " of " + items.length() + " items");
        return events;
    }

    static boolean hasRequiredFields(JSONObject item) {
        for (String key : BloxJsonHandler.bloxMustHaveMappings) {
            // text treats an empty string as missing, so a required key holding "" also rejects
            // the item.
            if (text(item, key) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Times in the feed are epoch seconds. An event without an end time ends after its duration
     * (at its start when it has none); one without an update time counts as updated now.
     */
    static CalendarEvent parseEvent(JSONObject item) throws JSONException {
        CalendarEvent event = new CalendarEvent();
        event.setId(item.getString("id"));
        event.setTitle(item.getString("title"));
        event.setUrl(item.getString("url"));

        long start = item.getLong("starttime");
        int duration = item.optInt("duration", 0);
        // Example: starttime 1000 and duration 3600 with no endtime give an end of 4600, one hour
        // later; with no duration the end equals the start.
        long end = text(item, "endtime") != null ? item.getLong("endtime") : start + duration;
        // Date takes milliseconds, hence the factor 1000.
        event.setStartTime(new Date(start * 1000L));
        event.setEndtime(new Date(end * 1000L));
        event.setDuration_seconds(duration);
        event.setLast_updated(text(item, "lastupdated") != null
                ? new Date(item.getLong("lastupdated") * 1000L) : new Date());

        event.setSchedule(text(item, "schedule"));
        String body = text(item, "description");
        // A missing or empty description falls back to body, which may itself be null.
        event.setBody(body != null ? body : text(item, "body"));
        event.setWebsite(text(item, "website"));
        event.setCost(text(item, "cost"));

        JSONObject venue = item.optJSONObject("venue");
        if (venue != null) {
            event.setVenue_uuid(text(venue, "uuid"));
            event.setVenue_logo(text(venue, "logo"));
            event.setVenue_name(text(venue, "name"));
            event.setVenue_url(text(venue, "url"));
            event.setVenue_address(text(venue, "address"));
            event.setVenue_city(text(venue, "city"));
            event.setVenue_state(text(venue, "state"));
            event.setVenue_zip(text(venue, "zip"));
            event.setVenue_latitude(text(venue, "latitude"));
            event.setVenue_longitude(text(venue, "longitude"));
        }

        // The event's place is its own geolocation, or else its venue's.
        JSONObject geolocation = item.optJSONObject("geolocation");
        if (geolocation != null) {
            event.setLatitude(text(geolocation, "latitude"));
            event.setLongitude(text(geolocation, "longitude"));
        } else {
            // This must come after the venue block, because the venue values copied here are set
            // there.
            event.setLatitude(event.getVenue_latitude());
            event.setLongitude(event.getVenue_longitude());
        }

        JSONObject contact = item.optJSONObject("contact");
        if (contact != null) {
            event.setContact_name(text(contact, "name"));
            event.setContact_phone(text(contact, "phone"));
            event.setContact_email(text(contact, "email"));
        }

        // A fresh list is always set, empty when the item has no sections, so loadSection can add
        // to it.
        ArrayList<String> sections = new ArrayList<String>();
        JSONArray sectionArray = item.optJSONArray("sections");
        if (sectionArray != null) {
            for (int i = 0; i < sectionArray.length(); i++) {
                sections.add(sectionArray.getString(i));
            }
        }
        event.setSections(sections);
        return event;
    }
}
