/*
 * Hands out ContentSourceData for a navigation content source from layered stores: an in-memory
 * map, a network fetch through ContentSourceLoader whose results are also saved to disk, and the
 * disk copy read through ContentDataFileMarshaller. init must run before getInstance, which
 * otherwise logs an error and returns null. The single instance keeps the application context and
 * one map keyed by each source's hash string. getDataForContentSource picks among these stores in
 * a fixed order and never returns null.
 */
package com.lee.news.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.lee.news.io.ContentDataFileMarshaller;
import com.lee.news.io.ContentSourceLoader;
import com.lee.news.model.BaseContent;
import com.lee.news.model.ContentSourceData;
import com.lee.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ContentSourceService {

    /**
     * Bit flags combined with OR. FLAG_CACHED_DATA skips the network when memory data is missing
     * or stale. FLAG_FORCE_REMOTE_FETCH bypasses fresh memory data and overrides FLAG_CACHED_DATA
     * when both are set.
     */
    public static final int FLAG_CACHED_DATA = 1;
    public static final int FLAG_FORCE_REMOTE_FETCH = 1 << 1;
    private static final String TAG = LogUtils.makeLogTag("ContentSourceService");

    protected static ContentSourceService INSTANCE;
    protected static Context appContext;

    /**
     * Keyed by TNNavContentSource.getHashCode, so sources with the same title, type, icon, path
     * and url share one entry.
     */
    protected HashMap<String, ContentSourceData> contentSourceDataMap = new HashMap<>();

    protected ContentSourceService() {
    }

    /**
     * Each call builds a new instance, so any data cached in the previous map is dropped.
     */
    public static void init(Context appContext) {
        INSTANCE = new ContentSourceService();
        ContentSourceService.appContext = appContext;
    }

    public static ContentSourceService getInstance() {
        if (INSTANCE == null || appContext == null) {
            Log.e("android-news", "ContentSourceService.getInstance() called before .init()");
            return null;
        }
        return INSTANCE;
    }

    public ContentSourceData getDataForContentSource(TNConfig.TNNavContentSource cs) {
        return getDataForContentSource(cs, 0);
    }

    /**
     * Example: with flags = FLAG_CACHED_DATA and nothing in memory, the network is skipped and the
     * disk copy is loaded and stored in the map. If there is no disk copy, an empty list dated now
     * is returned. With flags = 0 and stale memory data, a failed fetch still returns the stale
     * data.
     */
    public ContentSourceData getDataForContentSource(TNConfig.TNNavContentSource cs, int flags) {
        ContentSourceData cachedData;
        ContentSourceData contentSourceData;
        boolean forceFetchFresh = (flags & FLAG_FORCE_REMOTE_FETCH) != 0;
        boolean useCachedData = (flags & FLAG_CACHED_DATA) != 0;

        cachedData = contentSourceDataMap.get(cs.getHashCode());

        //return fresh data if we have it, or if not force remote fetch and is recent enough
        if (cachedData != null && cachedData.isFresh() && !forceFetchFresh) {
            contentSourceData = cachedData;
            LogUtils.LOGD(TAG, "Data is fresh");
        } else {
            //or get new data, or return stale data, or get from disk, or create new one
            if (!useCachedData || forceFetchFresh) {
                ContentSourceData remoteData = fetchRemoteDataForContentSource(cs);
                if (remoteData != null) {
                    contentSourceDataMap.put(cs.getHashCode(), remoteData);
                    return remoteData;
                }
            }
            if (cachedData != null) {
                LogUtils.LOGD(TAG, "Data is stale");
                contentSourceData = cachedData;

            } else {
                cachedData = fetchCachedDataForContentSource(cs);
                if (cachedData != null) {
                    contentSourceDataMap.put(cs.getHashCode(), cachedData);
                    contentSourceData = cachedData;
                } else {
                    // The empty placeholder is not stored, so the next call tries the network and
                    // disk again.
                    contentSourceData = new ContentSourceData(new Date(), new ArrayList<BaseContent>());
                }
            }
        }
        return contentSourceData;
    }

    //download fresh data from the web
    private ContentSourceData fetchRemoteDataForContentSource(TNConfig.TNNavContentSource cs) {
        ContentSourceData contentSourceData = null;
        List<? extends BaseContent> contentList;
        ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without an active network that is connected or connecting, the method returns null and
        // the loader is never called.
        if (connMgr != null && connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnectedOrConnecting()) {
            ContentSourceLoader contentLoader = ContentSourceLoader.getInstance();
            contentList = contentLoader.loadFeederUrl(cs.getUrl(appContext));
            // A null or empty list counts as failure, so an empty download never overwrites the
            // saved disk copy.
            if (contentList != null && contentList.size() != 0) {
                contentSourceData = new ContentSourceData(new Date(), contentList);
                ContentDataFileMarshaller marshaller = new ContentDataFileMarshaller(appContext);
                marshaller.save(cs, contentSourceData);
            }
        }
        return contentSourceData;
    }

    //grab cached data from disk
    private ContentSourceData fetchCachedDataForContentSource(TNConfig.TNNavContentSource cs) {
        ContentSourceData contentSourceData;
        ContentDataFileMarshaller marshaller = new ContentDataFileMarshaller(appContext);

        contentSourceData = marshaller.load(cs);
        return contentSourceData;
    }

}
