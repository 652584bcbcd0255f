/*
 * Shows one page per content item and turns page changes into id callbacks. initPagerWithContent
 * builds the adapter, and both the page listener and selectItemById read item ids from it;
 * setListener names who hears of selections. Until initPagerWithContent has run, selectItemById
 * does nothing and no selection is reported.
 */
package com.lee.news.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.lee.news.model.BloxContent;
import com.lee.util.LogUtils;

import java.util.List;

/**
 * Pages through a list of content items, one page per item (BloxPagerAdapter). Items are picked
 * by id, and each page the user moves to is reported to the listener with its item's id.
 */
public class BloxContentViewPager extends ViewPager {

    private static final String TAG = LogUtils.makeLogTag("BloxContentViewPager");

    /**
     * Told of each page selected, with its position and the id of its item.
     */
    public interface BloxContentViewPagerListener {
        void onContentSelected(int position, String id);
    }

    private BloxPagerAdapter pagerAdapter;
    private BloxContentViewPagerListener listener;

    public BloxContentViewPager(Context context) {
        this(context, null);
    }

    public BloxContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered once, here, so it covers every page change for the view's whole life. It
        // reads the adapter and listener fields when it is called, so later calls to
        // initPagerWithContent or setListener take effect without registering again.
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Either field may still be null when the pager moves, and the count check skips a
                // position the current adapter does not have.
                if (listener != null && pagerAdapter != null && position < pagerAdapter.getCount()) {
                    listener.onContentSelected(position, pagerAdapter.getItemBloxContentId(position));
                }
            }
        });
    }

    /**
     * Replaces the pages with one for each item of content; the first page shows.
     */
    public void initPagerWithContent(FragmentManager fm, List<BloxContent> content) {
        // Each call builds a new adapter over the given list instead of updating the old one, so
        // the pages are replaced, not merged.
        pagerAdapter = new BloxPagerAdapter(fm, content);
        setAdapter(pagerAdapter);
    }

    /**
     * Moves to the page of the item with this id. A null id or one not in the pager leaves the
     * page as it is.
     */
    public void selectItemById(String id) {
        if (pagerAdapter == null || id == null) {
            return;
        }
        // Scans in page order, so with duplicate ids the first page holding the id wins; false
        // makes the move a jump rather than a scroll.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (id.equals(pagerAdapter.getItemBloxContentId(i))) {
                setCurrentItem(i, false);
                return;
            }
        }
        LogUtils.LOGW(TAG, "no page for item " + id);
    }

    public void setListener(BloxContentViewPagerListener listener) {
        this.listener = listener;
    }
}
