/*
 * Base list fragment with the same visibility hooks and periodic refresh as
 * NewsReaderBaseFragment. Here onCreate stores only the shared tracker. The scheduler calls
 * onRefresh(false) one second after each resume and then every 600 seconds until onPause shuts it
 * down.
 */
package com.lee.news.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lee.analytics.AggregateTracker;
import com.lee.news.NewsApplication;
import com.lee.news.interfaces.FragmentVisibility;
import com.lee.util.LogUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NewsReaderBaseListFragment extends SherlockListFragment implements FragmentVisibility {
  private static final String TAG = LogUtils.makeLogTag("NewsReaderBaseListFragment");
  protected AggregateTracker tracker;
  /**
   * Holds the last hint, so onInvisible fires only on a visible-to-invisible change.
   */
  protected boolean fragmentVisible;
  private ScheduledThreadPoolExecutor mTimer;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LogUtils.LOGD(TAG, "on create");

    tracker = AggregateTracker.getInstance();

    LogUtils.LOGD(TAG, "on create end");
  }

  @Override
  public void setUserVisibleHint(final boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if (isVisibleToUser) {
      // Called on every true hint, even when already visible.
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
    // Stops the scheduler left from an earlier resume so only one is running.
    if (mTimer != null) {
      mTimer.shutdownNow();
    }

    mTimer = new ScheduledThreadPoolExecutor(1);
    mTimer.scheduleAtFixedRate(new Runnable() {
      public void run() {
        // Runs on the executor thread, not the UI thread.
        onRefresh(false);
      }
    }, 1, 600, TimeUnit.SECONDS);
  }

  public void onPause() {
    if (mTimer != null) {
      // shutdownNow also interrupts a refresh that is running.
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
