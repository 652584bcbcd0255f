/*
 * Adapts an in-memory list of content objects to a ListView, adding an optional ad row.
 * contentPosition maps every row position to a list index, skipping the ad row, and getCount,
 * getItem and getView all go through it. Content rows are recycled and every view is reset on each
 * bind. The ad row is built once and then kept. The host passes its lifecycle on to the ad through
 * resumeAd, pauseAd and destroyAd.
 */
package com.lee.news.ui;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lee.news.R;
import com.lee.news.model.BaseContent;
import com.lee.news.model.BloxContent;
import com.lee.util.AdsHelper;
import com.lee.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.ocpsoft.prettytime.PrettyTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists content objects (rather than provider rows) in rows like the section list: thumbnail,
 * headline and prologue. When show_ads_in_stack is true and the list holds at least
 * AD_IN_THE_STACK_OFFSET (4) items, a banner ad sits at that position and the later items move
 * down by one. getItem gives the content object, or null for the ad row.
 */
public class BloxContentListAdapter extends BaseAdapter {
    private static final String TAG = LogUtils.makeLogTag("BloxContentListAdapter");

    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_AD = 1;

    /**
     * Row index of the ad, and also the smallest list size that gets an ad.
     */
    private int AD_IN_THE_STACK_OFFSET = 4;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts empty so the count and position methods work before setContentList.
     */
    private List<? extends BaseContent> mContentList = new ArrayList<BaseContent>();

    private boolean mShowBannerAd;
    private String mAdUrl;
    private RelativeLayout mAdLayout;
    private PublisherAdView mPublisherAdView;

    private String mImageVersion;
    private PrettyTime prettyTime;
    private ImageLoader imageLoader;

    public BloxContentListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mShowBannerAd = context.getResources().getBoolean(R.bool.show_ads_in_stack);
        mAdUrl = context.getString(R.string.conf_google_adURL);
        // Taller rows get the larger preview, as in the section list.
        int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.content_list_view_line_height);
        // Example: a line height of 120px picks the "300" version and 80px picks "100".
        mImageVersion = itemHeight > 100 ? "300" : "100";
        prettyTime = new PrettyTime();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * A null list (a failed load) is kept as an empty one, so getContentList never gives null.
     */
    public void setContentList(List<? extends BaseContent> contentList) {
        mContentList = (contentList != null) ? contentList : new ArrayList<BaseContent>();
    }

    public List<? extends BaseContent> getContentList() {
        return mContentList;
    }

    private boolean hasAd() {
        // Example: with 3 items there is no ad and the count stays 3; with 4 items the ad is row 4
        // and the count is 5.
        return mShowBannerAd && mContentList.size() >= AD_IN_THE_STACK_OFFSET;
    }

    private boolean isAdPosition(int position) {
        return hasAd() && position == AD_IN_THE_STACK_OFFSET;
    }

    private int contentPosition(int position) {
        // Example with 6 items and the ad: rows 0 to 3 give indexes 0 to 3, row 4 is the ad, and
        // rows 5 and 6 give 4 and 5.
        return (hasAd() && position > AD_IN_THE_STACK_OFFSET) ? position - 1 : position;
    }

    @Override
    public int getCount() {
        return mContentList.size() + (hasAd() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isAdPosition(position) ? null : mContentList.get(contentPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Row positions serve as ids, so an item's id shifts by one when the ad row appears before
        // it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With two view types the ListView recycles content rows only into content rows, so
        // convertView below is always a content layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isAdPosition(position) ? VIEW_TYPE_AD : VIEW_TYPE_CONTENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isAdPosition(position)) {
            // The single cached ad layout is returned and convertView is ignored.
            return getAdView(parent);
        }

        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_blox_content_new, parent, false);
        }
        ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
        TextView headline = (TextView) view.findViewById(R.id.headline);
        TextView prologue = (TextView) view.findViewById(R.id.prologue);

        BaseContent item = mContentList.get(contentPosition(position));
        String title = null;
        String prologueText = null;
        String imageUrl = null;
        // An item that is not BloxContent leaves title, prologue and image url null, so all three
        // views are hidden.
        if (item instanceof BloxContent) {
            BloxContent content = (BloxContent) item;
            title = content.getTitle();
            prologueText = content.getPrologue();
            // Without a prologue the row tells how long ago the item was posted, for a week.
            Date aWeekAgo = new Date(System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS);
            // Example: an item started two days ago with no prologue shows something like "2 days
            // ago"; one started eight days ago, or with no start time, hides the prologue.
            if (TextUtils.isEmpty(prologueText) && content.getStartTime() != null
                    && content.getStartTime().after(aWeekAgo)) {
                prologueText = prettyTime.format(content.getStartTime());
            }
            imageUrl = content.getFirstArticleImageUrlWithVersion(mImageVersion);
        }

        // Visibility is set in both branches because a recycled row may still show the last item's
        // state.
        if (TextUtils.isEmpty(title)) {
            headline.setVisibility(View.GONE);
        } else {
            headline.setText(title);
            headline.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(prologueText)) {
            prologue.setVisibility(View.GONE);
        } else {
            prologue.setText(prologueText);
            prologue.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(imageUrl)) {
            thumb.setVisibility(View.GONE);
        } else {
            // The loader fills the view asynchronously.
            imageLoader.displayImage(imageUrl, thumb);
            thumb.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * The ad row and its ad view are made and loaded once, on the first bind, and kept for the
     * adapter's life, so the lifecycle calls below reach the ad that is shown.
     */
    private View getAdView(ViewGroup parent) {
        if (mAdLayout == null) {
            // Inflated against parent without attaching; the ListView adds it itself.
            mAdLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.list_item_ad_in_the_stack, parent, false);
            AdsHelper.TNAdHandler adHandler = new AdsHelper.TNAdHandler(mContext, AdsHelper.AD_IN_THE_STACK_KEY, mAdUrl);
            mPublisherAdView = adHandler.getAdView();
            RelativeLayout adView = (RelativeLayout) mAdLayout.findViewById(R.id.ad_view);
            adView.addView(mPublisherAdView);
            mPublisherAdView.setAdListener(adHandler.getBaseAdListenerInstance());
            // The request starts on the first bind of the ad row, not when the adapter is built.
            mPublisherAdView.loadAd(adHandler.getAdRequest());
            LogUtils.LOGD(TAG, "ad in the stack loaded: " + mAdUrl);
        }
        return mAdLayout;
    }

    public void resumeAd() {
        if (mPublisherAdView != null) {
            // Does nothing until the ad row has been bound at least once; pauseAd and destroyAd
            // behave the same way.
            mPublisherAdView.resume();
        }
    }

    public void pauseAd() {
        if (mPublisherAdView != null) {
            mPublisherAdView.pause();
        }
    }

    public void destroyAd() {
        if (mPublisherAdView != null) {
            mPublisherAdView.destroy();
        }
    }
}
