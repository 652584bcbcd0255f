/*
 * Shows one article's body and wires its options menu. The download action saves the article into
 * a locally stored list, refresh starts a background sync of the item's comments, and becoming
 * visible records a view. The article arrives through the "item" argument set by newInstance. The
 * inherited item field is filled lazily with getItem when still null, and mArticle, taken in
 * onCreate, is what the tracker receives.
 */
package com.lee.news.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lee.news.R;
import com.lee.news.io.ArticleFileMarshaller;
import com.lee.news.model.Article;
import com.lee.news.sync.BloxSyncService;
import com.lee.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a single article passed in the "item" argument.
 */
public class ArticleFragment extends BloxDisplayItemFragment {
    private static final String TAG = LogUtils.makeLogTag("ArticleFragment");

    private Article mArticle;

    public static ArticleFragment newInstance(Article item) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // mArticle takes whatever item holds once the superclass onCreate has run.
        mArticle = (Article) item;
    }

    @Override
    protected String getItemContent() {
        // Loading item here lets the cast below work even when content is requested before item is
        // set.
        if (item == null) {
            item = getItem();
        }
        return ((Article) item).getBody();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (this.item == null) {
            this.item = getItem();
        }

        // Event and contact entries from the inherited menu do not apply to articles, so they are
        // dropped.
        menu.removeItem(R.id.menu_event);
        menu.removeItem(R.id.menu_contact);

        final Article article = (Article) this.item;

        MenuItem menuItem = menu.findItem(R.id.menu_download);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ArticleFileMarshaller marshaller = new ArticleFileMarshaller(getActivity());
                String message;
                List<Article> articles = marshaller.load();
                // load can return null, for instance before anything was saved, so saving starts
                // from an empty list.
                if (articles == null) {
                    articles = new ArrayList<Article>();
                }
                // The duplicate check relies on Article equality; a duplicate only shows a notice
                // and nothing is written.
                if (articles.contains(article)) {
                    message = getResources().getString(R.string.article_already_saved_title) + ": " + getResources()
                            .getString(R.string.article_already_saved);
                } else {
                    // Inserting at index 0 keeps the most recent save first before the whole list
                    // is written back.
                    articles.add(0, article);
                    marshaller.save(articles);
                    message = getResources().getString(R.string.article_saved);
                }
                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                toast.show();
                return true;
            }
        });
    }

    @Override
    protected void onRefresh(boolean manualRefresh) {
        LogUtils.LOGD(TAG, "refreshing content");
        LogUtils.LOGD(TAG, "id: " + itemId);
        Intent intent = new Intent(getActivity(), BloxSyncService.class);
        intent.setAction("com.badgerbeat.news.action.SYNC_CONTENT_ITEM_COMMENTS");
        intent.putExtra("com.badgerbeat.news.extra.ITEM_ID", itemId);
        // The manual flag is always true here, whatever manualRefresh says.
        intent.putExtra("com.badgerbeat.news.extra.MANUAL_SYNC", true);
        getActivity().startService(intent);
        LogUtils.LOGD(TAG, "sent refresh intent");
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Each time the fragment becomes visible counts as one tracked view.
        trackView();
    }

    @Override
    protected void trackView() {
        super.trackView();
        tracker.track(mArticle);
    }
}
