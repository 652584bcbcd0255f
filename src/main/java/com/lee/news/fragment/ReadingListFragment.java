/*
 * Shows the saved reading list in a list fragment. The adapter is built once the activity exists
 * and is refilled from the saved-articles file on each resume. Its ad is resumed, paused and
 * destroyed along with the fragment, and clicks are handed to OnContentListItemClick.
 */
package com.lee.news.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.io.ArticleFileMarshaller;
import com.lee.news.ui.BloxContentListAdapter;
import com.lee.news.ui.OnContentListItemClick;

/**
 * The reading list: the articles saved from the story screen (ArticleFileMarshaller), newest
 * first. A click opens the article in ContentPagerActivity.
 */
public class ReadingListFragment extends NewsReaderBaseListFragment {

    private BloxContentListAdapter listAdapter;

    public static ReadingListFragment newInstance() {
        return new ReadingListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.reading_list_empty));
        // The adapter is only created here, which is why onDestroy checks it for null before
        // destroying its ad.
        listAdapter = new BloxContentListAdapter(getActivity());
        setListAdapter(listAdapter);
    }

    /**
     * The list is read again on every resume, so an article saved meanwhile shows on return.
     * Nothing saved yet (load gives null) leaves the list empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        listAdapter.setContentList(new ArticleFileMarshaller(getActivity()).load());
        // The notify tells the ListView that its data changed, so it redraws with the articles
        // just loaded.
        listAdapter.notifyDataSetChanged();
        listAdapter.resumeAd();
        tracker.track(new UIViewEvent(ReadingListFragment.class, "/reading-list"));
    }

    @Override
    public void onPause() {
        listAdapter.pauseAd();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (listAdapter != null) {
            listAdapter.destroyAd();
        }
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // A new handler is made per click with the current activity, and it gets the same list,
        // view, position and id the ListView passed in.
        new OnContentListItemClick(getActivity()).onItemClick(listView, view, position, id);
    }
}
