package com.lee.news.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lee.news.R;
import com.lee.news.fragment.NewsReaderBaseFragment;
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
        if (TextUtils.isEmpty(query)) {
            if (getIntent().hasExtra("contentSourceName")) {
                setTitle(getIntent().getStringExtra("contentSourceName"));
            }
            mFrag = new SearchFormFragment();
        } else {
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
     * The words field and its search button; the keyboard's search key searches too.
     */
    public static class SearchFormFragment extends NewsReaderBaseFragment {
        private EditText searchText;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_article_search, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            searchText = (EditText) view.findViewById(R.id.search);
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search();
                        return true;
                    }
                    return false;
                }
            });
            Button searchButton = (Button) view.findViewById(R.id.search_button);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search();
                }
            });
        }

        /**
         * Does nothing while the field holds no words.
         */
        private void search() {
            String query = searchText.getText().toString().trim();
            if (query.isEmpty()) {
                return;
            }
            tracker.trackCustomEvent("Search", "ArticleSearchExecuted", query);

            Intent intent = new Intent(getActivity(), SearchActivity.class);
            intent.putExtra(SearchManager.QUERY, query);
            startActivity(intent);
        }
    }
}
