/*
 * Shows content items in a swipeable pager in one of three modes: a single serialized item, the
 * events of a calendar request, or the items of a named editorial content source. onCreate reads
 * the mode and current item id from saved state or intent extras, builds the pager list, selects
 * that id, and shows ads or a tip. The pager listener keeps currItemId up to date, and
 * onSaveInstanceState writes back only the keys of the active mode.
 */
package com.lee.news.activity;

import android.os.Bundle;

import com.lee.news.R;
import com.lee.news.config.ContentSourceService;
import com.lee.news.config.TNConfig;
import com.lee.news.db.BloxDataRequest;
import com.lee.news.db.CalendarDataRequest;
import com.lee.news.db.CalendarEventsData;
import com.lee.news.model.BaseContent;
import com.lee.news.model.BloxContent;
import com.lee.news.model.CalendarEvent;
import com.lee.news.model.ContentSourceData;
import com.lee.news.ui.BloxContentViewPager;

import java.util.ArrayList;

public class ContentPagerActivity extends NewsReaderBottomBannerActivity
{
    /**
     * These keys are shared by intent extras and saved state; onCreate checks them in the order
     * calendar, content source, single item, so the first key present decides the mode.
     */
    public static final String EXTRA_CALENDAR_DATA_REQUEST = "dataRequest";
    public static final String EXTRA_CONTENT_SOURCE_NAME = "contentSourceName";
    public static final String EXTRA_CURRENT_CONTENT_ITEM = "currentContentItem";
    public static final String EXTRA_CURRENT_ITEM_ID = "currentItemId";

    /**
     * onCreate sets exactly one of these flags, because every branch that sets none of them
     * throws.
     */
    private boolean isSingleItem = false;
    private boolean isEditorial = false;
    private boolean isCalendar = false;
    private BloxContent content;
    private String contentSourceName;
    private String currItemId;
    private CalendarDataRequest dataRequest;
    private TNConfig.TNNavContentSource selectedContentSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set our view from the layout resource
        setContentView(R.layout.activity_content_pager);

        // Restored state holds only what is needed to rebuild the list. Calendar and editorial
        // modes keep their request or source name plus the item id, while single-item mode keeps
        // the item itself and takes the id from it.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_CALENDAR_DATA_REQUEST)) {
                isCalendar = true;
                dataRequest = savedInstanceState.getParcelable(EXTRA_CALENDAR_DATA_REQUEST);
                currItemId = savedInstanceState.getString(EXTRA_CURRENT_ITEM_ID);
            }
            else if (savedInstanceState.containsKey(EXTRA_CONTENT_SOURCE_NAME)) {
                isEditorial = true;
                contentSourceName = savedInstanceState.getString(EXTRA_CONTENT_SOURCE_NAME);
                currItemId = savedInstanceState.getString(EXTRA_CURRENT_ITEM_ID);
            }
            else if (savedInstanceState.containsKey(EXTRA_CURRENT_CONTENT_ITEM)) {
                isSingleItem = true;
                content = (BloxContent) savedInstanceState.getSerializable(EXTRA_CURRENT_CONTENT_ITEM);
                currItemId = content.getId();
            }
            else {
                String error = "No content item in savedInstanceState";
                tracker.trackError(error, false);
                throw new Error(error);
            }
        }
        else {
            Bundle intentExtras = getIntent().getExtras();
            if (intentExtras.containsKey(EXTRA_CALENDAR_DATA_REQUEST)) {
                isCalendar = true;
                dataRequest = intentExtras.getParcelable(EXTRA_CALENDAR_DATA_REQUEST);
                currItemId = intentExtras.getString(EXTRA_CURRENT_ITEM_ID);
            }
            else if (intentExtras.containsKey(EXTRA_CONTENT_SOURCE_NAME)) {
                isEditorial = true;
                contentSourceName = intentExtras.getString(EXTRA_CONTENT_SOURCE_NAME);
                content = (BloxContent) intentExtras.getSerializable(EXTRA_CURRENT_CONTENT_ITEM);
                currItemId = content.getId();
            }
            else if (intentExtras.containsKey(EXTRA_CURRENT_CONTENT_ITEM)) {
                isSingleItem = true;
                content = (BloxContent) intentExtras.getSerializable(EXTRA_CURRENT_CONTENT_ITEM);
                currItemId = content.getId();
            }
            else {
                String error = "No content item came with intent";
                tracker.trackError(error, false);
                throw new Error(error);
            }
        }

        // create list of content for pager
        ArrayList<BloxContent> pagerContent = new ArrayList<BloxContent>();
        if (isSingleItem) {
            pagerContent.add(content);
        }
        else if (isCalendar) {
            // Events come from the request in CACHED mode; an empty list is tracked and thrown as
            // an Error instead of showing an empty pager.
            CalendarEventsData calendarEventsData = dataRequest.request(BloxDataRequest.Mode.CACHED);
            if (calendarEventsData.getEvents().isEmpty()) {
                String error = "calendarEventsData is null; should not get to pager without content.";
                tracker.trackError(error, false);
                throw new Error(error);
            }
            for (CalendarEvent calendarEvent : calendarEventsData.getEvents()) {
                pagerContent.add(calendarEvent);
            }
        }
        else if (isEditorial) {
            // The source is looked up by its title in the app config, and an unknown title is
            // tracked and thrown.
            ContentSourceService contentSourceService = ContentSourceService.getInstance();
            selectedContentSource = application.getTnConfigData().getContentSourceByTitle(contentSourceName);
            if (selectedContentSource == null) {
                String error = "selectedContentSource is null";
                tracker.trackError(error, false);
                throw new Error(error);
            }
            // Requests the source's data with argument 1 first and repeats the call without it
            // only if that returns nothing; content that is still empty after both calls is fatal.
            ContentSourceData selectedContentSourceData = contentSourceService.getDataForContentSource(selectedContentSource, 1);
            if (selectedContentSourceData.getContent().isEmpty())
                selectedContentSourceData = contentSourceService.getDataForContentSource(selectedContentSource);
            if (selectedContentSourceData.getContent().isEmpty()) {
                String error = "selectedContentSourceData is empty; Should not get to pager without content";
                tracker.trackError(error, false);
                throw new Error(error);
            }
            // Items that are not BloxContent are skipped, so the pager can hold fewer entries than
            // the source returned.
            for (BaseContent baseContent : selectedContentSourceData.getContent()) {
                if (baseContent instanceof BloxContent)
                    pagerContent.add((BloxContent) baseContent);
            }
        }

        BloxContentViewPager vp = (BloxContentViewPager) findViewById(R.id.pager);
        vp.initPagerWithContent(getSupportFragmentManager(), pagerContent);
        // Selecting by id rather than by position means the item restored from saved state is
        // shown again after recreation.
        vp.selectItemById(currItemId);
        vp.setListener(new BloxContentViewPager.BloxContentViewPagerListener() {
            @Override
            public void onContentSelected(int position, String contentId) {
                // Recording the shown id here lets onSaveInstanceState store the page the user
                // swiped to; each page change also refreshes the banner.
                currItemId = contentId;
                refreshBannerAd();
            }
        });
        // Editorial mode shows the banner with the source's own Google ad unit, and the other
        // modes use the default overload.
        if (isEditorial)
            showBannerAd(R.id.pager, selectedContentSource.getGoogleAdUnit());
        else
            showBannerAd(R.id.pager);
        // Show an interstitial ad if possible, otherwise the next tip
        if (!showInterstitialAd())
            showNextTip();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Editorial values are saved with putSerializable but are plain Strings, so getString in
        // onCreate reads them back.
        if (isCalendar) {
            outState.putParcelable(EXTRA_CALENDAR_DATA_REQUEST, dataRequest);
            outState.putString(EXTRA_CURRENT_ITEM_ID, currItemId);
        }
        else if (isEditorial) {
            outState.putSerializable(EXTRA_CONTENT_SOURCE_NAME, contentSourceName);
            outState.putSerializable(EXTRA_CURRENT_ITEM_ID, currItemId);
        }
        else if (isSingleItem)
            outState.putSerializable(EXTRA_CURRENT_CONTENT_ITEM, content);
    }
}
