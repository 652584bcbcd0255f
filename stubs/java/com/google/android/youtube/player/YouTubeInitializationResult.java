// Stand-in for the YouTube Android Player API (it needs the YouTube app, which is not here):
// why a player could not be made. The stand-in's player is always made, so none is ever given.
package com.google.android.youtube.player;

/**
 * Why a player could not be made.
 */
public enum YouTubeInitializationResult {
}
