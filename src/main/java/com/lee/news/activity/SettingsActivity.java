/*
 * Preference screen that inflates the general preferences, plus push preferences when Urban
 * Airship push is enabled. It shows the installed version name and links the feedback and rate
 * entries to their screens. The key constants are public and shared with other activities, such as
 * the interstitial date used by the banner activity. While resumed it listens for changes, and it
 * clears all stored credentials when the e-mail or password is emptied. On stop it passes the
 * screen's values to the push adapter and ends the tracking session.
 */
package com.lee.news.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lee.analytics.AggregateTracker;
import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.util.LogUtils;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.preference.UAPreferenceAdapter;

public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Sign-in keys; onSharedPreferenceChanged removes all three together.
	 */
	public static final String PREF_KEY_USER_EMAIL = "user_email";
	public static final String PREF_KEY_USER_PASSWORD = "user_password";
	public static final String PREF_KEY_USER_SUBSCRIPTION = "user_subscription";

	public static final String PREF_KEY_FEEDBACK_FORM = "feedback_form";
	public static final String PREF_KEY_RATE_APP = "rate_app";
	public static final String PREF_KEY_APP_VERSION = "app_version";
	public static final String PREF_FIRST_LOAD_APPLICATION="first_application_load";
	/**
	 * Holds a day-of-year number written by the banner activity to allow one interstitial a day.
	 */
	public static final String PREF_INTERSTITIAL_DATE="interstitial_date";

	private UAPreferenceAdapter preferenceAdapter;
	private SharedPreferences mSharedPreferences;
	
	private static final String TAG = LogUtils.makeLogTag("SettingsActivity");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSharedPreferences = getPreferenceManager().getSharedPreferences();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AggregateTracker.getInstance().track(new UIViewEvent(SettingsActivity.class, "/settings"));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Preferences exist only from here on, so findPreference and the adapter below must come
		// after this line.
		addPreferencesFromResource(R.xml.preferences);
		AirshipConfigOptions options = UAirship.shared().getAirshipConfigOptions();
		if (options.pushServiceEnabled) {
			addPreferencesFromResource(R.xml.push_preferences);
		}
		
		
		// Stays empty if the package lookup fails, so the summary is blank in that case.
		String app_ver = "";
        try {
			PackageManager pm = this.getPackageManager();
			if (pm != null) {
				PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
				app_ver = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.LOGD(TAG, e.getMessage());
		}
        // preferences.xml must define the app_version key, because the result is used without a
        // null check.
        findPreference(PREF_KEY_APP_VERSION).setSummary(app_ver);


        // Feedback dialog preference
        Preference feedbackButton = findPreference(PREF_KEY_FEEDBACK_FORM);
        // Null-checked, so a preference file without this entry just has no handler.
        if (feedbackButton != null) {
        	feedbackButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SettingsActivity.this, FeedbackActivity.class);
    				startActivity(intent);
					// Returning true marks the click as handled.
					return true;
				}
			});
        }

        // Rate the app dialog preference
        Preference rateButton = findPreference(PREF_KEY_RATE_APP);
        if (rateButton != null) {
        	rateButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					String appPackage = "com.badgerbeat.news";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
					startActivity(intent);
					return true;
				}
			});
        }

		// Built after all preferences are added so it covers the push entries too; onStop depends
		// on it.
		preferenceAdapter = new UAPreferenceAdapter(getPreferenceScreen());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, paired with onPause, so changes made while the screen is
		// paused are not handled here.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AggregateTracker.getInstance().startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop, so push settings take effect when the user leaves the screen.
		preferenceAdapter.applyUrbanAirshipPreferences();
		AggregateTracker.getInstance().endSession(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(PREF_KEY_USER_EMAIL) || key.equals(PREF_KEY_USER_PASSWORD)) {
			// A removed key reads as the "" default, so deleting a value also counts as emptying
			// it.
			if (sharedPreferences.getString(key, "").isEmpty()) {
				// clear all stored user credentials once either one is emptied
				sharedPreferences.edit().remove(PREF_KEY_USER_EMAIL)
										.remove(PREF_KEY_USER_PASSWORD)
										.remove(PREF_KEY_USER_SUBSCRIPTION)
										.commit();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The action-bar home button enabled in onCreate just closes the screen.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
}
