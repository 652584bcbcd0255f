/*
 * Base activity that adds analytics sessions and daily UX tips on top of the sliding-menu
 * activity. Tip state lives in one private preferences file: a boolean per tip records that it was
 * seen, and a shared tipDay holds the day of year when any tip was last shown. Every tip check
 * refuses on the day stored in tipDay, which limits tips to one per day. The first launch opens
 * the sidebar as its tip, and showNextTip walks the tip map and then the rate dialog. A session
 * starts in onStart and ends in onStop.
 */
package com.lee.news.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.lee.analytics.AggregateTracker;
import com.lee.analytics.Tracker;
import com.lee.analytics.events.UIViewEvent;
import com.lee.news.NewsApplication;
import com.lee.news.config.UxTipsPreferences;
import com.lee.news.fragment.TipDialogFragment;
import com.lee.util.LogUtils;
import com.lee.util.RateThisApp;

import java.util.Calendar;
import java.util.Set;

/**
 *
 * - Handles the first time use case of the drawer.
 * - Can display a UX tip each day.  After it's been seen it won't be seen again.
 *
 */
public class NewsReaderSlidingActivity extends SherlockSlidingFragmentActivity {

    private static final String TAG = LogUtils.makeLogTag("NewsReaderSlidingActivity");
	protected NewsApplication application;
	protected Tracker tracker;
	/**
	 * Set in onCreate and read in onPostCreate, so the menu is opened only after creation has
	 * finished.
	 */
	private boolean openSidebar = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.LOGD(TAG, "on create");
		application = (NewsApplication)getApplication();
		tracker = AggregateTracker.getInstance();

		SharedPreferences uxPrefs = getSharedPreferences("LeeNewsTips", Context.MODE_PRIVATE);

		// Opening the sidebar counts as the day's tip. It is skipped if another tip already showed
		// today, and once shown it is flagged so it never opens by itself again.
		if (!uxTipSeenOrTipSeenToday("sidebarEverOpened")) {
			updateTipSeenDay();
			openSidebar = true;
			uxPrefs.edit().putBoolean("sidebarEverOpened", true).commit();
		}
		
		LogUtils.LOGD(TAG, "on create end");
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (openSidebar) {
            // open the sliding menu shortly after creation
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted with a 50 ms delay, so this runs after onPostCreate has returned.
                    getSlidingMenu().showMenu();
                }
			}
            , 50);
		}
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		AggregateTracker.getInstance().startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AggregateTracker.getInstance().endSession(this);
	}

	/**
	 * True if this tip was ever seen or any tip was shown today; with tipDay 120 and today 120,
	 * even an unseen tip returns true.
	 */
	private boolean uxTipSeenOrTipSeenToday(String uxTipPref) {
		Calendar c = Calendar.getInstance(); 
		int curDay = c.get(Calendar.DAY_OF_YEAR);
		
		SharedPreferences uxPrefs = getSharedPreferences("LeeNewsTips" , Context.MODE_PRIVATE);
		int tipDay = uxPrefs.getInt("tipDay", -1);
		boolean uxTipSeen = uxPrefs.getBoolean(uxTipPref, false);
		if (curDay == tipDay || uxTipSeen) {
			return true;
		} else {
			return false;
		}
	}
	
	private void updateTipSeenDay() {
		Calendar c = Calendar.getInstance(); 
		int curDay = c.get(Calendar.DAY_OF_YEAR);
		
		SharedPreferences uxPrefs = getSharedPreferences("LeeNewsTips" , Context.MODE_PRIVATE);
		uxPrefs.edit().putInt("tipDay", curDay).commit();
	}
	
	/**
	 * The first tip shown sets tipDay to today, so every later check in this loop and the rate
	 * check return true, giving at most one tip per call.
	 */
	protected void showNextTip() {
		Set<String> keys = UxTipsPreferences.uxTipMap.keySet();		
			
		for(String key:keys) {
			showTipIfNotSeen(key);
		}
		// the rate dialog is handled separately from the tip map
		if (!uxTipSeenOrTipSeenToday("rateThisApp")) {
			RateThisApp.onStart(this);
			// The tracking events are recorded only when the dialog was actually shown.
			if (RateThisApp.showRateDialogIfNeeded(this)) {
				tracker.track(new UIViewEvent(NewsReaderSlidingActivity.class, "/RateThisApp/"));
				tracker.trackCustomEvent("Tips", "RateThisApp", "DialogShown");
			}
			// update it so the dialog won't be shown again today	
			updateTipSeenDay();
		}
	}
	
	private void showTipIfNotSeen(String uxTipPref) {
		String tipText = UxTipsPreferences.uxTipMap.get(uxTipPref);
		
		// A missing or empty tip text is skipped without using up the day.
		if (!uxTipSeenOrTipSeenToday(uxTipPref) && tipText != null && tipText.length() > 0) {
			updateTipSeenDay();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Any earlier dialog with the "uxtip" tag is removed in the same transaction, and the
			// back-stack entry lets Back undo the transaction.
			Fragment prev = getSupportFragmentManager().findFragmentByTag("uxtip");
			if (prev != null) {
			    ft.remove(prev);
			}
			ft.addToBackStack(null);

			// Create and show the dialog.
			TipDialogFragment uxTipFragment = TipDialogFragment.newInstance(uxTipPref, UxTipsPreferences.uxTipMap.get(uxTipPref));
			uxTipFragment.show(ft, "uxtip");
		}
	}		
}
