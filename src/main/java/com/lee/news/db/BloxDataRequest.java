/*
 * Declares the common Parcelable base for item requests, and the Mode enum that chooses between
 * answering from storage alone and fetching from the network first.
 */
package com.lee.news.db;

import android.os.Parcelable;

/**
 * Base of the requests that screens hand each other (in Intents and saved state) to ask for a set
 * of items. Mode says whether to answer from local storage alone or to fetch the latest first.
 */
public abstract class BloxDataRequest implements Parcelable {

    public enum Mode {
        /** Answer from local storage only, without going to the network. */
        CACHED,
        /** Fetch from the network and store, then answer from local storage. */
        LATEST
    }
}
