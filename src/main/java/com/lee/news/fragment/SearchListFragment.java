package com.lee.news.fragment;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.makeLogTag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.provider.NewsReaderContract.Sections;
import com.lee.news.sync.BloxSyncService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * The results of an article search, listed like a section: BloxSyncService SYNC_SEARCH fills the
 * section "search_" + query from the feeder search, and the list shows that section's rows. When
 * the search ends without any row, the list says so instead of loading forever.
 */
public class SearchListFragment extends ContentListFragment {

	private static final String TAG = makeLogTag("SearchListFragment");

	private static final String SEARCH_QUERY_EXTRA = "searchQuery";

	private String searchQuery;
	private String syncToken;
	private String emptyText;
	private BroadcastReceiver syncReceiver;

	public static SearchListFragment newInstance(String query, String title) {
		SearchListFragment f = new SearchListFragment();
		Bundle args = new Bundle();
		args.putString(CONTENT_URI_EXTRA, Sections.buildContentDirUri("search_" + query).toString());
		args.putString(CONTENT_LIST_TITLE_EXTRA, title);
		args.putString(SEARCH_QUERY_EXTRA, query);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchQuery = getArguments().getString(SEARCH_QUERY_EXTRA);
		syncToken = UUID.randomUUID().toString();
		syncReceiver = new SyncEventReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(syncReceiver, new IntentFilter(BloxSyncService.ACTION_SYNC_EVENT));
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(syncReceiver);
		super.onPause();
	}

	/**
	 * Runs the search again (also from the periodic refresh and the refresh menu item).
	 */
	@Override
	protected void onRefresh(boolean manualRefresh) {
		String searchUrl;
		try {
			searchUrl = getString(R.string.feeder_prefix) + getString(R.string.article_search_postfix)
					+ URLEncoder.encode(searchQuery, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		LOGD(TAG, "searching: " + searchUrl);
		Intent intent = new Intent(getActivity(), BloxSyncService.class);
		intent.setAction(BloxSyncService.ACTION_SYNC_SEARCH);
		intent.putExtra(BloxSyncService.EXTRA_SEARCH_QUERY, searchQuery);
		intent.putExtra(BloxSyncService.EXTRA_SEARCH_URL, searchUrl);
		intent.putExtra(BloxSyncService.EXTRA_SYNC_TOKEN, syncToken);
		intent.putExtra(BloxSyncService.EXTRA_MANUAL_SYNC, manualRefresh);
		getActivity().startService(intent);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		super.onLoadFinished(cursorLoader, cursor);
		// A reload after the search ended must not bring the progress back over an empty list.
		showEmptyResult();
	}

	@Override
	protected void trackPageView() {
		tracker.track(new UIViewEvent(SearchListFragment.class, "/search/" + searchQuery));
	}

	private void showEmptyResult() {
		if (emptyText != null && mAdapter.isEmpty()) {
			setEmptyText(emptyText);
			listShown = true;
			setListShown(true);
		}
	}

	/**
	 * Hears how this list's search went: a finished search with no rows shows search_no_results,
	 * a failed one no_internet.
	 */
	private class SyncEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!syncToken.equals(intent.getStringExtra(BloxSyncService.EXTRA_SYNC_TOKEN))) {
				return;
			}
			String event = intent.getStringExtra(BloxSyncService.EXTRA_SYNC_EVENT);
			if (BloxSyncService.MESSAGE_SYNC_COMPLETE.equals(event)) {
				emptyText = getString(R.string.search_no_results);
			} else if (BloxSyncService.MESSAGE_SYNC_ERROR.equals(event)) {
				emptyText = getString(R.string.no_internet);
			} else {
				return;
			}
			showEmptyResult();
		}
	}
}
