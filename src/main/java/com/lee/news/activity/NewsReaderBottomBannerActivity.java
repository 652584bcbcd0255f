/*
 * Adds ads on top of the sliding-menu activity: a banner inside banner_frame, and an interstitial
 * in a custom dialog at most once per calendar day. Boolean resources read in onCreate enable each
 * kind. Both use the configured ad URL, and the banner can add a suffix supplied by the subclass.
 * The show and load methods create the ad views on demand, so the lifecycle callbacks null-check
 * them before resuming, pausing or destroying. Loading is asynchronous: the listeners reveal the
 * banner frame, or build and show the interstitial dialog, only after an ad has loaded.
 */
package com.lee.news.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lee.news.R;
import com.lee.util.AdsHelper;
import com.lee.util.LogUtils;

import java.util.Calendar;

public class NewsReaderBottomBannerActivity extends NewsReaderSlidingActivity {
	private static final String TAG = LogUtils.makeLogTag("NewsReaderBottomBannerActivity");
	/**
	 * Read from bool resources; when false, the matching show method does nothing.
	 */
	boolean showBannerAds, showInterstitialAds;
	private PublisherAdView mPublisherAdView;
	String mAdUrl;
	private PublisherAdView mPublisherInterstitialAd;
	private Dialog interstitialDialog;
	/**
	 * Last suffix given to showBannerAd, kept so that refreshBannerAd and the banner listener use
	 * the same URL.
	 */
	private String adUrlAppend = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.LOGD(TAG,"on create");
		
		// Must run before any showBannerAd or showInterstitialAd call, since those read these
		// fields.
		showBannerAds=getResources().getBoolean(R.bool.show_banner_ads);
		showInterstitialAds=getResources().getBoolean(R.bool.show_interstitial_ads);
		mAdUrl = getString(R.string.conf_google_adURL);
		

		LogUtils.LOGD(TAG,"on create end");
	}
	
	@Override
	public void onResume() {
		// Resume the AdView.
		super.onResume();
		if (mPublisherAdView != null)
			mPublisherAdView.resume();
		
		if (mPublisherInterstitialAd != null)
			mPublisherInterstitialAd.resume();
	}

	@Override
	public void onPause() {
		// Pause the AdView.
		if (mPublisherAdView != null)
			mPublisherAdView.pause();
		
		if (mPublisherInterstitialAd != null)
			mPublisherInterstitialAd.pause();				

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Destroy the AdView.
		if (mPublisherAdView != null)
			mPublisherAdView.destroy();

		if (mPublisherInterstitialAd != null)
			mPublisherInterstitialAd.destroy();
		
		if (interstitialDialog != null && interstitialDialog.isShowing()) {
			interstitialDialog.dismiss();
		}
		super.onDestroy();
	}
	
	protected void showBannerAd(int contentFrame) {
		showBannerAd(contentFrame, "");
	}	
	
	/**
	 * An empty suffix keeps the previous one: a call with suffix X followed by the one-argument
	 * overload still requests mAdUrl + X.
	 */
	protected void showBannerAd(int contentFrame, String _adUrlAppend) {
		if (!_adUrlAppend.isEmpty())
			adUrlAppend = _adUrlAppend;
		
		if (showBannerAds) {
			AdsHelper.TNAdHandler adHandler = new AdsHelper.TNAdHandler(this, AdsHelper.BANNER_AD_KEY, mAdUrl + adUrlAppend);
			mPublisherAdView = adHandler.getAdView();

			RelativeLayout bannerLayout = (RelativeLayout) findViewById(R.id.banner_frame);
			bannerLayout.addView(mPublisherAdView);
			// The frame becomes visible only when the listener reports a loaded ad.
			mPublisherAdView.setAdListener(new BannerAdListener());
			mPublisherAdView.loadAd(adHandler.getAdRequest());
		}

	}
	
	/**
	 * Reuses the existing view with a fresh request, and does nothing until showBannerAd has
	 * created that view.
	 */
	protected void refreshBannerAd() {
		if (mPublisherAdView != null) {
			AdsHelper.TNAdHandler adHandler = new AdsHelper.TNAdHandler(this, AdsHelper.BANNER_AD_KEY, mAdUrl + adUrlAppend);
			mPublisherAdView.loadAd(adHandler.getAdRequest());
		}
	}
	
	/**
	 * Returns true when an interstitial load was started, not when one was displayed; the ad
	 * appears later through InterstitialAdListener.
	 */
	protected boolean showInterstitialAd() {
		boolean showInterstitial = false;
		
		Calendar c = Calendar.getInstance(); 
		int curDay = c.get(Calendar.DAY_OF_YEAR);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The -1 default never equals a real day of year (1 to 366), so the first call on a fresh
		// install loads an ad.
		int savedDay = settings.getInt(SettingsActivity.PREF_INTERSTITIAL_DATE, -1);
		
		if (showInterstitialAds && curDay != savedDay) {
			loadInterstitialAd();

			// store current day of year so the interstitial is shown at most once a day
			SharedPreferences.Editor editor = settings.edit();
			// The day is saved as soon as loading starts, so a load that later fails still uses up
			// that day.
			editor.putInt(SettingsActivity.PREF_INTERSTITIAL_DATE, curDay);
			editor.commit();
			showInterstitial = true;
		}

		return showInterstitial;
	}
	
	private void loadInterstitialAd() {
		AdsHelper.TNAdHandler adHandler = new AdsHelper.TNAdHandler(this, AdsHelper.INTERSTITIAL_AD_KEY, mAdUrl);
		mPublisherInterstitialAd = adHandler.getAdView();
		mPublisherInterstitialAd.setAdListener(new InterstitialAdListener());
		mPublisherInterstitialAd.loadAd(adHandler.getAdRequest());
	}

	/**
	 * Runs from the listener after a load, when mPublisherInterstitialAd is already set; the
	 * dialog is kept in a field so onDestroy can dismiss it if still showing.
	 */
	private void displayInterstitialAd() {
		interstitialDialog = new Dialog(this, R.style.ThemeDialogCustom);
		interstitialDialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
		interstitialDialog.setContentView(R.layout.include_interstitial_ad);
		interstitialDialog.setCancelable(true);

		ImageButton closeBtn = (ImageButton) interstitialDialog.findViewById(R.id.closeInterstitial);
		closeBtn.setVisibility(View.VISIBLE);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interstitialDialog.dismiss();
			}
		});

		LinearLayout mAdFrame = (LinearLayout) interstitialDialog.findViewById(R.id.interstitial_frame);
		mAdFrame.addView(mPublisherInterstitialAd);
		interstitialDialog.show();
	}
	
	/**
	 * Hides the whole frame, while BannerAdListener sets it back to visible when an ad loads.
	 */
	protected void hideBanner() {
		RelativeLayout bannerLayout = (RelativeLayout) findViewById(R.id.banner_frame);
		bannerLayout.setVisibility(View.GONE);
	}
	
	public void setBannerColorBlack() {
		setBannerColor(Color.BLACK);
	}
	
	public void setBannerColorWhite() {
		setBannerColor(Color.WHITE);
	}
	
	private void setBannerColor(int color) {
		RelativeLayout bannerLayout = (RelativeLayout) findViewById(R.id.banner_frame);
		bannerLayout.setBackgroundColor(color);
	}
	
	/**
	 * Passes the same key and URL used for the banner request to the shared listener base before
	 * adding its own visibility step.
	 */
	private class BannerAdListener extends AdsHelper.NewsReaderAdListener {
		
		public BannerAdListener() {
			super(AdsHelper.BANNER_AD_KEY, mAdUrl + adUrlAppend);
		}
		
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			findViewById(R.id.banner_frame).setVisibility(View.VISIBLE);
		}
	}	
	
	private class InterstitialAdListener extends AdsHelper.NewsReaderAdListener {
		
		InterstitialAdListener() {
			super(AdsHelper.INTERSTITIAL_AD_KEY, mAdUrl);
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			displayInterstitialAd();
		}
	}
}
