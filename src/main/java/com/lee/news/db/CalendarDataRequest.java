/*
 * Describes one calendar fetch, either a category or a search query, that can be passed between
 * Android components as a Parcelable and run later with request(mode). Running it routes to
 * loadCalendarCategory or searchCalendar. In LATEST mode these fetch from the network through
 * CalendarEventsLoader and write the results through the shared CalendarEventsDataSource; in every
 * mode they answer from the local database. The static preload refreshes every configured category
 * on a background thread at most once per six hours, tracked in the shared lastPreload field, and
 * prunes old data afterward.
 */
package com.lee.news.db;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lee.news.NewsApplication;
import com.lee.news.config.CalendarCategory;
import com.lee.news.config.TNConfig;
import com.lee.news.io.CalendarEventsLoader;
import com.lee.news.model.CalendarEvent;
import com.lee.util.DateHelper;
import com.lee.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.lee.util.LogUtils.LOGD;

public class CalendarDataRequest extends BloxDataRequest implements Parcelable {
    private static final String TAG = LogUtils.makeLogTag("CalendarDataRequest");
    /**
     * Finish time of the last completed preload, shared by all requests. It is null until a
     * preload finishes, so the first call made while connected always preloads.
     */
    private static Date lastPreload;

    private static CalendarEventsDataSource calendarEventsDataSource;
    /**
     * For the public constructors, exactly one of category and query is non-null, and requestType
     * says which.
     */
    private final RequestType requestType;
    private final CalendarCategory category;
    private final CalendarEventsQuery query;

    private CalendarDataRequest() {
        this.requestType = null;
        this.category = null;
        this.query = null;
    }

    public CalendarDataRequest(CalendarCategory category) {
        this.requestType = RequestType.CATEGORY;
        this.category = category;
        this.query = null;
    }
    public CalendarDataRequest(CalendarEventsQuery query) {
        this.requestType = RequestType.QUERY;
        this.query = query;
        this.category = null;
    }

    /**
     * The empty result stamped with the current date is kept only if requestType matches neither
     * case; otherwise the chosen loader's result replaces it.
     */
    public CalendarEventsData request(Mode mode) {
        CalendarEventsData data = new CalendarEventsData(new ArrayList<CalendarEvent>(), new Date());

        switch(requestType) {
            case CATEGORY:
                LOGD(TAG, "loadCalendarCategory");
                data = loadCalendarCategory(this.category, mode);
                break;
            case QUERY:
                LOGD(TAG, "searchCalendar");
                data = searchCalendar(this.query, mode);
                break;
        }

        return data;
    }

    public boolean isQuery() {
        return (this.requestType == RequestType.QUERY);
    }

    public String getUIName() {
        return (this.requestType == RequestType.CATEGORY) ? this.category.getName() : "Search results";
    }

    public String getQueryTerm() {
        String term = null;
        if(isQuery()) {
            term = query.getTerm();
        }
        return term;
    }

    public String getTrackerName() {
        return (this.requestType == RequestType.CATEGORY) ? this.category.getSectionName() : "calendarsearch";
    }

    /* ======================== impl ======================== */
    public static void preload(final List<TNConfig.TNCalendarCategory> calendarCategories) {
        Context context = NewsApplication.getContext();
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        // Preloads only with an active connection and only when the last preload finished more
        // than 1000 * 60 * 60 * 6 = 21,600,000 ms ago. Because lastPreload is set only when a run
        // finishes, a call made while a run is still going starts another one.
        if(isConnected && (lastPreload == null || lastPreload.getTime() < (System.currentTimeMillis() - (1000 * 60 * 60 * 6)))) {
            Log.i("android-news", "preloading events");
            Runnable r = new Runnable() {
                public void run() {
                    // Each config category becomes a CalendarCategory built from its title and
                    // path, and is loaded in LATEST mode, one after another on this thread.
                    for(TNConfig.TNCalendarCategory category : calendarCategories) {
                        loadCalendarCategory(new CalendarCategory(category.getTitle(), category.getPath()), Mode.LATEST);
                    }
                    Log.i("android-news", "preloading of events is done");

                    // lastPreload is set to the finish time, and only after every category has
                    // loaded.
                    lastPreload = new Date();
                    CalendarEventsDataSource dataSource = getDataSource();
                    dataSource.flushOldData();
                }
            };

            new Thread(r).start();
        } else {
            Log.d("android-news", "Not preloading events");
        }
    }

    /**
     * Lazily caches the process-wide instance. getInstance is itself synchronized, so concurrent
     * first calls still receive the same object.
     */
    private static CalendarEventsDataSource getDataSource() {
        if(calendarEventsDataSource == null) {
            calendarEventsDataSource = CalendarEventsDataSource.getInstance();
        }
        return calendarEventsDataSource;
    }

    protected static CalendarEventsData loadCalendarCategory(CalendarCategory category, Mode mode) {
        String[] sections = new String[1];
        sections[0] = category.getSectionName();

        CalendarEventsQuery.Builder queryBuilder = new CalendarEventsQuery.Builder()
                .inSections(sections);

        // Records whether the happening-now branch was taken, which later lets an empty network
        // result still be stored and searched.
        boolean happeningNow = false;
        CalendarEventsQuery query;
        // "happening-now" and "general" use the happening-now query; all other sections
        // match events ending on or after the start of today
        if(category.getSectionName().equals("happening-now") || category.getSectionName().equals("general")) {
            happeningNow = true;
            // This query comes from a fresh builder, so it carries no section, and search filters
            // it by time alone across all sections.
            query = new CalendarEventsQuery.Builder().
                    happeningNow().
                    build();
        } else {
            query = queryBuilder
                    .startTime(DateHelper.getStartOfToday())
                    .build();
        }
        // Outside LATEST mode no network call is made, and the answer comes only from what is
        // already stored.
        if (mode == Mode.LATEST) {
            // go to network
            CalendarEventsLoader loader = new CalendarEventsLoader();
            ArrayList<CalendarEvent> events = loader.loadSection(category.getSectionName());
            // bail if null, or if it's an empty list and no magic criteria (e.g. happeningnow)
            if (events == null || (events.size() == 0 && !happeningNow)) {
                LOGD(TAG, "empty");
                return CalendarEventsData.EMPTY_SET;
            }
            // An empty list reaches this point only for happening-now; the query is then still
            // logged, so its fetch time moves to now even though no events are added.
            LOGD(TAG, "events: " + events.size());
            // write everything to storage, then re-load from storage at the end of this func call.
            getDataSource().insertEventsMatchingQuery(query, events);
        }

        return getDataSource().search(query);
    }

    protected static CalendarEventsData searchCalendar(CalendarEventsQuery query, Mode mode) {
        if (mode == Mode.LATEST) {
            // go to network
            CalendarEventsLoader loader = new CalendarEventsLoader();
            // Unlike a category load, an empty search result always returns EMPTY_SET, so nothing
            // is logged and the stored cache is not read.
            ArrayList<CalendarEvent> events = loader.search(query);
            // if it's an empty list or null, bail here
            if (events == null || events.size() == 0) {
                LOGD(TAG, "empty");
                return CalendarEventsData.EMPTY_SET;
            }
            LOGD(TAG, "events: " + events.size());
            // The search query itself is logged, so a later search() on it reports this fetch
            // time.
            getDataSource().insertEventsMatchingQuery(query, events);
        }

        return getDataSource().search(query);
    }

    /* ======================== Parcelable ======================== */

    private enum RequestType {
        CATEGORY, QUERY
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CalendarDataRequest createFromParcel(Parcel parcel) {
            return new CalendarDataRequest(parcel);
        }

        public CalendarDataRequest[] newArray(int size) {
            return new CalendarDataRequest[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them: the request type's name, then the
     * single parcelable it selects. Changing one side without the other misreads the parcel.
     */
    public CalendarDataRequest(Parcel parcel) {
        this.requestType = RequestType.valueOf(parcel.readString());

        if (this.requestType == RequestType.CATEGORY) {
            this.category = parcel.readParcelable(CalendarCategory.class.getClassLoader());
            this.query = null;
        } else {
            this.query = parcel.readParcelable(CalendarEventsQuery.class.getClassLoader());
            this.category = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // An enum's toString gives the constant name here, which RequestType.valueOf in the Parcel
        // constructor turns back into the same constant.
        parcel.writeString(this.requestType.toString());

        if (this.requestType == RequestType.CATEGORY) {
            parcel.writeParcelable(this.category, 0);
        } else {
            parcel.writeParcelable(this.query, 0);
        }
    }
}
