/*
 * Chooses the fragment from the launching intent. A missing or empty query gives the
 * ArticleSearchForm; any other query gives a SearchListFragment and a title built from the query.
 * The form's onSearch reports the words and starts a new SearchActivity with them, so each search
 * opens a new screen on top of the form.
 */
package com.lee.news.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lee.news.R;
import com.lee.news.fragment.SearchFormFragment;
import com.lee.news.fragment.SearchListFragment;

/**
 * Article search (ARTICLE_SEARCH sources and the menu's search item). Opened without a query it
 * shows a form for the words; a search opens this screen again with the words in the extra
 * SearchManager.QUERY, which lists the matching stories like a section (SearchListFragment).
 */
public class SearchActivity extends NewsReaderSingleFragmentActivity {

    @Override
    protected void onPreInit(Bundle savedInstanceState) {
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        // An empty query counts as none, e.g. QUERY set to "" still shows the form.
        if (TextUtils.isEmpty(query)) {
            if (getIntent().hasExtra("contentSourceName")) {
                setTitle(getIntent().getStringExtra("contentSourceName"));
            }
            mFrag = new ArticleSearchForm();
        } else {
            // The words are put into the search_results_title format, and the same text serves as
            // both the screen title and the list's title.
            String title = getString(R.string.search_results_title, query);
            setTitle(title);
            mFrag = SearchListFragment.newInstance(query, title);
        }
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);

        showBannerAd();
    }

    /**
     * The form: a search opens this screen again with the words.
     */
    public static class ArticleSearchForm extends SearchFormFragment {
        @Override
        protected int getHintId() {
            return R.string.search_hint;
        }

        @Override
        protected void onSearch(String query) {
            // Reported before the results screen opens.
            tracker.trackCustomEvent("Search", "ArticleSearchExecuted", query);

            Intent intent = new Intent(getActivity(), SearchActivity.class);
            // Stored under SearchManager.QUERY, the key that onPreInit reads.
            intent.putExtra(SearchManager.QUERY, query);
            startActivity(intent);
        }
    }
}
