/*
 * Fills the single-fragment screen with a new BusinessFragment and, once the layout is in place,
 * shows the banner ad under it.
 */
package com.lee.news.activity;

import android.os.Bundle;

import com.lee.news.fragment.BusinessFragment;

/**
 * The business screen (BUSINESS sources): local offers, quick searches and the places search of
 * BusinessFragment.
 */
public class BusinessActivity extends NewsReaderSingleFragmentActivity {

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        mFrag = BusinessFragment.newInstance();
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        // The base call runs first, so its setup is done before the banner is added.
        super.onPostInit(savedInstanceState);

        showBannerAd();
    }
}
