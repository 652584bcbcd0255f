/*
 * Builds a JavaScript-enabled WebView in code, loads the url from its arguments once the view
 * exists, and destroys the WebView together with the fragment's view.
 */
package com.lee.news.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lee.util.LogUtils;

/**
 * Shows one web page, given by its url; links followed on the page open in the same view.
 */
public class WebFragment extends NewsReaderBaseFragment {

    private static final String TAG = LogUtils.makeLogTag("WebFragment");
    private static final String ARG_URL = "url";

    private WebView webView;

    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Without a client set, a WebView hands link clicks to the system, which may open another
        // app instead.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = getArguments().getString(ARG_URL);
        LogUtils.LOGD(TAG, "loading " + url);
        // webView is the view returned from onCreateView, so it is already set when the url is
        // loaded here.
        webView.loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        webView.destroy();
        // Clearing the field drops the destroyed view so no later call reaches it; a new view from
        // onCreateView replaces it.
        webView = null;
        super.onDestroyView();
    }
}
