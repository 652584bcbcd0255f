/*
 * Builds its screen from a WebFragment pointed at the address in the deals_url string resource,
 * and shows the banner ad once the layout is set.
 */
package com.lee.news.activity;

import android.os.Bundle;

import com.lee.news.R;
import com.lee.news.fragment.WebFragment;

/**
 * The deals screen (DEALS sources). The source has no address of its own, so the page comes from
 * the deals_url resource.
 */
public class DealsActivity extends NewsReaderSingleFragmentActivity {

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        mFrag = WebFragment.newInstance(getString(R.string.deals_url));
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);

        showBannerAd();
    }
}
