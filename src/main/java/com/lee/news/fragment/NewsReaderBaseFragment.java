/*
 * Base fragment for the news screens. onCreate stores the application, the shared tracker and
 * whether the device maker is Amazon. setUserVisibleHint is turned into onVisible and onInvisible
 * hooks, with onInvisible sent only when the fragment was visible before. While the fragment is
 * resumed, a single-thread scheduler calls onRefresh(false) one second after resume and then every
 * 300 seconds. onPause stops that scheduler. Subclasses override the empty hooks.
 */
package com.lee.news.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.lee.analytics.AggregateTracker;
import com.lee.news.NewsApplication;
import com.lee.news.interfaces.FragmentVisibility;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class NewsReaderBaseFragment extends SherlockFragment implements FragmentVisibility {
    protected NewsApplication newsApp;
    protected AggregateTracker tracker;
    /**
     * Holds the last hint; it starts false, so an initial invisible hint calls nothing.
     */
    protected boolean fragmentVisible;
    private ScheduledThreadPoolExecutor mTimer;

    protected boolean isAmazon;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        newsApp = (NewsApplication) getActivity().getApplication();
        tracker = AggregateTracker.getInstance();
        // Exact, case-sensitive match on the manufacturer string.
        isAmazon = android.os.Build.MANUFACTURER.equals("Amazon");
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Called on every true hint, even when the fragment is already visible.
            onVisible();
        } else {
            if (fragmentVisible) {
                onInvisible();
            }
        }
        fragmentVisible = isVisibleToUser;
    }

    @Override
    public void onVisible() {

    }

    @Override
    public void onInvisible() {

    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        // Stops any scheduler left from an earlier resume so only one is running.
        if (mTimer != null) {
            mTimer.shutdownNow();
        }

        mTimer = new ScheduledThreadPoolExecutor(1);
        mTimer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // Runs on the executor thread, not the UI thread.
                onRefresh(false);
            }
        }, 1, 300, TimeUnit.SECONDS);
    }

    public void onPause() {
        // shutdownNow also interrupts a refresh that is running.
        if (mTimer != null) {
            mTimer.shutdownNow();
        }
        super.onPause();
    }

    protected void onRefresh(boolean forceRefresh) { }

    protected NewsApplication getApplication() {
        return (NewsApplication) getActivity().getApplication();
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null result means there is no active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
