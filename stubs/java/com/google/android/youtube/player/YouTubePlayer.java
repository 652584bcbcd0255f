// Stand-in for the YouTube Android Player API (it needs the YouTube app, which is not here):
// the player a YouTubePlayerSupportFragment hands out, with the calls the app makes.
package com.google.android.youtube.player;

/**
 * Plays videos in the view of the fragment that made it.
 */
public interface YouTubePlayer {

    /** Loads the video, ready to play, without starting it. */
    void cueVideo(String videoId);

    boolean isPlaying();

    /** Stops playing where the video is, keeping the place. */
    void pause();

    /** What players are asked for from (the fragment). */
    interface Provider {
    }

    /** Told whether a player could be made. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
