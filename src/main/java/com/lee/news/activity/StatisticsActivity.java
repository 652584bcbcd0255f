/*
 * Builds its screen from a WebFragment pointed at the address in the statistics_url string
 * resource, and shows the banner ad once the layout is set.
 */
package com.lee.news.activity;

import android.os.Bundle;

import com.lee.news.R;
import com.lee.news.fragment.WebFragment;

/**
 * The statistics screen (STATISTICS sources). The source has no address of its own, so the page
 * comes from the statistics_url resource.
 */
public class StatisticsActivity extends NewsReaderSingleFragmentActivity {

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        mFrag = WebFragment.newInstance(getString(R.string.statistics_url));
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);

        showBannerAd();
    }
}
