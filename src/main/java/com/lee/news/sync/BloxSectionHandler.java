/*
 * Rebuilds one section's ordered list of content from a feed array. init queries the section's
 * stored rows into the inherited cursor and points change notifications at the section URI;
 * shouldSyncItem checks one feed item against those rows by id, revision and row age; parseMore
 * emits a delete of the whole section followed by one insert per accepted item in feed order. The
 * cursor exists only between init and the close that follows parsing, so shouldSyncItem works only
 * in that window.
 */
package com.lee.news.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.lee.news.provider.NewsReaderContract;
import com.lee.util.LogUtils;
import com.lee.util.StopWatch;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BloxSectionHandler extends BloxItemListHandler {

    private static final String TAG = LogUtils.makeLogTag("BloxSectionHandler");
    private String sectionHash;

    /**
     * Column indexes below match the order of PROJECTION.
     */
    interface SectionQuery {
        int _ID = 0;
        int UUID = 1;
        int REVISION = 2;
        int CREATED_AT = 3;

        String[] PROJECTION = {
                "_id",
                "content_uuid",
                "revision",
                "created_at",
        };
    }

    public BloxSectionHandler(Context context, String _sectionHash) {
        super(context);
        sectionHash = _sectionHash;
    }

    @Override
    protected void init() {
        Uri sectionUri = NewsReaderContract.Sections.buildContentDirUri(sectionHash);
        notificationUri = sectionUri;

        StopWatch watch = StopWatch.startEvent(TAG, "section query for " + sectionHash);

        // Kept open for shouldSyncItem and closed by parseAndApply once parsing ends.
        oldContent = mContext.getContentResolver().query(sectionUri, SectionQuery.PROJECTION, null, null, null);

        watch.stop();
    }

    @Override
    protected boolean shouldSyncItem(JSONObject mJson) {

        boolean shouldSync = true;

        try {
            String contentId = mJson.getString("id");

            // A feed item without revision counts as revision 0.
            int newRevision = 0;
            int oldRevision;
            if (mJson.has("revision")) {

                newRevision = mJson.getInt("revision");
            }
            int currentTime = getTime();
            int oldCreated = 0;


            // Rewinds the cursor so every call scans from the first row.
            oldContent.moveToPosition(-1);
            while (oldContent.moveToNext()) {
                if (contentId.equals(oldContent.getString(SectionQuery.UUID))) {

                    oldCreated = oldContent.getInt(SectionQuery.CREATED_AT);

                    // A null stored revision also counts as 0.
                    oldRevision = 0;

                    if (!oldContent.isNull(SectionQuery.REVISION)) {
                        oldRevision = oldContent.getInt(SectionQuery.REVISION);
                    }

                    if (oldRevision != newRevision) {
                        return true;
                    }

                    // With equal revisions the sum is positive only when both are positive.
                    if (oldRevision + newRevision > 0) {
                        return false;
                    }

                    if ((currentTime - oldCreated) <= SYNC_THRESHOLD) {

                        shouldSync = false;
                    }

                    // Only the first stored row with this id is considered.
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return shouldSync;
    }


    @Override
    protected ArrayList<ContentProviderOperation> parseMore(String json) throws IOException {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        ContentProviderOperation.Builder mOp;
        int count = 0;
        Uri sectionDirUri;


        // The delete and every insert use the same section URI.
        sectionDirUri = NewsReaderContract.Sections.buildContentDirUri(sectionHash);

        try {
            mOp = ContentProviderOperation.newDelete(sectionDirUri);
            // Placed first so all existing section rows are removed before the new ones are
            // inserted.
            batch.add(mOp.build());

            JSONArray mJsonArray = new JSONArray(json);

            for (int i = 0; i < mJsonArray.length(); i++) {
                JSONObject bloxItem = mJsonArray.getJSONObject(i);

                if (isBloxItemOfAcceptedType(bloxItem)) {
                    String contentId = bloxItem.getString("id");

                    // section_priority counts accepted items only, so for [article, photo, link]
                    // the article gets 0 and the link 1.
                    mOp = ContentProviderOperation.newInsert(sectionDirUri)
                            .withValue("created_at", getTime())
                            .withValue("content_uuid", contentId)
                            .withValue("section_hash", sectionHash)
                            .withValue("section_priority", count);


                    // The yield is tied to the last array element, so when that element is of a
                    // rejected type no insert allows a yield.
                    if ((i + 1) == mJsonArray.length()) {
                        mOp.withYieldAllowed(true);
                    }

                    batch.add(mOp.build());
                    count++;
                }
            }


        } catch (JSONException e) {
            // No batch at all, so a feed that can't be read leaves the section as it was.
            throw new IOException(e);
        }

        return batch;
    }
}
