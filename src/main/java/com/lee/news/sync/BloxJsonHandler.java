/*
 * Turns feed JSON into a batch of content provider operations and applies it off the main thread.
 * Subclasses supply init, which may set notificationUri and open the oldContent cursor, and parse,
 * which builds the batch. parseAndApply runs init, then parse, closes the cursor, applies the
 * batch, notifies notificationUri, and finally broadcasts a sync event when a token was given.
 * Static helpers map one item's JSON keys onto columns through the maps built in the static block,
 * and build keyword and image inserts. mContext is static, so every handler uses the context of
 * the most recently constructed one.
 */
package com.lee.news.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.lee.news.provider.NewsReaderContract;
import com.lee.util.LogUtils;
import com.lee.util.StopWatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class BloxJsonHandler {

    private static final String TAG = LogUtils.makeLogTag("BloxJsonHandler");
    /**
     * Top-level JSON key to text column; a value is copied only when its string form is non-empty.
     */
    private static ImmutableMap<String, String> bloxJsonToDbTextMappings;
    /**
     * Keys inside the geolocation object, read as doubles.
     */
    private static ImmutableMap<String, String> bloxGeoJsonToDbDoubleMappings;
    /**
     * Keys inside the contact object, copied as text.
     */
    private static ImmutableMap<String, String> bloxContactJsonToDbTextMappings;
    /**
     * Keys inside the venue object, copied as text.
     */
    private static ImmutableMap<String, String> bloxVenueJsonToDbTextMappings;
    /**
     * Keys inside the venue object, read as doubles into cDouble columns.
     */
    private static ImmutableMap<String, String> bloxVenueJsonToDbDoubleMappings;
    /**
     * Top-level keys read with getInt after an emptiness check on their string form.
     */
    private static ImmutableMap<String, String> bloxJsonToDbIntegerMappings;
    /**
     * Top-level JSON booleans, stored as 1 for true and 0 for false.
     */
    private static ImmutableMap<String, String> bloxJsonBooleanToDbIntegerMappings;
    /**
     * Keys that must be present and non-empty, or mapBloxValuesToOperation rejects the whole item.
     */
    public static ImmutableList<String> bloxMustHaveMappings;
    /**
     * Keys inside relatedAssetCounts whose integers are summed into one column instead of stored
     * apart.
     */
    public static ImmutableList<String> bloxRelatedAssetCountsJsonToIntegerMappings;
    /**
     * Static and overwritten by each constructor, so it is shared by every handler instance.
     */
    protected static Context mContext;
    /**
     * Set by init or parse; notifyChange sends to this URI once the batch is applied.
     */
    protected Uri notificationUri;
    /**
     * Opened by a subclass in init and closed by parseAndApply as soon as parse returns or throws.
     */
    protected Cursor oldContent;

    public BloxJsonHandler(Context context) {
        // Replaces the shared static context for all handlers, not just this one.
        mContext = context;
    }


    /**
     * Parses a JSON feed into a batch of content provider operations.
     *
     * @param json The JSON content as a string
     */
    public abstract ArrayList<ContentProviderOperation> parse(String json) throws IOException;

    private void notifyChange() {
        // A null observer means no observer is left out of the notification.
        mContext.getContentResolver().notifyChange(notificationUri, null);
    }

    /**
     * Runs on the background thread right before parse; subclasses that compare against stored
     * rows open oldContent here.
     */
    protected abstract void init();


    final public void parseAndApply(String json) {
        // Without a token no sync broadcast is sent at the end.
        parseAndApply(json, null);
    }

    /**
     * Returns at once; the work runs on an AsyncTask. Only RemoteException,
     * OperationApplicationException and IOException are caught, so any other exception ends the
     * task before the broadcast is sent.
     */
    final public void parseAndApply(final String json, final String syncToken) {
        // The resolver is taken here and captured by the task for applyBatch.
        final ContentResolver resolver = mContext.getContentResolver();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The stopwatch logs the time taken by each step at every checkpoint.
                    StopWatch clock = StopWatch.startEvent(TAG, "parseAndApply");
                    // init must run before parse because parse may read the cursor and
                    // notificationUri that init sets.
                    init();
                    clock.checkPoint("init done");
                    ArrayList<ContentProviderOperation> batch;
                    try {
                        batch = parse(json);
                    } finally {
                        // The cursor is only needed while parse compares feed items against stored
                        // rows, so it is released before the batch is written, or when parse fails.
                        if (oldContent != null) {
                            oldContent.close();
                        }
                    }
                    clock.checkPoint("parsed batch size: " + batch.size());

                    // Operations run in batch order, so a delete placed first by a subclass clears
                    // rows before the inserts that follow it; a failing operation throws
                    // OperationApplicationException and skips the notify.
                    resolver.applyBatch("com.badgerbeat.news.provider", batch);

                    clock.checkPoint("applyBatch");

                    // Reached only after the batch is applied, so observers are never told of a
                    // change that did not happen.
                    notifyChange();

                    clock.checkPoint("notifyChange");


                    clock.stop();
                } catch (final RemoteException e) {
                    e.printStackTrace();
                    LogUtils.LOGE(TAG, "RemoteException: " + e.getMessage());
                } catch (final OperationApplicationException e) {
                    e.printStackTrace();
                    LogUtils.LOGE(TAG, "OperationApplicationException: " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtils.LOGE(TAG, "IOException: " + e.getMessage());
                }

                // The same sync_complete event is sent after success and after any of the caught
                // failures.
                sendSyncBroadcast(syncToken, "sync_complete");
                return null;
            }

        }.execute();

    }


    /*
     * Broadcast a sync event for the given sync token so the UI can respond.
     * Nothing is sent when there is no token.
     */

    private void sendSyncBroadcast(String syncToken, String syncEvent) {

        // A null token means the caller asked for no broadcast.
        if (syncToken != null) {
            Intent mSyncBroadcast = new Intent("com.badgerbeat.news.action.SYNC_EVENT");
            mSyncBroadcast.putExtra("com.badgerbeat.news.extra.SYNC_TOKEN", syncToken);
            mSyncBroadcast.putExtra("com.badgerbeat.news.extra.SYNC_EVENT", syncEvent);
            // The broadcast carries the token and event name as extras.
            mContext.sendBroadcast(mSyncBroadcast);
        }

    }

    /**
     * Builds one insert into the item's keyword table per entry of keywords and of
     * internalKeywords, both written to the same keyword column. For keywords ["a","b"] and
     * internalKeywords ["x"] it returns three inserts, with a yield point only on "x". A
     * JSONException stops the walk and returns the inserts built so far.
     */
    public ArrayList<ContentProviderOperation> generateKeywordOperations(JSONObject bloxItem) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        JSONArray mKeys;
        String keyword, contentId;
        try {
            // A missing id throws before any insert is built, giving an empty list.
            contentId = bloxItem.getString("id");

            if (bloxItem.has("keywords")) {

                mKeys = bloxItem.getJSONArray("keywords");
                for (int i = 0; i < mKeys.length(); i++) {
                    keyword = mKeys.getString(i);

                    ContentProviderOperation.Builder mOp = ContentProviderOperation.newInsert(NewsReaderContract.Content.buildKeywordsDirUri(contentId))
                            .withValue("created_at", getTime())
                            .withValue("content_uuid", contentId)
                            .withValue("keyword", keyword)
                            ;

                    batch.add(mOp.build());
                }
            }
            if (bloxItem.has("internalKeywords")) {

                mKeys = bloxItem.getJSONArray("internalKeywords");
                for (int i = 0; i < mKeys.length(); i++) {
                    keyword = mKeys.getString(i);

                    ContentProviderOperation.Builder mOp = ContentProviderOperation.newInsert(NewsReaderContract.Content.buildKeywordsDirUri(contentId))
                            .withValue("created_at", getTime())
                            .withValue("content_uuid", contentId)
                            .withValue("keyword", keyword)
                            ;

                    // Only the last internal keyword allows a yield, letting the provider commit
                    // its transaction between that operation and the next.
                    if (i + 1 == mKeys.length()) {

                        mOp.withYieldAllowed(true);
                    }

                    batch.add(mOp.build());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return batch;
    }


    /**
     * Builds rows for the first image only, with priority 0; the loop bound stops after one
     * element.
     */
    public ArrayList<ContentProviderOperation> generateFirstImagesOperations(JSONObject mJson) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        JSONObject image;
        JSONArray mImages;

        String contentId;
        try {
            contentId = mJson.getString("id");

            if (mJson.has("images")) {


                mImages = mJson.getJSONArray("images");

                // The i < 1 bound means at most one pass, whatever the array length.
                for (int i = 0; (i < mImages.length()) && (i < 1); i++) {

                    image = mImages.getJSONObject(i);
                    batch.addAll(generateImagesOperations(image, contentId, i));


                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return batch;
    }


    /**
     * Builds rows for every image after the first, each with its array index as priority, so a
     * three-image item yields priorities 1 and 2 here.
     */
    public ArrayList<ContentProviderOperation> generateRestImagesOperations(JSONObject mJson) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        JSONObject image;
        JSONArray mImages;

        String contentId;
        try {
            contentId = mJson.getString("id");

            if (mJson.has("images")) {


                mImages = mJson.getJSONArray("images");

                for (int i = 1; i < mImages.length(); i++) {

                    image = mImages.getJSONObject(i);

                    batch.addAll(generateImagesOperations(image, contentId, i));


                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return batch;
    }

    /**
     * Writes one Images row per entry of versions, all sharing the same image id and tagged with
     * the version key, then one link row joining the image to the content with priority count. Any
     * JSONException or NumberFormatException returns only the rows built before it, without the
     * link row: if the second version has a bad width, the first version's row is returned
     * unlinked.
     */
    public ArrayList<ContentProviderOperation> generateImagesOperations(JSONObject image, String contentId, int count) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        String url, id, description, byline, key;
        int width, height;

        try {

            // Prefer the Image ID but generate something unique and meaningful if none is supplied
            if (image.has("id")) {
                id = image.getString("id");
            } else {
                // With content id "abc" and count 2 the fallback id is "abc_image_2".
                id = contentId + "_image_" + count;

            }
            // description and byline must be present; a missing one drops the whole image, while
            // an empty one only leaves its column unset.
            description = image.getString("description");
            byline = image.getString("byline");

            JSONObject versions = image.getJSONObject("versions");

            // Each key of versions becomes the tag of its own Images row.
            Iterator<String> keys = versions.keys();

            while (keys.hasNext()) {

                key = keys.next();
                // Sizes are read as strings and parsed. A non-numeric value drops the image as a
                // missing key does.
                height = Integer.parseInt(versions.getJSONObject(key).getString("height"));
                // width and url are read from the same version object as height.
                width = Integer.parseInt(versions.getJSONObject(key).getString("width"));
                url = versions.getJSONObject(key).getString("url");


                ContentProviderOperation.Builder mOp = ContentProviderOperation.newInsert(NewsReaderContract.Images.CONTENT_URI)
                        .withValue("created_at", getTime())
                        .withValue("id", id)
                        .withValue("height", height)
                        .withValue("width", width)
                        .withValue("url", url)
                        .withValue("tag", key);
                // Empty strings are left out so the column keeps its default.
                if (!byline.isEmpty()) {
                    mOp.withValue("byline", byline);
                }
                if (!description.isEmpty()) {
                    mOp.withValue("description", description);
                }
                batch.add(mOp.build());
            }

            // Many-many relationship of images and content
            ContentProviderOperation.Builder rOp = ContentProviderOperation.newInsert(NewsReaderContract.Content.buildImagesDirUri(contentId))
                    .withValue("created_at", getTime())
                    .withValue("content_uuid", contentId)
                    .withValue("image_priority", count)
                    .withValue("image_uuid", id);


            // Added after all version rows, so it exists only when every version was read.
            batch.add(rOp.build());
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return batch;
    }


    /**
     * Current time in seconds.
     *
     * @return unix timestamp
     */
    protected static int getTime() {
        // Milliseconds divided by 1000 and cast to int, so 5,999 ms gives 5.
        return (int) ((new Date()).getTime() / 1000);
    }

    /**
     * True only when the type string matches one of the listed words in full, since String.matches
     * needs the whole string to match; "Article" or "articles" give false, and a missing type is
     * logged and gives false.
     */
    public static boolean isBloxItemOfAcceptedType(JSONObject bloxItem) {

        String allowedTypes = "(article|link|youtube|collection|event|business)";
        String type;
        boolean isValidType = false;

        try {
            type = bloxItem.getString("type");
            isValidType = type.matches(allowedTypes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isValidType;
    }


    /*
     * Map JSON object keys to database column values, taking into account data type
     *
     */

    public static ContentProviderOperation.Builder mapBloxValuesToOperation(JSONObject mJson, ContentProviderOperation.Builder mOp) {

        String value;
        int intValue;
        boolean boolValue;
        double doubleValue;

        // Items of another type return null with the builder untouched.
        if (isBloxItemOfAcceptedType(mJson)) {
            // Every must-have key is checked before any value is added, so a rejected item leaves
            // mOp unchanged.
            for (String key : bloxMustHaveMappings) {
                if (!mJson.has(key)) {
                    return null;
                }
                try {
                    value = mJson.getString(key);
                    if (value.isEmpty()) {
                        return null;
                    }
                } catch (JSONException e) {
                    return null;
                }
            }
            // ImmutableMap keeps insertion order, and withValue replaces an earlier value for the
            // same column, so when an item has both resource_url and video_id the later video_id
            // ends up in cText5.
            for (String key : bloxJsonToDbTextMappings.keySet()) {
                if (mJson.has(key)) {
                    try {
                        value = mJson.getString(key);
                        if (!value.isEmpty()) {
                            mOp.withValue(bloxJsonToDbTextMappings.get(key), value);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The string read only checks for emptiness; getInt then reads the number, and a value
            // it can't read is logged and only that key is skipped.
            for (String key : bloxJsonToDbIntegerMappings.keySet()) {
                if (mJson.has(key)) {
                    try {
                        value = mJson.getString(key);

                        if (!value.isEmpty()) {

                            intValue = mJson.getInt(key);

                            mOp.withValue(bloxJsonToDbIntegerMappings.get(key), intValue);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs after the integer loop, so supportsComments overwrites a featuredPriority value
            // already put in cInt2.
            for (String key : bloxJsonBooleanToDbIntegerMappings.keySet()) {
                if (mJson.has(key)) {
                    try {
                        value = mJson.getString(key);

                        if (!value.isEmpty()) {
                            boolValue = mJson.getBoolean(key);

                            mOp.withValue(bloxJsonBooleanToDbIntegerMappings.get(key), boolValue ? 1 : 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A JSONException inside this object stops the remaining keys but keeps values already
            // added.
            if (mJson.has("geolocation")) {
                try {
                    JSONObject mObj = mJson.getJSONObject("geolocation");
                    for (String key : bloxGeoJsonToDbDoubleMappings.keySet()) {

                        if (mObj.has(key) && !mObj.getString(key).isEmpty()) {
                            doubleValue = mObj.getDouble(key);
                            mOp.withValue(bloxGeoJsonToDbDoubleMappings.get(key), doubleValue);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // Runs after the top-level text loop, so contact values replace top-level values
            // mapped to the same column, such as contact phone over resource_url in cText5.
            if (mJson.has("contact")) {
                try {
                    JSONObject mObj = mJson.getJSONObject("contact");
                    for (String key : bloxContactJsonToDbTextMappings.keySet()) {
                        if (mObj.has(key) && !mObj.getString(key).isEmpty()) {
                            value = mObj.getString(key);

                            if (!value.isEmpty()) {
                                mOp.withValue(bloxContactJsonToDbTextMappings.get(key), value);

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Venue text goes to cText9 through cText16.
            if (mJson.has("venue")) {
                try {
                    JSONObject mObj = mJson.getJSONObject("venue");
                    for (String key : bloxVenueJsonToDbTextMappings.keySet()) {
                        if (mObj.has(key) && !mObj.getString(key).isEmpty()) {
                            value = mObj.getString(key);

                            if (!value.isEmpty()) {
                                mOp.withValue(bloxVenueJsonToDbTextMappings.get(key), value);

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // The venue object is read a second time for its coordinates, into cDouble1 and
            // cDouble2.
            if (mJson.has("venue")) {
                try {
                    JSONObject mObj = mJson.getJSONObject("venue");
                    for (String key : bloxVenueJsonToDbDoubleMappings.keySet()) {
                        if (mObj.has(key) && !mObj.getString(key).isEmpty()) {
                            doubleValue = mObj.getDouble(key);

                            mOp.withValue(bloxVenueJsonToDbDoubleMappings.get(key), doubleValue);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // With article 3 and gallery 2 the sum 5 is written to cInt1, replacing an endtime or
            // yearstarted value put there earlier.
            if (mJson.has("relatedAssetCounts")) {
                int relatedCount = 0;
                try {
                    JSONObject mObj = mJson.getJSONObject("relatedAssetCounts");
                    for (String key : bloxRelatedAssetCountsJsonToIntegerMappings) {
                        if (mObj.has(key) && !mObj.getString(key).isEmpty()) {
                            intValue = mObj.getInt(key);

                            relatedCount += intValue;
                        }
                    }
                    // A zero total leaves cInt1 as the earlier loops set it.
                    if (relatedCount > 0) {
                        mOp.withValue("cInt1", relatedCount);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // Stamped last, after every mapped value.
            mOp.withValue("created_at", getTime());

            return mOp;

        }


        // Callers must check for null, which marks a rejected item.
        return null;
    }


    static {
        // Create a mapping between JSON keys and
        // ContentProvider Columns

        // String mappings
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        // Several keys share a column, such as permalink, schedule and business_id in cText1; an
        // item carrying more than one keeps the value of the key put last.
        builder.put("id", "id")
                .put("type", "type")
                .put("title", "title")
                .put("url", "url")
                .put("resource_url", "cText5")
                .put("body", "cTextNoCase1")
                .put("video_id", "cText5")
                .put("website", "cText2")
                .put("cost", "cText3")
                .put("permalink", "cText1")
                .put("byline", "cText2")
                .put("subhead", "cText3")
                .put("prologue", "cText4")
                .put("schedule", "cText1")
                .put("description", "cTextNoCase1")
                .put("business_id", "cText1")
                .put("address1", "cText3")
                .put("address2", "cText4")
                .put("city", "cText5")
                .put("state", "cText6")
                .put("zipCode", "cText7")
                .put("phone", "cText8")
        ;
        bloxJsonToDbTextMappings = builder.build();

        // Mappings specifically for geolocation objects
        builder = ImmutableMap.builder();
        // Geolocation keys keep their own names as columns.
        builder.put("latitude", "latitude").put("longitude", "longitude")
        ;

        bloxGeoJsonToDbDoubleMappings = builder.build();

        // Mappings specifically for contact objects

        builder = ImmutableMap.builder();
        builder.put("name", "cText4").put("phone", "cText5").put("email", "cText6").put("screen_name", "cText7").put("avatar", "cText8")
        ;

        bloxContactJsonToDbTextMappings = builder.build();

        // Mappings specifically for venue objects

        builder = ImmutableMap.builder();
        // Venue url and name use columns of their own, apart from the top-level url and title.
        builder.put("uuid", "cText9").put("logo", "cText10").put("name", "cText11").put("url", "cText12").put("address", "cText13").put("city", "cText14").put("state", "cText15").put("zip", "cText16")
        ;

        bloxVenueJsonToDbTextMappings = builder.build();

        // Venue double values mappings
        builder = ImmutableMap.builder();
        builder.put("latitude", "cDouble1").put("longitude", "cDouble2")
        ;

        bloxVenueJsonToDbDoubleMappings = builder.build();

        // Mappings specifically for Integer values

        builder = ImmutableMap.builder();
        // endtime and yearstarted both go to cInt1, and featuredPriority to cInt2, which later
        // mappings in mapBloxValuesToOperation can overwrite.
        builder.put("starttime", "starttime").put("revision", "revision").put("lastupdated", "last_updated").put("commentCount", "cInt3").put("endtime", "cInt1").put("duration", "cInt4").put("yearstarted", "cInt1").put("featuredPriority", "cInt2")
        ;

        bloxJsonToDbIntegerMappings = builder.build();

        // Mappings for mapping the raw JSON Boolean values to Integers in the SQLite db

        builder = ImmutableMap.builder();
        // Stored as 1 or 0.
        builder.put("supportsComments", "cInt2").put("recur", "cInt5")
        ;

        bloxJsonBooleanToDbIntegerMappings = builder.build();

        // Keys of the relatedAssetCounts object. The Integers associated with these keys
        // are summed and stored in cInt1, rather than stored in separate columns

        bloxRelatedAssetCountsJsonToIntegerMappings = ImmutableList.of("article", "audio", "link", "youtube", "gallery");


        // Every accepted item must have all five keys non-empty, including starttime.
        bloxMustHaveMappings = ImmutableList.of("id", "type", "starttime", "title", "url");


    }
}
