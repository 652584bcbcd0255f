/*
 * Shows one YouTube video in a player fragment, reports it to the tracker when the fragment
 * becomes visible to the user, and pauses it when it stops being visible. The video comes in
 * through the arguments set by newInstance and survives recreation through the saved state.
 * onViewCreated starts player setup, and a successful setup stores the player for onInvisible to
 * pause later. A visibility flag makes sure only a visible-to-hidden change pauses playback.
 */
package com.lee.news.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.lee.analytics.AggregateTracker;
import com.lee.analytics.Tracker;
import com.lee.news.R;
import com.lee.news.model.YouTubeVideo;

/**
 * Fragment that plays a Youtube video.
 */
public class BloxYoutubeFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener  {

	protected YouTubeVideo youTubeVideo;
	protected Tracker tracker;
	private boolean fragmentVisible;
	private YouTubePlayer mPlayer;

	public static BloxYoutubeFragment newInstance(YouTubeVideo youTubeVideo) {
		BloxYoutubeFragment f = new BloxYoutubeFragment();
		Bundle args = new Bundle();
		// The "youTubeVideo" key must match the one read in onCreate and written in
		// onSaveInstanceState.
		args.putSerializable("youTubeVideo", youTubeVideo);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = AggregateTracker.getInstance();
		// Saved state takes priority over the arguments when the fragment is recreated.
		if (savedInstanceState != null) {
			// restore
			youTubeVideo = (YouTubeVideo) savedInstanceState.getSerializable("youTubeVideo");
		}
		else {
			youTubeVideo = (YouTubeVideo) getArguments().getSerializable("youTubeVideo");	
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initialize(getResources().getString(R.string.release_google_api_key), this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("youTubeVideo", youTubeVideo);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			/*
			 * If it gains the visibility.
			 */
			onVisible();
		}
		else {
			/*
			 * If it loses the visibility.
			 */
			if (fragmentVisible) {
				// Pausing only follows a real visible-to-hidden change, while onVisible runs on
				// every true hint.
				onInvisible();
			}
		}
		/*
		 * Retain the state.
		 */
		fragmentVisible = isVisibleToUser;
	}
	
	/**
	 * Tracks the Video ID only when the user selects a video.
	 */
	protected void onVisible() {
		tracker.track(youTubeVideo);
	}
	
	/**
	 * Pause the playback when the user moves away.
	 */
	protected void onInvisible() {
		/*
		 * Pause the playback. (Not stop)
		 */
		if (mPlayer != null && mPlayer.isPlaying()) {
			// mPlayer stays null until setup succeeds, so hiding the fragment earlier does
			// nothing.
			mPlayer.pause();
		}
	}


	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		// Every failure result shows the same message.
		Toast.makeText(getActivity(), "Please install the Youtube app on your device ", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		mPlayer = player;
		// cueVideo loads the video without starting it, and a restored player keeps its own state.
		if (!wasRestored) {
			player.cueVideo(youTubeVideo.getVideoID());
		}
	}
	
}
