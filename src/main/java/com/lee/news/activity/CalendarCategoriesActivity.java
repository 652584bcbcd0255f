/*
 * Builds a list screen from the calendar categories of the loaded config. The fragment reads the
 * categories once its activity exists, shows one title per row and keeps the list, so a tapped
 * row's position picks the matching category. A tap passes that category's title and path on as a
 * CalendarCategory extra. Each return to the screen reports a view of /calendarCategories.
 */
package com.lee.news.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.config.CalendarCategory;
import com.lee.news.config.TNConfig;
import com.lee.news.fragment.NewsReaderBaseListFragment;

import java.util.List;

/**
 * Lists the calendar categories of the config; a tap lists that category's events in
 * CalendarEventListActivity.
 */
public class CalendarCategoriesActivity extends NewsReaderSingleFragmentActivity {

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        // The launching source's name becomes the title when one is given; otherwise the title
        // stays as it is.
        if (getIntent().hasExtra("contentSourceName")) {
            setTitle(getIntent().getStringExtra("contentSourceName"));
        }
        mFrag = new CategoryListFragment();
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);

        showBannerAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported in onResume, so coming back from an event list counts as another view.
        tracker.track(new UIViewEvent(CalendarCategoriesActivity.class, "/calendarCategories"));
    }

    /**
     * One row per configured category, by its title.
     */
    public static class CategoryListFragment extends NewsReaderBaseListFragment {
        private List<TNConfig.TNCalendarCategory> categories;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Kept in a field because the rows are added in the same order, so row positions match
            // this list's indices.
            categories = getApplication().getTnConfigData().getCalendarCategories();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
            for (TNConfig.TNCalendarCategory category : categories) {
                adapter.add(category.getTitle());
            }
            setListAdapter(adapter);
        }

        @Override
        public void onListItemClick(ListView listView, View view, int position, long id) {
            // The position indexes the list directly, e.g. the third row opens categories.get(2).
            TNConfig.TNCalendarCategory category = categories.get(position);
            Intent intent = new Intent(getActivity(), CalendarEventListActivity.class);
            intent.putExtra("calendarCategory", new CalendarCategory(category.getTitle(), category.getPath()));
            startActivity(intent);
        }
    }
}
