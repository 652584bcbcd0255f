/*
 * Builds prefixed log tags and passes each message unchanged to android.util.Log at the matching
 * level.
 */
package com.lee.util;

import android.util.Log;

/**
 * Log helpers that prefix every tag with the app's log name.
 */
public class LogUtils {
    private static final String LOG_PREFIX = "news_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    public static String makeLogTag(String str) {
        String tag = LOG_PREFIX + str;
        // Tags are cut to 23 characters, the length Android's logger accepts. With the 5-character
        // prefix only the first 18 characters of the name survive, so "BloxContentViewPager"
        // becomes "news_BloxContentViewPag".
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }
}
