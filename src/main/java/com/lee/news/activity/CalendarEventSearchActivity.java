/*
 * Wraps a SearchFormFragment whose onSearch turns the words into a CalendarEventsQuery and opens
 * CalendarEventListActivity with it as the calendarQuery extra. The search is reported as a custom
 * event before the list opens. Every return to the form counts as a view of /calendarSearch.
 */
package com.lee.news.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.db.CalendarEventsQuery;
import com.lee.news.fragment.SearchFormFragment;
import com.lee.util.DateHelper;

/**
 * A form to search events by words. The results, upcoming events holding the words, are listed in
 * CalendarEventListActivity.
 */
public class CalendarEventSearchActivity extends NewsReaderSingleFragmentActivity {

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        // Titled with the launching source's name when the intent carries one.
        if (getIntent().hasExtra("contentSourceName")) {
            setTitle(getIntent().getStringExtra("contentSourceName"));
        }
        mFrag = new EventSearchForm();
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);

        showBannerAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.track(new UIViewEvent(CalendarEventSearchActivity.class, "/calendarSearch"));
    }

    /**
     * The form: a search lists the upcoming events holding the words.
     */
    public static class EventSearchForm extends SearchFormFragment {
        @Override
        protected int getHintId() {
            return R.string.calendar_search_hint;
        }

        @Override
        protected void onSearch(String term) {
            // The search words themselves go to the trackers as the indicator.
            tracker.trackCustomEvent("Calendar", "CalendarSearchExecuted", term);

            // The words and the start time from DateHelper.getStartOfToday travel together as one
            // query object, passed whole as a single extra.
            CalendarEventsQuery query = new CalendarEventsQuery.Builder()
                    .withTerm(term)
                    .startTime(DateHelper.getStartOfToday())
                    .build();
            Intent intent = new Intent(getActivity(), CalendarEventListActivity.class);
            intent.putExtra("calendarQuery", query);
            startActivity(intent);
        }
    }
}
