/*
 * Static holder of one Volley queue: init creates and starts it, and getInstance hands it to
 * callers that add requests.
 */
package com.lee.news.sync;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lee.util.LogUtils;

/**
 * Holds the app's one Volley request queue, created by init when the application starts. Sync
 * requests and feedback posts share it.
 */
public class RequestQueueManager {

    private static final String TAG = LogUtils.makeLogTag("RequestQueueManager");

    /**
     * Static, so one queue is shared by every caller in the process.
     */
    private static RequestQueue mRequestQueue;

    private RequestQueueManager() {
    }

    /**
     * Creates and starts the queue. Calling it again stops the earlier queue, so its worker threads
     * do not linger.
     */
    public static void init(Context context) {
        if (mRequestQueue != null) {
            // The old queue is stopped before the reference is replaced.
            mRequestQueue.stop();
        }
        // Using the application context keeps the queue from holding on to an Activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        LogUtils.LOGD(TAG, "request queue started");
    }

    /**
     * Null until init has run.
     */
    public static RequestQueue getInstance() {
        return mRequestQueue;
    }
}
