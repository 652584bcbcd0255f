/*
 * Wraps another list adapter so that its rows appear under a title row at position 0 and, when the
 * show_ads_in_stack resource flag is on, with a banner ad row inserted at position 5. The two
 * position-mapping methods translate between outer positions and the wrapped adapter's positions,
 * and every per-row callback first checks for the header or ad row and otherwise delegates with
 * the translated index. An observer on the wrapped adapter keeps mValid and this adapter's change
 * notifications in step with it. The ad row owns a single live ad view, which the lifecycle
 * methods at the end pause, resume and destroy.
 */
package com.lee.news.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lee.news.R;
import com.lee.util.AdsHelper;
import com.lee.util.LogUtils;

public class BloxContentHeaderAdAdapter extends BaseAdapter {
    private static final String TAG = LogUtils.makeLogTag("BloxContentHeaderAdAdapter");

    private ListAdapter mBaseAdapter;
    private Context mContext;
    /**
     * While false, getCount reports zero rows; only the observer registered in the constructor
     * changes it.
     */
    private boolean mValid = true;
    private PublisherAdView mPublisherAdView;
    private String mListTitle;

    private String mAdUrl;
    private boolean mShowBannerAd;

    /**
     * Outer position of the ad row; with the header at 0, outer rows 1 to 4 show wrapped items 0
     * to 3 before the ad.
     */
    private int AD_IN_THE_STACK_OFFSET = 5;
    private int HEADER_OFFSET = 0;

    private LayoutInflater mLayoutInflater;

    public BloxContentHeaderAdAdapter(Context context, ListAdapter baseAdapter, String listTitle, String adID) {
        mContext = context;

        // The ad unit id is the configured base string with adID appended, or the base string
        // alone when adID is null or empty.
        mAdUrl = context.getString(R.string.conf_google_adURL);
        mShowBannerAd = context.getResources().getBoolean(R.bool.show_ads_in_stack);
        mListTitle = listTitle;
        if(!TextUtils.isEmpty(adID)){
            mAdUrl += adID;
        }

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBaseAdapter = baseAdapter;
        // A change re-checks emptiness, so the list collapses to zero rows when the wrapped
        // adapter empties, and an invalidation always hides every row.
        mBaseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mValid = !mBaseAdapter.isEmpty();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                mValid = false;
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Adds one for the header, then one more at or past the ad slot; for example, wrapped 3 gives
     * 4, but wrapped 4 gives 5, which is bumped to 6 to skip the ad.
     */
    public int positionToPartitionedPosition(int position) {
        int partitionedPosition = position + 1;
        if(mShowBannerAd && partitionedPosition >= AD_IN_THE_STACK_OFFSET) {
            partitionedPosition ++;
        }
        return partitionedPosition;
    }

    /**
     * Inverse of positionToPartitionedPosition, giving -1 for the header or ad row; for example,
     * outer 6 gives 5, then 4 because it lies past the ad, while outer 4 gives 3.
     */
    public int partitionedPositionToPosition(int partitionedPosition) {
        int position = partitionedPosition - 1;
        if(!isHeaderPosition(partitionedPosition) && !isAdPosition(partitionedPosition)){
            if(mShowBannerAd && partitionedPosition > AD_IN_THE_STACK_OFFSET) {
                position--;
            }
        }
        else {
            position = -1; //HeaderPosition or AdPosition
        }
        return position;
    }

    private boolean isHeaderPosition(int position) {
        return position == HEADER_OFFSET;
    }

    public boolean isAdPosition(int position) {
        return mShowBannerAd && (position == AD_IN_THE_STACK_OFFSET);
    }

    @Override
    public int getCount() {
        // The header is only counted when the wrapped adapter has rows, and the ad only once the
        // total reaches the ad slot. With 3 items there are 4 rows and no ad; with 4 items the 5
        // rows become 6, and the ad is the last row at position 5.
        int count = mBaseAdapter.getCount();
        if(count > 0) {
            count++;
        }
        if(mShowBannerAd && count >= AD_IN_THE_STACK_OFFSET) {
            count++;
        }
        return mValid ? count : 0;
    }

    @Override
    public Object getItem(int position) {
        // The header and ad rows have no backing item, so null is returned for them after a
        // warning.
        Object item = null;
        if(isHeaderPosition(position)) {
            LogUtils.LOGW(TAG, "Why am I getting item on header");
        } else if (isAdPosition(position)) {
            LogUtils.LOGW(TAG, "Why am I getting item on ad");
        } else {
            item = mBaseAdapter.getItem(partitionedPositionToPosition(position));
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Header and ad rows share the id Integer.MAX_VALUE rather than one from the wrapped
        // adapter.
        return (isHeaderPosition(position) || isAdPosition(position)) ? Integer.MAX_VALUE : mBaseAdapter.getItemId(partitionedPositionToPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        // The wrapped adapter's view types keep their own numbers from 0, the header takes the
        // last extra type and the ad the one before it; with ads off, only the header type is
        // added.
        return isHeaderPosition(position)
                ? getViewTypeCount() - 1
                : isAdPosition(position)
                    ? getViewTypeCount() - 2
                    : mBaseAdapter.getItemViewType(partitionedPositionToPosition(position));
    }

    @Override
    public boolean isEnabled(int position) {
        // The header can't be tapped, and the ad row can; this is also why areAllItemsEnabled
        // returns false.
        return isHeaderPosition(position)
                ? false
                : isAdPosition(position)
                    ? true
                    : mBaseAdapter.isEnabled(partitionedPositionToPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return mBaseAdapter.getViewTypeCount() + (mShowBannerAd ? 2 : 1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return mBaseAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Reports the wrapped adapter's emptiness, not whether getCount is zero.
        return mBaseAdapter.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        RelativeLayout mAdLayout;
        if(isHeaderPosition(position)) {
            TextView stackHeader = null;
            // A recycled TextView is reused; otherwise a list-separator-styled TextView is built.
            if (convertView != null && convertView instanceof TextView) {
                stackHeader = (TextView) convertView;
            } else {
                stackHeader = new TextView(mContext, null, android.R.attr.listSeparatorTextViewStyle);
            }
            stackHeader.setText(mListTitle);
            view = stackHeader;
        } else if (isAdPosition(position)) {
            if (convertView != null && convertView instanceof RelativeLayout) {
                mAdLayout = (RelativeLayout) convertView;
            } else {
                mAdLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.list_item_ad_in_the_stack, parent, false);
            }
            // A new ad view is created, added into the ad_view container and loaded on every bind
            // of the ad row. The one before it is destroyed and taken out, and only the latest one
            // is kept in mPublisherAdView.
            if (mPublisherAdView != null) {
                mPublisherAdView.destroy();
            }
            // The handler supplies the ad view, its listener and the request for the in-stack
            // placement under this adapter's ad unit id.
            AdsHelper.TNAdHandler adHandler = new AdsHelper.TNAdHandler(mContext, AdsHelper.AD_IN_THE_STACK_KEY, mAdUrl);
            mPublisherAdView = adHandler.getAdView();
            RelativeLayout adView = (RelativeLayout) mAdLayout.findViewById(R.id.ad_view);
            // Clears the earlier ad from a recycled container so that it holds only the new view.
            adView.removeAllViews();
            adView.addView(mPublisherAdView);

            mPublisherAdView.setAdListener(adHandler.getBaseAdListenerInstance());
            mPublisherAdView.loadAd(adHandler.getAdRequest());
            view = mAdLayout;
        } else {
            // The convertView is passed through so that the wrapped adapter can recycle its own
            // rows.
            view = mBaseAdapter.getView(partitionedPositionToPosition(position), convertView, parent);
        }
        return view;
    }

    /**
     * Pause, resume and destroy act only on the most recently bound ad view and do nothing before
     * any ad row has been shown.
     */
    public void onPause(){
        if(mPublisherAdView != null) {
            mPublisherAdView.pause();
        }
    }

    public void onResume(){
        if(mPublisherAdView != null) {
            mPublisherAdView.resume();
        }
    }

    public void onDestroy(){
        if(mPublisherAdView != null) {
            mPublisherAdView.destroy();
        }
    }
}
