/*
 * Turns a content item into a plain-text ACTION_SEND intent that other apps can receive.
 */
package com.lee.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lee.news.model.BloxContent;

/**
 * Builds the intents that share an item with other apps.
 */
public class ShareHelper {

    private ShareHelper() {
    }

    /**
     * An ACTION_SEND text intent with the item's title as subject and "title url" as text, or null
     * when the item has no url.
     */
    public static Intent getShareIntent(Context context, BloxContent item) {
        if (item == null || TextUtils.isEmpty(item.getUrl())) {
            return null;
        }
        // A missing title becomes empty, so the subject is never null and the text falls back to
        // the url alone.
        String title = item.getTitle() != null ? item.getTitle() : "";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // For example, the title "Storm" and url u give "Storm u"; an empty title gives just u,
        // with no leading space.
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(title) ? item.getUrl() : title + " " + item.getUrl());
        return intent;
    }
}
