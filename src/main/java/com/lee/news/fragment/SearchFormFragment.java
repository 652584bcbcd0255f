/*
 * Inflates a search form, sets the field's hint from the subclass and wires the button to read the
 * field. A click trims the text and calls the subclass's onSearch only when something is left, so
 * a field of spaces does nothing.
 */
package com.lee.news.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lee.news.R;

/**
 * A words field and its search button. Subclasses run the search; nothing happens while the
 * field holds no words.
 */
public abstract class SearchFormFragment extends NewsReaderBaseFragment {
    private EditText searchText;

    /** The hint of the words field. */
    protected abstract int getHintId();

    /** Runs the search for the words, trimmed and never empty. */
    protected abstract void onSearch(String words);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_form, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // searchText is only set once the view exists, and search() reads it, so a click can only
        // work after onViewCreated.
        searchText = (EditText) view.findViewById(R.id.search);
        searchText.setHint(getHintId());
        view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    private void search() {
        // Trimming first means "  storm  " is searched as "storm", while "   " becomes empty and
        // is dropped below.
        String words = searchText.getText().toString().trim();
        if (!words.isEmpty()) {
            onSearch(words);
        }
    }
}
