// Stand-in for Google Play services ads (needs Google Play services on a device): the listener
// an ad view reports its events to. Every event does nothing unless overridden.
package com.google.android.gms.ads;

/**
 * Receives the events of one ad view.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
