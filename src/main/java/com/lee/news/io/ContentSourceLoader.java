/*
 * Fetches a feed over HTTP with fetch and parses its JSON array in parseContent. parseContent
 * picks a content class per item type and fills the type-specific fields, then parseCommon fills
 * the fields all types share. Loading goes through the lazily made singleton. The static fetch and
 * text are also used by CalendarEventsLoader, and event items are built by its parseEvent. Network
 * or JSON failures are logged and end in null, while an item of an unknown type is just skipped.
 */
package com.lee.news.io;

import com.lee.news.model.Article;
import com.lee.news.model.BloxContent;
import com.lee.news.model.Image;
import com.lee.news.model.ImageGallery;
import com.lee.news.model.Link;
import com.lee.news.model.YouTubeVideo;
import com.lee.news.sync.BloxJsonHandler;
import com.lee.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Loads a feed straight from the feeder into content objects, without the provider: article,
 * link, youtube, collection, event and business items become Article, Link, YouTubeVideo,
 * ImageGallery, CalendarEvent and Article (the business description as its body). It blocks on the
 * network, so callers run it off the main thread. Each load gives null when the fetch or the parse
 * fails.
 */
public class ContentSourceLoader {

    private static final String TAG = LogUtils.makeLogTag("ContentSourceLoader");

    private static ContentSourceLoader INSTANCE;

    private ContentSourceLoader() {
    }

    /**
     * Synchronized so that two threads calling it first cannot make two instances; the loader
     * holds no fields, so the instance only saves allocations.
     */
    public static synchronized ContentSourceLoader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ContentSourceLoader();
        }
        return INSTANCE;
    }

    /**
     * The items of the feed at url, in feed order.
     */
    public List<? extends BloxContent> loadFeederUrl(String url) {
        LogUtils.LOGD(TAG, "loading " + url);
        try {
            return parseContent(fetch(url));
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Couldn't load " + url + ": " + e.getMessage());
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "Couldn't parse " + url + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * The search feed at url for text: url gets the parameter q with the URL-encoded text.
     */
    public List<? extends BloxContent> loadArticleSearch(String text, String url) {
        String query;
        try {
            // A null text searches for the empty string, giving "q=".
            query = URLEncoder.encode(text != null ? text : "", "UTF-8");
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Couldn't encode search text: " + e.getMessage());
            return null;
        }
        // q joins with "&" when url already has a query, so ".../search?t=article" becomes
        // ".../search?t=article&q=city+hall"; otherwise it joins with "?".
        return loadFeederUrl(url + (url.contains("?") ? "&" : "?") + "q=" + query);
    }

    /**
     * The body of the answer to a GET of url, read as UTF-8; an answer other than 200 is an
     * IOException.
     */
    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds: 15 s to connect and 30 s per read, so a silent server
        // ends in an IOException instead of blocking the caller's thread indefinitely.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200, including 204 and other 2xx codes, throws, so callers see
            // such answers as failures.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Items of another type, or without an id, are skipped.
     */
    private List<BloxContent> parseContent(String json) throws JSONException {
        JSONArray items = new JSONArray(json);
        List<BloxContent> contentList = new ArrayList<BloxContent>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String type = item.optString("type");
            BloxContent content;
            // For both types a missing or empty body falls back to description.
            if ("article".equals(type) || "business".equals(type)) {
                Article article = new Article();
                String body = text(item, "body");
                article.setBody(body != null ? body : text(item, "description"));
                content = article;
            } else if ("link".equals(type)) {
                content = new Link();
            } else if ("youtube".equals(type)) {
                YouTubeVideo video = new YouTubeVideo();
                video.setVideoID(text(item, "video_id"));
                content = video;
            } else if ("collection".equals(type)) {
                content = new ImageGallery();
            } else if ("event".equals(type) && CalendarEventsLoader.hasRequiredFields(item)) {
                content = CalendarEventsLoader.parseEvent(item);
            } else {
                continue;
            }
            // This check runs after the object is built. An item of a known type without an id is
            // dropped here, so parseCommon, whose getString("id") would throw, is never reached.
            if (text(item, "id") == null) {
                continue;
            }
            parseCommon(item, content);
            contentList.add(content);
        }
        LogUtils.LOGD(TAG, "parsed " + contentList.size() + " of " + items.length() + " items");
        return contentList;
    }

    /**
     * Fields every type shares. Times in the feed are epoch seconds.
     */
    private void parseCommon(JSONObject item, BloxContent content) throws JSONException {
        // For events, parseCommon runs after parseEvent and sets the id, title, url and start time
        // again from the same item.
        content.setId(item.getString("id"));
        content.setTitle(text(item, "title"));
        content.setByline(text(item, "byline"));
        content.setPrologue(text(item, "prologue"));
        content.setUrl(text(item, "url"));
        // The text check keeps getLong from throwing on a missing or empty starttime, which leaves
        // the start time unset.
        if (text(item, "starttime") != null) {
            content.setStartTime(new Date(item.getLong("starttime") * 1000L));
        }
        content.setSupportsComments(item.optBoolean("supportsComments", false));
        content.setCommentCount(item.optInt("commentCount", 0));

        JSONObject related = item.optJSONObject("relatedAssetCounts");
        if (related != null) {
            // The counts under every listed key are summed; for example, 2 under one key and 3
            // under another give 5, and absent keys count as 0.
            int relatedCount = 0;
            for (String key : BloxJsonHandler.bloxRelatedAssetCountsJsonToIntegerMappings) {
                relatedCount += related.optInt(key, 0);
            }
            content.setRelatedCount(relatedCount);
        }

        JSONObject geolocation = item.optJSONObject("geolocation");
        if (geolocation != null) {
            content.setLatitude(text(geolocation, "latitude"));
            content.setLongitude(text(geolocation, "longitude"));
        }

        JSONArray images = item.optJSONArray("images");
        if (images != null) {
            List<Image> imageList = new ArrayList<Image>();
            for (int i = 0; i < images.length(); i++) {
                JSONObject source = images.getJSONObject(i);
                Image image = new Image();
                // Same id rule as the provider's image rows.
                image.setId(source.has("id") ? source.getString("id") : content.getId() + "_image_" + i);
                JSONObject versions = source.optJSONObject("versions");
                if (versions != null) {
                    Iterator<String> tags = versions.keys();
                    while (tags.hasNext()) {
                        String tag = tags.next();
                        // Each version tag maps to its url; a version object without a url throws
                        // and fails the whole feed.
                        image.putVersion(tag, versions.getJSONObject(tag).getString("url"));
                    }
                }
                imageList.add(image);
            }
            content.setImages(imageList);
        }
    }

    /**
     * The value as text, or null when it is missing, JSON null or empty.
     */
    static String text(JSONObject object, String key) {
        // has is false for a missing key and isNull is true for JSON null, which optString would
        // otherwise return as the text "null".
        if (!object.has(key) || object.isNull(key)) {
            return null;
        }
        String value = object.optString(key);
        // Numbers come back as text too, so 42 becomes "42"; this is why callers test text before
        // calling getLong.
        return value.isEmpty() ? null : value;
    }
}
