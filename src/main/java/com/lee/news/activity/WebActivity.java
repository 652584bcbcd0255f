/*
 * Looks up the content source by the title in the launching intent and opens a WebFragment at that
 * source's address. It then shows the banner with the source's own ad unit and reports the source
 * to the trackers.
 */
package com.lee.news.activity;

import android.os.Bundle;

import com.lee.news.config.TNConfig;
import com.lee.news.fragment.WebFragment;

/**
 * Shows the page of a web section (WEB_MOBILE or WEB_PLAIN), the source named in the launching
 * intent, at the address the source gives.
 */
public class WebActivity extends NewsReaderSingleFragmentActivity {

    public static final String CONTENT_SOURCE_NAME = "contentSourceName";

    private TNConfig.TNNavContentSource selectedContentSource;

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        String sourceName = getIntent().getStringExtra(CONTENT_SOURCE_NAME);
        // With no name the lookup is skipped and the source stays null, which leads to the error
        // below.
        if (sourceName != null) {
            selectedContentSource = application.getTnConfigData().getContentSourceByTitle(sourceName);
        }
        if (selectedContentSource == null) {
            String error = "WebActivity: no content source named " + sourceName;
            tracker.trackError(error, false);
            // Reported first, then thrown, so the screen never opens without a source; onPostInit
            // can therefore use the source unchecked.
            throw new Error(error);
        }
        mFrag = WebFragment.newInstance(selectedContentSource.getUrl(this));
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);

        showBannerAd(selectedContentSource.getGoogleAdUnit());
        tracker.track(selectedContentSource);
    }
}
