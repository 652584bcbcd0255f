/*
 * Turns one JSON object into a content insert plus image rows. parse maps the item through the
 * shared column mappings and, when accepted, adds the content insert, then the first image's rows
 * and then the other images', pointing notifications at the item's own URI. init does nothing, so
 * no stored-content cursor is opened.
 */
package com.lee.news.sync;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.common.collect.Lists;
import com.lee.news.provider.NewsReaderContract;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BloxSingleItemHandler extends BloxJsonHandler {

    public BloxSingleItemHandler(Context context) {
        super(context);
    }

    @Override
    protected void init() {
    }



    @Override
    public ArrayList<ContentProviderOperation> parse(String json) throws IOException {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            JSONObject bloxItem = new JSONObject(json);

            ContentProviderOperation.Builder mOp = ContentProviderOperation.newInsert(NewsReaderContract.Content.CONTENT_URI);

            // Returns null for a rejected item, which leaves the batch empty.
            mOp = mapBloxValuesToOperation(bloxItem, mOp);

            if (mOp != null) {

                // The id is certain to be present here because mapping requires it.
                notificationUri = NewsReaderContract.Content.buildContentUri(bloxItem.getString("id"));

                batch.add(mOp.build());

                // The first image is added before the rest so image priorities follow array order.
                batch.addAll(generateFirstImagesOperations(bloxItem));

                batch.addAll(generateRestImagesOperations(bloxItem));

            }
        } catch (JSONException e) {
            // A JSONException while reading the object is logged, and whatever was built before it
            // is returned.
            e.printStackTrace();
        }


        return batch;
    }
}
