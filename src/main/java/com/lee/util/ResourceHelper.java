/*
 * Reads a raw resource fully into memory and decodes it as UTF-8 text.
 */
package com.lee.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads raw resources.
 */
public class ResourceHelper {

    private static final String TAG = LogUtils.makeLogTag("ResourceHelper");

    private ResourceHelper() {
    }

    /**
     * The whole raw resource as UTF-8 text, or null if it cannot be read.
     */
    public static String parseResource(Context context, int rawId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(rawId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1; the whole resource is held in
            // memory, so it must fit.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding waits until all bytes are in, so a multi-byte character split across two
            // chunks is still decoded whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Couldn't read raw resource " + rawId + ": " + e.getMessage());
            return null;
        } finally {
            // Closes the stream after both success and failure; an error on close is ignored,
            // since by then the text is read or the failure has been logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
