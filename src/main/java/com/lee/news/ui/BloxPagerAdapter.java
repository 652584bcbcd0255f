/*
 * Turns a list of content items into the pages of a fragment-state pager, one page for each
 * article, calendar event, video, link or image gallery, in list order. The constructor filters
 * the list, and getItem builds the matching fragment type when a page is needed. A link whose URL
 * matches a YouTube pattern gets a video page instead of a web page. getItemBloxContentId gives
 * the content id behind the page at a position.
 */
package com.lee.news.ui;

import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lee.news.fragment.ArticleFragment;
import com.lee.news.fragment.BloxYoutubeFragment;
import com.lee.news.fragment.CalendarEventFragment;
import com.lee.news.fragment.ImageGalleryGridFragment;
import com.lee.news.fragment.WebFragment;
import com.lee.news.model.Article;
import com.lee.news.model.BaseContent;
import com.lee.news.model.BloxContent;
import com.lee.news.model.CalendarEvent;
import com.lee.news.model.ContentSourceData;
import com.lee.news.model.ImageGallery;
import com.lee.news.model.Link;
import com.lee.news.model.YouTubeVideo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BloxPagerAdapter extends FixedFragmentStatePagerAdapter {
    /**
     * Page order; items of any other type are dropped, so page indices can differ from the input
     * list's indices.
     */
    private ArrayList<BloxContent> pContent;

    public BloxPagerAdapter(FragmentManager fm, List<? extends BaseContent> mContentList) {
        super(fm);
        pContent = new ArrayList<BloxContent>();
        for(BaseContent content: mContentList) {
            if(content instanceof Article){
                pContent.add((Article)content);
            } else if (content instanceof CalendarEvent) {
                pContent.add((CalendarEvent)content);
            } else if (content instanceof YouTubeVideo) {
                pContent.add((YouTubeVideo)content);
            } else if (content instanceof Link) {
                pContent.add((Link)content);
            } else if (content instanceof ImageGallery) {
                pContent.add((ImageGallery)content);
            }
        }
    }

    /**
     * Pages over the content held by a content source.
     */
    public BloxPagerAdapter(FragmentManager fm, ContentSourceData selectedContentSourceData) {
        this(fm, selectedContentSourceData.getContent());
    }

    @Override
    public int getCount() {
        return pContent.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be below getCount, or the list lookup throws.
        BloxContent content = pContent.get(position);
        Fragment mFrag;
        if(content instanceof Article) {
            mFrag = ArticleFragment.newInstance((Article)content);
        } else if (content instanceof CalendarEvent) {
            mFrag = CalendarEventFragment.newInstance((CalendarEvent) content);
        } else if (content instanceof YouTubeVideo) {
            mFrag = BloxYoutubeFragment.newInstance((YouTubeVideo)content);
        } else if (content instanceof Link) {
            //Check if the link is youtube link
            String pattern = "(?:https?://)?(?:www\\.)?youtu(?:be\\.com/watch\\?(?:.*?&(?:amp;)?)?v=|\\.be/)([\\w\u200C\u200B\\-]+)(?:&(?:amp;)?[\\w\\?=]*)?";
            Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = compiledPattern.matcher(content.getUrl());
            if(matcher.find()) {
                // The built video keeps the link's id, so getItemBloxContentId still matches the
                // page.
                YouTubeVideo mVideo = new YouTubeVideo();
                mVideo.setVideoID(matcher.group(1));
                mVideo.setId(content.getId());
                mFrag = BloxYoutubeFragment.newInstance(mVideo);
            } else {
                mFrag = WebFragment.newInstance(content.getUrl());
            }
        } else if (content instanceof ImageGallery) {
            mFrag = ImageGalleryGridFragment.newInstance((ImageGallery)content);
        } else {
            mFrag = WebFragment.newInstance(content.getUrl());
        }
        return mFrag;
    }

    /**
     * The same index as getItem, so the id belongs to the page shown at that position.
     */
    public String getItemBloxContentId(int position) {
        BloxContent content = pContent.get(position);
        return content.getId();
    }
}
