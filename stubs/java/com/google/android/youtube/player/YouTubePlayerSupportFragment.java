// Stand-in for the YouTube Android Player API (it needs the YouTube app, which is not here): a
// support fragment whose "player" shows a plain placeholder naming the video, and records
// what it is told (cue, pause) instead of playing anything.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a video: a placeholder naming the video cued in the player that initialize hands out.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView placeholder;
    private PlaceholderPlayer player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        placeholder = new TextView(getActivity());
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.BLACK);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setTextSize(18);
        placeholder.setText("YouTube video");
        if (player != null) {
            player.show();
        }
        return placeholder;
    }

    @Override
    public void onDestroyView() {
        placeholder = null;
        super.onDestroyView();
    }

    /**
     * Makes the player and hands it to the listener (the key is not checked).
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        player = new PlaceholderPlayer();
        // The listener is called before initialize returns and never gets onInitializationFailure,
        // unlike the real fragment, which reports later, once the YouTube service answers, and can
        // fail.
        listener.onInitializationSuccess(this, player, false);
    }

    private class PlaceholderPlayer implements YouTubePlayer {
        String videoId;
        String state;

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            state = "cued";
            show();
        }

        /** The placeholder never plays. */
        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public void pause() {
            state = "paused";
            show();
        }

        void show() {
            if (placeholder != null && videoId != null) {
                placeholder.setText("YouTube video " + videoId + "\n(" + state + ")");
            }
        }
    }
}
