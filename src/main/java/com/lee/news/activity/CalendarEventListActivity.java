/*
 * Chooses which calendar event list to show and hosts it in a single fragment. onPreInit builds a
 * CalendarDataRequest from saved state, or else from a category or query in the intent, or else
 * from a default "Happening Now" category, and passes it to CalendarEventListFragment.
 * onSaveInstanceState stores that request so a recreated activity reuses it.
 */
package com.lee.news.activity;

import android.os.Bundle;

import com.lee.news.config.CalendarCategory;
import com.lee.news.db.CalendarDataRequest;
import com.lee.news.db.CalendarEventsQuery;
import com.lee.news.fragment.CalendarEventListFragment;

public class CalendarEventListActivity extends NewsReaderSingleFragmentActivity
{
    private CalendarDataRequest dataRequest;

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        // Saved state takes priority over the intent: if a bundle exists but lacks "dataRequest",
        // the intent extras are not read and the default below is used.
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains("dataRequest")) {
                dataRequest = savedInstanceState.getParcelable("dataRequest");
            }
        }
        else if (getIntent().hasExtra("calendarCategory")) {
            CalendarCategory calendarCategory = getIntent().getExtras().getParcelable("calendarCategory");
            if (calendarCategory != null)
                dataRequest = new CalendarDataRequest(calendarCategory);
        }
        else if (getIntent().hasExtra("calendarQuery")) {
            CalendarEventsQuery calendarQuery = getIntent().getExtras().getParcelable("calendarQuery");
            if (calendarQuery != null)
                dataRequest = new CalendarDataRequest(calendarQuery);
        }
        // Reached when no source produced a request, including when a parcelable was null; only
        // this default path preloads the calendar categories from the app config.
        if (dataRequest == null) {
            dataRequest = new CalendarDataRequest(new CalendarCategory("Happening Now", "happening-now"));
            CalendarDataRequest.preload(application.getTnConfigData().getCalendarCategories());
        }
        mFrag = CalendarEventListFragment.newInstance(dataRequest);
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);

        showBannerAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("dataRequest", dataRequest);
    }
}
