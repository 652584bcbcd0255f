package com.lee.news.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.db.CalendarEventsQuery;
import com.lee.news.fragment.NewsReaderBaseFragment;
import com.lee.util.DateHelper;

/**
 * A form to search events by words. The results, upcoming events holding the words, are listed in
 * CalendarEventListActivity.
 */
public class CalendarEventSearchActivity extends NewsReaderSingleFragmentActivity {

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        if (getIntent().hasExtra("contentSourceName")) {
            setTitle(getIntent().getStringExtra("contentSourceName"));
        }
        mFrag = new SearchFormFragment();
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
     * The words field and its search button; the keyboard's search key searches too.
     */
    public static class SearchFormFragment extends NewsReaderBaseFragment {
        private EditText searchText;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_calendar_search, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            searchText = (EditText) view.findViewById(R.id.calendar_search_text);
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search();
                        return true;
                    }
                    return false;
                }
            });
            Button searchButton = (Button) view.findViewById(R.id.calendar_search_button);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search();
                }
            });
        }

        /**
         * Does nothing while the field holds no words.
         */
        private void search() {
            String term = searchText.getText().toString().trim();
            if (term.isEmpty()) {
                return;
            }
            tracker.trackCustomEvent("Calendar", "CalendarSearchExecuted", term);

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
