/*
 * Search results are shown through SectionListFragment's machinery. newInstance reuses its
 * arguments with the section hash "search_" + query and adds the raw query, and createSyncIntent
 * swaps the section sync for a search sync. Once a complete or error event sets emptyText, that
 * event and every later cursor load show the empty message whenever the adapter has no rows.
 */
package com.lee.news.fragment;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.makeLogTag;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.sync.BloxSyncService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The results of an article search, listed like a section: BloxSyncService SYNC_SEARCH fills the
 * section "search_" + query from the feeder search, and the list shows that section's rows. When
 * the search ends without any row, the list says so instead of loading forever.
 */
public class SearchListFragment extends SectionListFragment {

	private static final String TAG = makeLogTag("SearchListFragment");

	private static final String SEARCH_QUERY_EXTRA = "searchQuery";

	private String searchQuery;
	private String emptyText;

	public static SearchListFragment newInstance(String query, String title) {
		SearchListFragment f = new SearchListFragment();
		// Borrowing the parent's Bundle keeps its keys (section hash, content uri, title) in one
		// place; the ad unit and deep push title are null here.
		Bundle args = SectionListFragment.newInstance("search_" + query, null, title, null).getArguments();
		args.putString(SEARCH_QUERY_EXTRA, query);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchQuery = getArguments().getString(SEARCH_QUERY_EXTRA);
	}

	/**
	 * Runs the search again (also from the periodic refresh and the refresh menu item).
	 */
	@Override
	protected Intent createSyncIntent(Context context) {
		String searchUrl;
		try {
			// The query is URL-encoded and appended to the search postfix, so "city hall" goes out
			// as "city+hall". The raw query travels separately as EXTRA_SEARCH_QUERY.
			searchUrl = getString(R.string.feeder_prefix) + getString(R.string.article_search_postfix)
					+ URLEncoder.encode(searchQuery, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not reached in practice.
			throw new AssertionError(e);
		}
		LOGD(TAG, "searching: " + searchUrl);
		Intent intent = new Intent(context, BloxSyncService.class);
		intent.setAction(BloxSyncService.ACTION_SYNC_SEARCH);
		intent.putExtra(BloxSyncService.EXTRA_SEARCH_QUERY, searchQuery);
		intent.putExtra(BloxSyncService.EXTRA_SEARCH_URL, searchUrl);
		return intent;
	}

	/**
	 * A finished search with no rows shows search_no_results, a failed one no_internet.
	 */
	@Override
	protected void onSyncEvent(String syncEvent) {
		if (BloxSyncService.MESSAGE_SYNC_COMPLETE.equals(syncEvent)) {
			emptyText = getString(R.string.search_no_results);
		} else if (BloxSyncService.MESSAGE_SYNC_ERROR.equals(syncEvent)) {
			emptyText = getString(R.string.no_internet);
		} else {
			// Other events change nothing.
			return;
		}
		showEmptyResult();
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
		// emptyText stays null until a complete or error event arrives, so an empty adapter shows
		// nothing different before the search ends. listShown, the parent's flag, is set alongside
		// setListShown.
		if (emptyText != null && mAdapter.isEmpty()) {
			setEmptyText(emptyText);
			listShown = true;
			setListShown(true);
		}
	}
}
