/*
 * Runs a fixed setup order in onCreate. The subclass's onPreInit picks mFrag, then the layout and
 * the behind view are set, the two fragments are added on a first start only, and onPostInit runs
 * last. Subclasses work through the two hooks and the showBannerAd helpers, which place the banner
 * against content_frame. The home button is routed to onHomePressed.
 */
package com.lee.news.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;
import com.lee.news.R;
import com.lee.news.fragment.NavigationFragment;
import com.lee.util.LogUtils;

/**
 * A screen of one fragment, mFrag, which the subclass picks in onPreInit. The fragment sits above
 * the bottom banner, and the side menu (NavigationFragment) is the sliding menu's behind view.
 */
public abstract class NewsReaderSingleFragmentActivity extends NewsReaderBottomBannerActivity {

    private static final String TAG = LogUtils.makeLogTag("NewsReaderSingleFragmentActivity");

    /**
     * Must be set by onPreInit, since on a first start it is committed into content_frame.
     */
    protected Fragment mFrag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.LOGD(TAG, "on create");

        // Called before any layout exists, so a subclass can set its title and fragment here but
        // must not look up views.
        onPreInit(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);
        setBehindContentView(R.layout.menu_frame);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A screen restored from saved state gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            // commit is asynchronous, so the two fragments are not yet attached when onPostInit
            // runs just after.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, mFrag)
                    .replace(R.id.menu_frame, NavigationFragment.newInstance())
                    .commit();
        }

        onPostInit(savedInstanceState);
        LogUtils.LOGD(TAG, "on create end");
    }

    /**
     * Runs before the layout is set; the subclass sets mFrag here.
     */
    protected abstract void onPreInit(Bundle savedInstanceState);

    /**
     * Runs once the layout, with its banner_frame, is set.
     */
    protected void onPostInit(Bundle savedInstanceState) {
    }

    /**
     * The home button leaves the screen unless a subclass does otherwise.
     */
    protected void onHomePressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onHomePressed();
            return true;
        }
        // Any other item is left to the base class, whose answer is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * content_frame is the layout's fragment container, which the banner is placed against.
     */
    protected void showBannerAd() {
        showBannerAd(R.id.content_frame);
    }

    protected void showBannerAd(String adUnit) {
        showBannerAd(R.id.content_frame, adUnit);
    }
}
