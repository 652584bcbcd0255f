/*
 * Parses one item's comments feed into a batch of provider operations without applying them. The
 * batch deletes all of the item's stored comment rows and then inserts one row per feed entry.
 * contentId ties the delete, every insert and the notification uri to the item. Any JSON error
 * empties the batch.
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
 * Turns an item's comments feed (a JSON array of username, avatar, timestamp and body) into the
 * item's rows of the comments table, replacing the rows stored before, so the list read from
 * {@link NewsReaderContract.Content#buildCommentsDirUri(String)} matches the feed.
 */
public class BloxCommentsHandler extends BloxJsonHandler {

    private static final String TAG = LogUtils.makeLogTag("BloxCommentsHandler");

    private final String contentId;

    public BloxCommentsHandler(Context context, String contentId) {
        super(context);
        this.contentId = contentId;
    }

    @Override
    protected void init() {
        // The notification uri is this item's comments list, the same one the rows are written
        // under.
        notificationUri = NewsReaderContract.Content.buildCommentsDirUri(contentId);
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) throws IOException {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            // Parsed before anything is added, so a body that is not a JSON array throws with the
            // batch still empty.
            JSONArray mComments = new JSONArray(json);

            // The delete goes in first, so when the batch is applied in order the old rows are
            // gone before the new ones go in; an empty array leaves only the delete, clearing the
            // item's comments.
            batch.add(ContentProviderOperation.newDelete(NewsReaderContract.Comments.CONTENT_URI)
                    .withSelection("content_uuid=?", new String[] {contentId})
                    .build());

            for (int i = 0; i < mComments.length(); i++) {
                JSONObject comment = mComments.getJSONObject(i);

                // getString and getLong throw JSONException when username, timestamp or body is
                // missing, which voids the whole batch.
                ContentProviderOperation.Builder mOp = ContentProviderOperation.newInsert(NewsReaderContract.Comments.CONTENT_URI)
                        .withValue("created_at", getTime())
                        .withValue("content_uuid", contentId)
                        .withValue("username", comment.getString("username"))
                        .withValue("timestamp", comment.getLong("timestamp"))
                        .withValue("body", comment.getString("body"));
                // Avatar is optional; when it is absent or empty the column is left unset.
                if (comment.has("avatar") && !comment.getString("avatar").isEmpty()) {
                    mOp.withValue("avatar", comment.getString("avatar"));
                }
                batch.add(mOp.build());
            }
        } catch (JSONException e) {
            // A feed that cannot be read leaves the stored comments as they were.
            LogUtils.LOGE(TAG, "JSONException: " + e.getMessage());
            // Clearing also removes the delete and the inserts built before the bad entry, so none
            // of them is applied.
            batch.clear();
        }

        return batch;
    }
}
