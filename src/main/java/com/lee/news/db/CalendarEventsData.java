/*
 * Pairs a list of events with the fetch time of the query that found them, and EMPTY_SET stands
 * for no results.
 */
package com.lee.news.db;

import com.lee.news.model.CalendarEvent;

import java.util.ArrayList;
import java.util.Date;

/**
 * The events a calendar request found, with the time the query behind them was last fetched.
 */
public class CalendarEventsData {
    /**
     * Its epoch fetch time is the never-fetched value described at getLastFetched.
     */
    public static final CalendarEventsData EMPTY_SET = new CalendarEventsData(new ArrayList<CalendarEvent>(), new Date(0));

    private final ArrayList<CalendarEvent> events;
    private final Date lastFetched;

    public CalendarEventsData(ArrayList<CalendarEvent> events, Date lastFetched) {
        this.events = events;
        this.lastFetched = lastFetched;
    }

    public ArrayList<CalendarEvent> getEvents() {
        return events;
    }

    /**
     * The epoch when the query was never fetched.
     */
    public Date getLastFetched() {
        return lastFetched;
    }
}
