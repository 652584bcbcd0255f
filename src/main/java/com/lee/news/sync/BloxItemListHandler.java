/*
 * Builds one operation batch from a list feed. The subclass's parseMore output comes first. Each
 * array entry that the subclass accepts in shouldSyncItem, and that mapBloxValuesToOperation maps,
 * then adds a content insert followed by its first-image, other-image and keyword operations. The
 * batch is only built here, not applied.
 */
package com.lee.news.sync;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.common.collect.Lists;
import com.lee.news.provider.NewsReaderContract;
import com.lee.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for handlers of feeds that list items (a JSON array). The subclass builds its own list
 * operations in parseMore and decides per item in shouldSyncItem whether the stored copy must be
 * written again; accepted items get their content row, images and keywords.
 */
abstract public class BloxItemListHandler extends BloxJsonHandler {

    private static final String TAG = LogUtils.makeLogTag("BloxItemListHandler");

    /**
     * Seconds a stored item without revisions counts as current (15 minutes).
     */
    protected static final int SYNC_THRESHOLD = 15 * 60;

    public BloxItemListHandler(Context context) {
        super(context);
    }

    /**
     * Whether the item's content row must be written again.
     */
    protected abstract boolean shouldSyncItem(JSONObject bloxItem);

    /**
     * The subclass's own operations; they come first in the batch.
     */
    protected abstract ArrayList<ContentProviderOperation> parseMore(String json) throws IOException;

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) throws IOException {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        // Called before the array is read here, so its operations always come first; an
        // IOException from it propagates and no batch is returned.
        batch.addAll(parseMore(json));

        try {
            // The same json is parsed again as an array; each entry must be an object, or
            // getJSONObject throws.
            JSONArray mJsonArray = new JSONArray(json);

            for (int i = 0; i < mJsonArray.length(); i++) {
                JSONObject bloxItem = mJsonArray.getJSONObject(i);

                if (!shouldSyncItem(bloxItem)) {
                    continue;
                }

                ContentProviderOperation.Builder mOp = mapBloxValuesToOperation(bloxItem,
                        ContentProviderOperation.newInsert(NewsReaderContract.Content.CONTENT_URI));

                // Null means the item was rejected (wrong type or a required key missing).
                if (mOp != null) {
                    // The content insert is placed before that item's image and keyword
                    // operations.
                    batch.add(mOp.build());
                    batch.addAll(generateFirstImagesOperations(bloxItem));
                    batch.addAll(generateRestImagesOperations(bloxItem));
                    batch.addAll(generateKeywordOperations(bloxItem));
                }
            }
        } catch (JSONException e) {
            // The batch is not cleared: parseMore's operations and those of items before the bad
            // entry are still returned, and later items are skipped.
            LogUtils.LOGE(TAG, "JSONException: " + e.getMessage());
        }

        return batch;
    }
}
