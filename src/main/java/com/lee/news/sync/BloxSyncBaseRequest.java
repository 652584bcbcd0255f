/*
 * A Volley GET request for a Blox feed that hands the body to its listener as a decoded String.
 * The short constructor supplies an error listener that only logs. parseNetworkResponse picks the
 * charset from the response headers.
 */
package com.lee.news.sync;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.lee.util.LogUtils;

import java.io.UnsupportedEncodingException;

/**
 * A GET request for a Blox JSON feed, answered as a String. Feeds are read as UTF-8 unless the
 * response names another charset, and responses are not kept in Volley's cache, so every sync asks
 * the server.
 */
public class BloxSyncBaseRequest extends StringRequest {

    private static final String TAG = LogUtils.makeLogTag("BloxSyncBaseRequest");

    /**
     * Failures are only logged.
     */
    public BloxSyncBaseRequest(String url, Response.Listener<String> listener) {
        // Delegates to the three-argument constructor with a logging error listener.
        this(url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.LOGE(TAG, "request failed: " + error);
            }
        });
    }

    public BloxSyncBaseRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        // Turned off for every instance, whichever constructor is used.
        setShouldCache(false);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // parseCharset takes the charset from Content-Type, defaulting to UTF-8 when none is
            // named; for example "application/json; charset=ISO-8859-1" is decoded as Latin-1.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // A charset name the platform does not know falls back to the platform default
            // charset.
            parsed = new String(response.data);
        }
        // Cache headers are still parsed and passed on, but with setShouldCache(false) Volley does
        // not store the entry.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
