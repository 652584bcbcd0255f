/*
 * Stores calendar events and their section names in SQLite and reads them back as
 * CalendarEventsData. A single lazily opened instance holds the database. Fetched events go in
 * through insertEventsMatchingQuery, which first logs the query's fetch time and then upserts the
 * events in one transaction. search builds a SQL filter from the query's time, section and term
 * settings and returns up to 50 matches together with that logged time. Each event row has section
 * rows keyed by its _id, which populateSectionsForEvent reads back, and flushOldData prunes ended,
 * stale events along with old query_log rows.
 */
package com.lee.news.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lee.news.model.CalendarEvent;
import com.lee.util.DateHelper;
import com.lee.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.LOGE;

public class CalendarEventsDataSource extends BloxDBDataSource {
    private static final String TAG = LogUtils.makeLogTag("CalendarEventsDataSource");
    /**
     * Created once by getInstance and shared by every caller; the class has no public constructor.
     */
    private static CalendarEventsDataSource INSTANCE;
    private SQLiteDatabase db;

    /**
     * Opens the database on the first call, making the tables of a new one, and returns the same
     * instance after that.
     */
    public static synchronized CalendarEventsDataSource getInstance() {
        // A new database gets its tables here, inside the synchronized call, while an existing
        // database keeps its rows.
        if(INSTANCE == null) {
            INSTANCE = new CalendarEventsDataSource(BloxDBOpener.open());
            if (BloxDBOpener.isNewDatabase()) {
                INSTANCE.createStorage();
            }
        }
        return INSTANCE;
    }

    private CalendarEventsDataSource(SQLiteDatabase bloxDB) {
        super();

        db = bloxDB;
    }

    public void insertEventsMatchingQuery(CalendarEventsQuery query, ArrayList<CalendarEvent> events) {
        // Logging comes first and runs outside the event transaction, so the fetch time stays
        // recorded even if inserting the events later throws.
        query.log(db, new Date());
        insertEvents(events);
    }

    private void insertEvents(ArrayList<CalendarEvent> events) {
        db.beginTransaction();

        // insert events
        int insertedEvents = 0;
        try {
            for (CalendarEvent event : events) {
                // insertEvent returns false when it caught an error itself, so the count covers
                // only events that were stored completely.
                if (insertEvent(event))
                    insertedEvents++;
            }

            // Committed however many inserts returned false, so the successful ones are kept. An
            // insert that throws rolls the whole list back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        LOGD(TAG, "DB inserted " + insertedEvents + " calendar events");
    }

    /**
     * Returns true when the event row and all its section rows were inserted, and false at the
     * first insert that fails. Rows already written for that event stay, since nothing here
     * removes them.
     */
    public boolean insertEvent(CalendarEvent event) {
        // UPSERT it to DB. First, remove any prior instance of the same event
        String sql = "DELETE FROM calendar_events"
                + " WHERE id = ?"
                + " AND starttime = " + event.getStartTime().getTime();
        db.execSQL(sql, new Object[] { event.getId() });

        // insert new version
        ContentValues cv = new ContentValues();
        cv.put("id", event.getId());
        cv.put("title", event.getTitle());
        cv.put("starttime", event.getStartTime().getTime());
        cv.put("endtime", event.getEndtime().getTime());
        cv.put("last_updated", event.getLast_updated().getTime());
        cv.put("duration_seconds", event.getDuration_seconds());
        cv.put("schedule", event.getSchedule());
        cv.put("body", event.getBody());
        cv.put("url", event.getUrl());
        cv.put("website", event.getWebsite());
        cv.put("cost", event.getCost());
        cv.put("latitude", event.getLatitude());
        cv.put("longitude", event.getLongitude());
        cv.put("venue_uuid", event.getVenue_uuid());
        cv.put("venue_logo", event.getVenue_logo());
        cv.put("venue_name", event.getVenue_name());
        cv.put("venue_url", event.getVenue_url());
        cv.put("venue_address", event.getVenue_address());
        cv.put("venue_city", event.getVenue_city());
        cv.put("venue_state", event.getVenue_state());
        cv.put("venue_zip", event.getVenue_zip());
        cv.put("venue_latitude", event.getVenue_latitude());
        cv.put("venue_longitude", event.getVenue_longitude());
        cv.put("contact_name", event.getContact_name());
        cv.put("contact_phone", event.getContact_phone());
        cv.put("contact_email", event.getContact_email());

        Long eventRowID;
        try {
            LOGD(TAG, cv.toString());
            eventRowID = db.insertOrThrow("calendar_events", null, cv);
        } catch (Exception e) {
            LOGE(TAG, "Couldn't insert event: " + e.getMessage());
            return false;
        }

        if(eventRowID != null) {
            // insert sections
            ArrayList<String> eventSections = event.getSections();
            // Each section name becomes its own row, so an event listed in three sections adds
            // three rows. getSections must not return null.
            for (String section : eventSections) {
                ContentValues sectionValues = new ContentValues();
                sectionValues.put("calendar_event_id", eventRowID);
                sectionValues.put("name", section);
                LOGD(TAG, sectionValues.toString());
                try {
                    db.insertOrThrow("calendar_event_sections", null, sectionValues);
                } catch (Exception e) {
                    LOGE(TAG, "Couldn't insert event_section: " + e.getMessage());
                    return false;
                }
            }
        }

        return true;
    }

    public CalendarEventsData search(CalendarEventsQuery query) {
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
        // DISTINCT collapses the repeats the join produces when one event has several matching
        // section rows.
        String sql =
                "SELECT DISTINCT calendar_events.* " +
                "FROM calendar_events " +
                "JOIN calendar_event_sections ON " +
                "calendar_event_sections.calendar_event_id = " +
                "calendar_events._id ";

        // Conditions collected here are joined with AND below. Each one is self-contained and has
        // its own parentheses where it uses OR.
        ArrayList<String> where = new ArrayList<String>();
        // bound values for the "?" placeholders, in the order they appear in the where clause
        ArrayList<String> args = new ArrayList<String>();

        if(query.getHappeningNow()) {
            // Any event that has an endtime after *now* and which starts before the end of today should be considered
            Long now = System.currentTimeMillis();
            where.add(
                    "endtime > " + now + " AND (" +
                    "starttime < " + now + " OR " +
                    "starttime < " + DateHelper.getEndOfToday().getTime() + ")");
        } else {
            // Both bounds test endtime, so a start date keeps events that finish on or after it,
            // and an end date keeps events that finish by it.
            if(query.getStartDate() != null) {
                where.add("endtime >= " + query.getStartDate().getTime());
            }
            if(query.getEndDate() != null) {
                where.add("endtime <= " + query.getEndDate().getTime());
            }
        }

        String[] sections = query.getSections();
        // Sections match by substring with LIKE and are ORed, so the section "arts" also matches a
        // stored name such as "arts-and-crafts". SQLite's LIKE ignores ASCII case by default.
        if(sections != null && sections.length > 0) {
            String sectionsWhere = "(";
            ArrayList<String> sqlSections = new ArrayList<String>(sections.length);
            for (String curSection : sections) {
                sqlSections.add("calendar_event_sections.name LIKE ?");
                // Section values go into args before the term's values, which matches their order
                // in the WHERE text because the time clauses use no placeholders.
                args.add("%" + curSection + "%");
            }
            sectionsWhere += TextUtils.join(" OR ", sqlSections.toArray());
            sectionsWhere += ")";

            where.add(sectionsWhere);
        }

        String term = query.getTerm();
        // A term such as jazz binds %jazz% twice, once for title and once for body. A null or
        // empty term adds no filter.
        if(term != null && !term.isEmpty()) {
            where.add("("
                    + "title LIKE ? OR "
                    + "body LIKE ?)");
            args.add("%" + term + "%");
            args.add("%" + term + "%");
        }
        if(where.size() > 0) {
            sql += " WHERE " + TextUtils.join(" AND ", where.toArray()) + " ";
        }

        // Results are ordered by start time and capped at 50 rows, so the 51st and later matches
        // are never returned.
        sql += "ORDER BY starttime";
        sql += " LIMIT 50";

        LOGD(TAG, sql);
        Cursor eventCursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
        if(eventCursor == null) {
            LOGD(TAG, "result empty");
            return CalendarEventsData.EMPTY_SET;
        }

        // moveToFirst on an empty cursor leaves isAfterLast true, so the loop body never runs and
        // an empty list is returned.
        eventCursor.moveToFirst();
        while (!eventCursor.isAfterLast()) {
            // Each event is given this data source, and its sections are not read here;
            // populateSectionsForEvent is what loads them.
            CalendarEvent event = new CalendarEvent(this);

            event.setId(getColumnString(eventCursor, "id"));
            event.setTitle(getColumnString(eventCursor, "title"));
            event.setStartTime(new Date(getColumnLong(eventCursor, "starttime")));
            event.setEndtime(new Date(getColumnLong(eventCursor, "endtime")));
            event.setLast_updated(new Date(getColumnLong(eventCursor, "last_updated")));
            event.setDuration_seconds(getColumnInt(eventCursor, "duration_seconds"));
            event.setSchedule(getColumnString(eventCursor, "schedule"));
            event.setBody(getColumnString(eventCursor, "body"));
            event.setUrl(getColumnString(eventCursor, "url"));
            event.setWebsite(getColumnString(eventCursor, "website"));
            event.setCost(getColumnString(eventCursor, "cost"));
            event.setLatitude(getColumnString(eventCursor, "latitude"));
            event.setLongitude(getColumnString(eventCursor, "longitude"));
            event.setVenue_uuid(getColumnString(eventCursor, "venue_uuid"));
            event.setVenue_logo(getColumnString(eventCursor, "venue_logo"));
            event.setVenue_name(getColumnString(eventCursor, "venue_name"));
            event.setVenue_url(getColumnString(eventCursor, "venue_url"));
            event.setVenue_address(getColumnString(eventCursor, "venue_address"));
            event.setVenue_city(getColumnString(eventCursor, "venue_city"));
            event.setVenue_state(getColumnString(eventCursor, "venue_state"));
            event.setVenue_zip(getColumnString(eventCursor, "venue_zip"));
            event.setVenue_latitude(getColumnString(eventCursor, "venue_latitude"));
            event.setVenue_longitude(getColumnString(eventCursor, "venue_longitude"));
            event.setContact_name(getColumnString(eventCursor, "contact_name"));
            event.setContact_phone(getColumnString(eventCursor, "contact_phone"));
            event.setContact_email(getColumnString(eventCursor, "contact_email"));

            events.add(event);

            eventCursor.moveToNext();
        }
        eventCursor.close();

        LOGD(TAG, "events from query: " + events.size());

        // The query's last logged time becomes the data's date; a query that was never logged
        // gives 0, which is the epoch.
        return new CalendarEventsData(events, new Date(query.getLastLoggedTimestamp(db)));
    }

    /**
     * Appends to the event's existing section list without clearing it. Matching is on the text
     * id, so rows for every start time of that id add their sections.
     */
    public void populateSectionsForEvent(CalendarEvent event) {
        String sql =
                "SELECT calendar_event_sections.name " +
                        "FROM calendar_event_sections " +
                        "JOIN calendar_events on calendar_events._id = calendar_event_sections.calendar_event_id " +
                        "WHERE calendar_events.id = ?";
        Cursor sectionsCursor = db.rawQuery(sql, new String[] { event.getId() });
        if(sectionsCursor != null) {
            sectionsCursor.moveToFirst();
            Integer nameColumn = sectionsCursor.getColumnIndex("name");
            while (!sectionsCursor.isAfterLast()) {
                event.getSections().add(sectionsCursor.getString(nameColumn));
                sectionsCursor.moveToNext();
            }
            sectionsCursor.close();
        }
    }

    public void flushOldData() {
        // With now at noon, an event that ended yesterday and was last updated nine days ago is
        // deleted, while one last updated three days ago stays even though it has ended.
        Date now = new Date();
        // An event is removed only when it has ended and was last updated more than seven days
        // ago. Then query_log entries older than a week before today's midnight go
        // too.
        db.execSQL("DELETE FROM calendar_events" +
                " WHERE endtime < " + now.getTime() +
                " AND last_updated < " + (now.getTime() - DateUtils.WEEK_IN_MILLIS));
        BloxDBQuery.flushOldData(db);
    }

    /**
     * Creates only the event tables; query_log is made by BloxDBQuery.createStorage.
     */
    public void createStorage() {
        // The sections table is dropped first because its rows reference calendar_events.
        db.execSQL("DROP TABLE IF EXISTS calendar_event_sections");
        db.execSQL("DROP TABLE IF EXISTS calendar_events");

        // title and body use NOCASE collation, and times are stored as epoch milliseconds in
        // INTEGER columns.
        String sql =
                "CREATE TABLE calendar_events ( " +
                        "_id INTEGER PRIMARY KEY, " +
                        "id TEXT, " +
                        "title TEXT COLLATE NOCASE, " +
                        "starttime INTEGER, " +
                        "endtime INTEGER, " +
                        "duration_seconds INTEGER, " +
                        "schedule TEXT, " +
                        "body TEXT COLLATE NOCASE, " +
                        "url TEXT, " +
                        "website TEXT, " +
                        "cost TEXT, " +
                        "latitude TEXT, " +
                        "longitude TEXT, " +
                        "venue_uuid TEXT, " +
                        "venue_logo TEXT, " +
                        "venue_name TEXT, " +
                        "venue_url TEXT, " +
                        "venue_address TEXT, " +
                        "venue_city TEXT, " +
                        "venue_state TEXT, " +
                        "venue_zip TEXT, " +
                        "venue_latitude TEXT, " +
                        "venue_longitude TEXT, " +
                        "contact_name TEXT, " +
                        "contact_phone TEXT, " +
                        "contact_email TEXT, " +
                        "last_updated INTEGER)";
        db.execSQL(sql);

        // Section rows link to the internal _id, not the text id, and declare ON DELETE CASCADE on
        // that reference.
        sql =
                "CREATE TABLE calendar_event_sections ( " +
                        "_id INTEGER PRIMARY KEY, " +
                        "calendar_event_id INTEGER REFERENCES calendar_events(_id) ON DELETE CASCADE, " +
                        "name TEXT)";
        db.execSQL(sql);
    }
}
