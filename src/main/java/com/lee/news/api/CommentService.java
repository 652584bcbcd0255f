/*
 * Sends one comment as a URL-encoded form in a POST to the site's comment endpoint and reads the
 * JSON answer. The fields are encoded first and the body is sent with a fixed length. For statuses
 * of 400 and up the answer is read from the error stream. An answer with an errors array becomes
 * an ApiException; otherwise success means status 200 and a status field of ok. Network and parse
 * failures return false, and the connection is always disconnected.
 */
package com.lee.news.api;

import com.lee.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts readers' comments to the site's API (apiBaseUrl + "comment") for the site it was made
 * for.
 */
public class CommentService {

    private static final String TAG = LogUtils.makeLogTag("CommentService");
    /**
     * Applies to connecting and to reading alike, so each of the two steps gives up after 15
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final String siteId;

    public CommentService(String siteId) {
        this.siteId = siteId;
    }

    /**
     * Posts text as a comment on the item (id, url, title) as the user with this e-mail and
     * password. Returns true when the site took the comment, false when it could not be reached
     * or its answer could not be read.
     *
     * @throws ApiException when the site refused the comment; it holds the site's reasons (an
     *                      empty comment, an unknown user, a wrong password ...)
     */
    public boolean postComment(String apiBaseUrl, String email, String password, String id,
                               String url, String title, String text) throws ApiException {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            appendField(form, "site", siteId);
            appendField(form, "email", email);
            appendField(form, "password", password);
            appendField(form, "id", id);
            appendField(form, "url", url);
            appendField(form, "title", title);
            appendField(form, "text", text);
            // Turned into bytes first because fixed-length mode needs the byte count, not the
            // character count; e.g. "é" is one character but two bytes.
            byte[] body = form.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(apiBaseUrl + "comment").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length must match the bytes written exactly, or the write fails.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // Closing the stream completes the request body before the status is read.
                out.close();
            }

            int status = connection.getResponseCode();
            // For error statuses getInputStream would throw, so the body is taken from the error
            // stream, which may be null.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject answer = new JSONObject(readAll(in));
            // Checked before the status, so an errors array makes the call throw even when the
            // status was 200.
            JSONArray errorArray = answer.optJSONArray("errors");
            if (errorArray != null) {
                List<String> errors = new ArrayList<String>();
                for (int i = 0; i < errorArray.length(); i++) {
                    errors.add(errorArray.getString(i));
                }
                throw new ApiException(errors);
            }
            // Both must hold; e.g. status 200 with a status field of "pending", or with none at
            // all, returns false.
            return status == HttpURLConnection.HTTP_OK && "ok".equals(answer.optString("status"));
        } catch (IOException e) {
            // Also covers a malformed address and encoding failures, since MalformedURLException
            // and UnsupportedEncodingException are IOExceptions.
            LogUtils.LOGE(TAG, "comment not posted: " + e);
            return false;
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "unreadable answer to comment: " + e);
            return false;
        } finally {
            // Null only when the failure came before openConnection returned.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void appendField(StringBuilder form, String name, String value)
            throws UnsupportedEncodingException {
        // The first field gets no leading &.
        if (form.length() > 0) {
            form.append('&');
        }
        // A null value is sent as an empty field, e.g. title=.
        form.append(name).append('=').append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
    }

    private static String readAll(InputStream in) throws IOException {
        // A missing body reads as empty text, so the JSON parse fails and postComment returns
        // false.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are gathered first and decoded once, so a multi-byte character split
            // across two reads stays whole.
            return bytes.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
