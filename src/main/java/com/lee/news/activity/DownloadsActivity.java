/*
 * Puts a new ReadingListFragment in the single-fragment screen and, after the layout is set, shows
 * the banner ad below it.
 */
package com.lee.news.activity;

import android.os.Bundle;

import com.lee.news.fragment.ReadingListFragment;

/**
 * The reading list screen (READING_LIST sources): the saved articles.
 */
public class DownloadsActivity extends NewsReaderSingleFragmentActivity {

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        mFrag = ReadingListFragment.newInstance();
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);

        showBannerAd();
    }
}
