/*
 * Loads one content item's image ids through a CursorLoader, copies them into a list and gives
 * that list to a new pager adapter on each load. Each page builds an ImageViewFragment for its id.
 * The current page index is kept in position: it starts from the extras or the saved state,
 * follows every swipe, is saved together with the item id, and is applied again after each load.
 * Every page change also refreshes the banner ad, which is shown on a black banner.
 */
package com.lee.news.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;

import com.lee.news.R;
import com.lee.news.fragment.ImageViewFragment;
import com.lee.news.provider.NewsReaderContract;
import com.lee.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipes through the images of one item (extra currentItemId) full size, one ImageViewFragment a
 * page, starting at the image at place position (extra position) among the item's images.
 */
public class ImageSwipeViewActivity extends NewsReaderBottomBannerActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag("ImageSwipeViewActivity");

    public static final String EXTRA_CURRENT_ITEM_ID = "currentItemId";
    public static final String EXTRA_POSITION = "position";

    /**
     * Cursor column indices follow PROJECTION.
     */
    private interface ContentImagesQuery {
        /**
         * The column order matters, because IMAGE_UUID is the index of image_uuid in this array.
         */
        String[] PROJECTION = {
                "_id",
                "image_uuid",
        };

        int IMAGE_UUID = 1;
    }

    /**
     * Read in onCreate; it decides which item's images the loader queries.
     */
    private String contentId;
    private int position;
    private ViewPager imagePager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_swipe_view);

        // Saved state and the launching intent use the same keys.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // On a first start the intent must carry extras: with neither saved state nor extras,
        // state is null and this line throws.
        contentId = state.getString(EXTRA_CURRENT_ITEM_ID);
        // With no position given, the first image (0) is shown.
        position = state.getInt(EXTRA_POSITION, 0);

        imagePager = (ViewPager) findViewById(R.id.image_pager);
        imagePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Updated on every swipe, so that onSaveInstanceState and a later reload both
                // return to the page the user is on.
                position = i;
                refreshBannerAd();
            }
        });

        setBannerColorBlack();
        showBannerAd(R.id.image_pager);

        // Loader id 0 with no arguments. onCreateLoader reads contentId from the field, so the
        // field has to be set before this call.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_CURRENT_ITEM_ID, contentId);
        outState.putInt(EXTRA_POSITION, position);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // In image_priority order, the order the gallery grid shows them in.
        return new CursorLoader(this, NewsReaderContract.Content.buildImagesDirUri(contentId),
                ContentImagesQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor images) {
        List<String> imageIds = new ArrayList<String>();
        // Rewinds before reading, since the loader may deliver the same cursor again after it was
        // already read to its end.
        images.moveToPosition(-1);
        while (images.moveToNext()) {
            // The ids keep the cursor's row order, so page i shows the image of row i.
            imageIds.add(images.getString(ContentImagesQuery.IMAGE_UUID));
        }
        LogUtils.LOGD(TAG, imageIds.size() + " images for " + contentId);
        // Rebuilt on every load; the page shown is kept.
        int current = position;
        imagePager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), imageIds));
        // false makes the pager jump to the page without the scroll animation.
        imagePager.setCurrentItem(current, false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Built on the fixed adapter, so a restored image page reads its saved state with the app's
     * class loader.
     */
    private static class ImagePagerAdapter extends FixedFragmentStatePagerAdapter {

        /**
         * Not copied; each load makes a new list and a new adapter, so the list never changes
         * under the adapter.
         */
        private final List<String> imageIds;

        ImagePagerAdapter(FragmentManager fm, List<String> imageIds) {
            super(fm);
            this.imageIds = imageIds;
        }

        @Override
        public Fragment getItem(int i) {
            // A new fragment is made on each call; the state adapter saves and restores pages that
            // leave the pager's window.
            return ImageViewFragment.newInstance(imageIds.get(i));
        }

        @Override
        public int getCount() {
            return imageIds.size();
        }
    }
}
