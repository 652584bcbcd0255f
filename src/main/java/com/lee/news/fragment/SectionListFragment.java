/*
 * Section lists are filled by BloxSyncService. onRefresh makes a fresh random token, puts it on
 * the intent from createSyncIntent and starts the service. The receiver, registered only between
 * onResume and onPause, passes on just the broadcasts carrying that same token. Subclasses change
 * what is synced by overriding createSyncIntent, and how results are handled by overriding
 * onSyncEvent; SearchListFragment does both.
 */
package com.lee.news.fragment;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.lee.news.R;
import com.lee.news.config.TNConfig;
import com.lee.news.provider.NewsReaderContract.Sections;
import com.lee.news.sync.BloxSyncService;

import java.util.UUID;

/**
 * Lists the stored content of one section. A refresh asks BloxSyncService to sync the section
 * under a new sync token, and the fragment listens for that token's sync events while resumed.
 */
public class SectionListFragment extends ContentListFragment {

	private static final String TAG = makeLogTag("SectionListFragment");

	private static final String SECTION_HASH_EXTRA = "sectionHash";

	private String sectionHash;
	/**
	 * Token of the latest sync asked for; set on the refresh timer's thread as well.
	 */
	private volatile String syncToken;

	/**
	 * Broadcasts from older refreshes, or from other lists' syncs, carry a different token and are
	 * dropped here, so only the latest request's events reach onSyncEvent.
	 */
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String token = intent.getStringExtra(BloxSyncService.EXTRA_SYNC_TOKEN);
			if (token == null || !token.equals(syncToken)) {
				return;
			}
			String syncEvent = intent.getStringExtra(BloxSyncService.EXTRA_SYNC_EVENT);
			LOGD(TAG, "sync event: " + syncEvent);
			onSyncEvent(syncEvent);
		}
	};

	public static SectionListFragment newInstance(String sectionHash, String adUnit, String title, String deepPushTitle) {
		SectionListFragment fragment = new SectionListFragment();
		Bundle args = new Bundle();
		args.putString(SECTION_HASH_EXTRA, sectionHash);
		// The content uri is derived from the hash, so the rows listed are the ones the sync for
		// this hash fills.
		args.putString(CONTENT_URI_EXTRA, Sections.buildContentDirUri(sectionHash).toString());
		args.putString(AD_ID_EXTRA, adUnit);
		args.putString(CONTENT_LIST_TITLE_EXTRA, title);
		args.putString(DEEP_PUSH_TITLE_EXTRA, deepPushTitle);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sectionHash = getArguments().getString(SECTION_HASH_EXTRA);
	}

	@Override
	public void onResume() {
		// The receiver is registered on the activity, and onPause must unregister it from that
		// same activity.
		getActivity().registerReceiver(syncReceiver, new IntentFilter(BloxSyncService.ACTION_SYNC_EVENT));
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(syncReceiver);
	}

	@Override
	protected void onRefresh(boolean forceRefresh) {
		Activity activity = getActivity();
		// With no activity there is no context to start the service, so the refresh is dropped and
		// the previous token stays in force.
		if (activity == null) {
			return;
		}
		// A new token per refresh means events from any earlier sync that is still running no
		// longer match from this point on.
		syncToken = UUID.randomUUID().toString();
		LOGD(TAG, "refreshing section " + sectionHash + ", token " + syncToken);

		Intent intent = createSyncIntent(activity);
		intent.putExtra(BloxSyncService.EXTRA_SYNC_TOKEN, syncToken);
		intent.putExtra(BloxSyncService.EXTRA_MANUAL_SYNC, forceRefresh);
		activity.startService(intent);
	}

	/**
	 * The sync that fills the section's rows.
	 */
	protected Intent createSyncIntent(Context context) {
		Intent intent = new Intent(context, BloxSyncService.class);
		intent.setAction(BloxSyncService.ACTION_SYNC_SECTION);
		intent.putExtra(BloxSyncService.EXTRA_SECTION_HASH, sectionHash);
		return intent;
	}

	/**
	 * Hears an event of this list's latest sync: a sync_error tells the user.
	 */
	protected void onSyncEvent(String syncEvent) {
		// The Toast needs the activity as its context, so when there is none the error goes
		// unreported.
		if (BloxSyncService.MESSAGE_SYNC_ERROR.equals(syncEvent) && getActivity() != null) {
			Toast.makeText(getActivity(), R.string.section_sync_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Tracks the configured content source of the section; sections not in the menu (e.g. search
	 * results) have none and are not tracked.
	 */
	@Override
	protected void trackPageView() {
		if (getActivity() == null) {
			return;
		}
		// The content source is looked up by hash in the app's config on each call. A hash not in
		// the config gives null, and then nothing is tracked.
		TNConfig.TNNavContentSource contentSource = getApplication().getTnConfigData().getContentSourceByHash(sectionHash);
		if (contentSource != null) {
			tracker.track(contentSource);
		}
	}
}
