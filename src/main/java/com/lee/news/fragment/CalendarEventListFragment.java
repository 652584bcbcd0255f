/*
 * Shows a calendar request's events in a list. A background task first publishes what storage
 * holds and then, when the network is up, asks for the latest. The request comes from the fragment
 * arguments and is shared by the title, the item-click handler and the task, so the list and the
 * pager it opens read the same events. The adapter formats each row from the event's venue, city
 * and times.
 */
package com.lee.news.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lee.news.R;
import com.lee.news.db.BloxDataRequest;
import com.lee.news.db.CalendarDataRequest;
import com.lee.news.db.CalendarEventsData;
import com.lee.news.model.CalendarEvent;
import com.lee.news.ui.OnContentListItemClick;
import com.lee.util.DateHelper;
import com.lee.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static com.lee.util.LogUtils.LOGD;

/**
 * Lists the events of a calendar request: first what is stored, then the latest from the network.
 * A tap opens the event in the pager, which reads the same request back from storage.
 */
public class CalendarEventListFragment extends NewsReaderBaseListFragment {
    private static final String TAG = LogUtils.makeLogTag("CalendarEventListFragment");
    private static final String DATA_REQUEST_EXTRA = "dataRequest";

    private CalendarDataRequest dataRequest;
    private EventListAdapter adapter;
    private LoadEventsTask loadTask;

    public static CalendarEventListFragment newInstance(CalendarDataRequest dataRequest) {
        CalendarEventListFragment fragment = new CalendarEventListFragment();
        Bundle args = new Bundle();
        args.putParcelable(DATA_REQUEST_EXTRA, dataRequest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so it is already set when onActivityCreated uses it for the title and
        // the click handler.
        dataRequest = getArguments().getParcelable(DATA_REQUEST_EXTRA);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(dataRequest.getUIName());

        adapter = new EventListAdapter(getActivity());
        setListAdapter(adapter);
        setEmptyText(getString(R.string.calendar_no_events));
        // Keeps the progress view showing until showEvents runs.
        setListShown(false);
        getListView().setOnItemClickListener(new OnContentListItemClick(getActivity(), dataRequest));

        // Network availability is checked only once, here; with no network the task answers from
        // storage alone.
        loadTask = new LoadEventsTask(isNetworkAvailable());
        loadTask.execute();
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no results
            // reach the destroyed fragment's list. The isCancelled check also skips the network
            // request if the cancel comes first.
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    private void showEvents(CalendarEventsData data) {
        // Replaces the whole list rather than merging, because a later answer supersedes the
        // earlier one.
        adapter.clear();
        adapter.addAll(data.getEvents());
        setListShown(true);
    }

    /**
     * Publishes the stored events, then answers the latest. The latest replace the stored ones
     * unless the fetch brought nothing.
     */
    private class LoadEventsTask extends AsyncTask<Void, CalendarEventsData, CalendarEventsData> {
        private final boolean fetchLatest;

        LoadEventsTask(boolean fetchLatest) {
            this.fetchLatest = fetchLatest;
        }

        @Override
        protected CalendarEventsData doInBackground(Void... params) {
            CalendarEventsData cached = dataRequest.request(BloxDataRequest.Mode.CACHED);
            LOGD(TAG, "cached events: " + cached.getEvents().size() + ", fetched " + cached.getLastFetched());
            // onProgressUpdate runs on the main thread, so the stored events appear while the
            // network request is still running.
            publishProgress(cached);
            // Cancellation is checked only between the two requests, so a cancel that comes during
            // the LATEST request does not stop that request.
            if (!fetchLatest || isCancelled()) {
                return cached;
            }
            return dataRequest.request(BloxDataRequest.Mode.LATEST);
        }

        @Override
        protected void onProgressUpdate(CalendarEventsData... cached) {
            // An empty stored set is not shown, so the progress view stays until the final answer
            // instead of briefly showing the empty text.
            if (!cached[0].getEvents().isEmpty()) {
                showEvents(cached[0]);
            }
        }

        @Override
        protected void onPostExecute(CalendarEventsData latest) {
            LOGD(TAG, "latest events: " + latest.getEvents().size());
            // For example, 5 stored and 0 latest keeps the 5. With 0 stored and 0 latest, the
            // adapter is still empty, so the empty text shows.
            if (!latest.getEvents().isEmpty() || adapter.isEmpty()) {
                showEvents(latest);
            }
            // Tracks the request once per load, after the final answer.
            tracker.track(dataRequest);
        }
    }

    /**
     * Rows of title and "venue, city - date, time to time".
     */
    private static class EventListAdapter extends ArrayAdapter<CalendarEvent> {
        /**
         * Kept per adapter, so rows reuse the same formats instead of building new ones for every
         * row.
         */
        private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, MMM d", Locale.US);
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        private final LayoutInflater inflater;

        EventListAdapter(Context context) {
            super(context, R.layout.list_item_calendar_event);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one, and inflates a new row only
            // otherwise.
            View view = convertView != null ? convertView
                    : inflater.inflate(R.layout.list_item_calendar_event, parent, false);
            CalendarEvent event = getItem(position);
            ((TextView) view.findViewById(R.id.event_title)).setText(event.getTitle());
            ((TextView) view.findViewById(R.id.event_details)).setText(details(event));
            return view;
        }

        private String details(CalendarEvent event) {
            StringBuilder details = new StringBuilder();
            if (!TextUtils.isEmpty(event.getVenue_name())) {
                details.append(event.getVenue_name());
            }
            if (!TextUtils.isEmpty(event.getVenue_city())) {
                if (details.length() > 0) {
                    details.append(", ");
                }
                details.append(event.getVenue_city());
            }
            // The dash separates the place from the time only when a place was written, as in
            // "Hall, city - day, 7:30 PM to 9:00 PM", or just "day, All Day".
            if (details.length() > 0) {
                details.append(" - ");
            }
            details.append(dayFormat.format(event.getStartTime()));
            int startSeconds = (int) (event.getStartTime().getTime() / 1000L);
            int endSeconds = (int) (event.getEndtime().getTime() / 1000L);
            if (DateHelper.isAllDay(startSeconds, endSeconds)) {
                details.append(", All Day");
            } else {
                details.append(", ").append(timeFormat.format(event.getStartTime()))
                        .append(" to ").append(timeFormat.format(event.getEndtime()));
            }
            return details.toString();
        }
    }
}
