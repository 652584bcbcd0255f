/*
 * Stores test events through the CalendarEventsDataSource singleton and reads them back through
 * CalendarEventsQuery filters. It then sends queries and CalendarDataRequest objects through a
 * Parcel. Event times are set from the current time and from today's bounds given by DateHelper,
 * so the happening-now and date filters hold on any day. Ids and sections all begin with "st-",
 * which the section filter matches as a prefix, keeping these rows apart from other stored events.
 */
package com.lee.news.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.lee.news.config.CalendarCategory;
import com.lee.news.model.CalendarEvent;
import com.lee.util.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The rules the calendar screens rest on: what the stored-event filters match, what an event row
 * keeps, and that a request comes back whole from a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarStorageTest {
    private static final long HOUR = 3600000L;

    /**
     * Builds an event with one section, and with title, url and venue derived from the id, so a
     * term search can match the id inside the title.
     */
    private static CalendarEvent event(String id, String section, long start, long end) {
        CalendarEvent event = new CalendarEvent();
        event.setId(id);
        event.setTitle("Storage test " + id);
        event.setUrl("http://localhost:8089/m/calendar/" + id + "/");
        event.setStartTime(new Date(start));
        event.setEndtime(new Date(end));
        event.setLast_updated(new Date());
        event.setVenue_name("Hall " + id);
        event.setVenue_zip("68508");
        event.setSections(new ArrayList<String>(Arrays.asList(section)));
        return event;
    }

    private static List<String> ids(CalendarEventsData data) {
        List<String> ids = new ArrayList<String>();
        for (CalendarEvent event : data.getEvents()) {
            ids.add(event.getId());
        }
        return ids;
    }

    @Test
    public void storedEventsMatchHappeningNowDateAndSectionFilters() {
        long now = System.currentTimeMillis();
        long startOfToday = DateHelper.getStartOfToday().getTime();
        long endOfToday = DateHelper.getEndOfToday().getTime();
        // st-now spans the present with its end capped at the end of today: at 23:30 its end is
        // endOfToday, not 00:30. st-tomorrow starts an hour after today ends, and st-past ends two
        // hours before today starts.
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>(Arrays.asList(
                event("st-now", "st-alpha", now - HOUR, Math.min(now + HOUR, endOfToday)),
                event("st-tomorrow", "st-beta", endOfToday + HOUR, endOfToday + 2 * HOUR),
                event("st-past", "st-alpha", startOfToday - 3 * HOUR, startOfToday - 2 * HOUR)));
        CalendarEventsDataSource source = CalendarEventsDataSource.getInstance();
        CalendarEventsQuery any = new CalendarEventsQuery.Builder().inSections(new String[] {"st-"}).build();
        source.insertEventsMatchingQuery(any, events);
        // storing the same events again replaces them
        source.insertEventsMatchingQuery(any, events);

        CalendarEventsData all = source.search(any);
        // Results come back ordered by start time, earliest first, and the double insert left one
        // row per id.
        assertEquals(Arrays.asList("st-past", "st-now", "st-tomorrow"), ids(all));
        assertEquals("68508", all.getEvents().get(0).getVenue_zip());
        assertEquals(Arrays.asList("st-alpha"), all.getEvents().get(0).getSections());
        // The fetch time recorded for the query is set at insert, so it is no earlier than now.
        assertTrue(all.getLastFetched().getTime() >= now);

        List<String> happening = ids(source.search(new CalendarEventsQuery.Builder().happeningNow().build()));
        assertTrue(happening.contains("st-now"));
        assertFalse(happening.contains("st-tomorrow"));
        assertFalse(happening.contains("st-past"));

        CalendarEventsQuery alphaFromToday = new CalendarEventsQuery.Builder()
                .inSections(new String[] {"st-alpha"}).startTime(new Date(startOfToday)).build();
        // st-past is in the alpha section too but starts before today, and st-tomorrow is in beta,
        // so only st-now passes both filters.
        assertEquals(Arrays.asList("st-now"), ids(source.search(alphaFromToday)));

        CalendarEventsQuery words = new CalendarEventsQuery.Builder()
                .inSections(new String[] {"st-"}).withTerm("test st-tomorrow").build();
        // Every title contains "test", yet only st-tomorrow matches, so a single matching word is
        // not enough for the term to match.
        assertEquals(Arrays.asList("st-tomorrow"), ids(source.search(words)));
        // a query never fetched dates its data at the epoch
        assertEquals(0L, source.search(words).getLastFetched().getTime());
    }

    @Test
    public void requestsSurviveParcelRoundTrip() {
        CalendarEventsQuery query = new CalendarEventsQuery.Builder()
                .inSections(new String[] {"music", "arts"}).startTime(new Date(1000L))
                .withTerm("jazz night").build();
        // A request built from a query reports isQuery and keeps the query's term after the round
        // trip.
        CalendarDataRequest search = roundTrip(new CalendarDataRequest(query));
        assertTrue(search.isQuery());
        assertEquals("jazz night", search.getQueryTerm());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(query, 0);
        parcel.setDataPosition(0);
        CalendarEventsQuery back = parcel.readParcelable(CalendarEventsQuery.class.getClassLoader());
        parcel.recycle();
        // getLogHash serves as the equality check for queries, and a differing happeningNow flag
        // gives a different hash.
        assertEquals(query.getLogHash(), back.getLogHash());
        assertFalse(back.getHappeningNow());
        CalendarEventsQuery now = new CalendarEventsQuery.Builder().happeningNow().build();
        assertFalse(now.getLogHash().equals(query.getLogHash()));

        CalendarDataRequest category = roundTrip(new CalendarDataRequest(new CalendarCategory("Music", "music")));
        assertFalse(category.isQuery());
    }

    /**
     * Writes the request into a fresh Parcel and rewinds to position 0 so reading starts at the
     * data just written. The parcel is recycled once it has been read.
     */
    private static CalendarDataRequest roundTrip(CalendarDataRequest request) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(request, 0);
        parcel.setDataPosition(0);
        CalendarDataRequest back = parcel.readParcelable(CalendarDataRequest.class.getClassLoader());
        parcel.recycle();
        return back;
    }
}
