/*
 * Keeps bitmaps on disk as compressed files in a DiskLruCache directory under the app's cache dir,
 * with one value per key. The constructor looks up the shared DiskLruCache for that directory in a
 * static map, or opens it. put and getBitmap then write and read through that cache. When opening
 * failed, diskCache stays null, so put stores nothing and getBitmap gives null. put commits only a
 * fully written value, and getBitmap decodes from a snapshot that it always closes.
 */
package com.lee.news.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;
import com.lee.util.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept on disk under a key, in a size-bounded directory of the app's cache (least
 * recently used ones go first). Keys are lowercase letters, digits, '_' and '-'. Every cache made
 * with the same name shares one open directory.
 */
public class DiskLruImageCache {

    private static final String TAG = LogUtils.makeLogTag("DiskLruImageCache");
    /**
     * Both are passed to DiskLruCache.open; with VALUE_COUNT 1 each entry holds a single value at
     * index 0, which put and getBitmap use.
     */
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    /**
     * Keyed by directory path and guarded by locking on the map itself; an entry found closed is
     * replaced by a fresh open.
     */
    private static final Map<String, DiskLruCache> openCaches = new HashMap<String, DiskLruCache>();

    private DiskLruCache diskCache;
    private final Bitmap.CompressFormat compressFormat;
    private final int compressQuality;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
                             Bitmap.CompressFormat compressFormat, int quality) {
        this.compressFormat = compressFormat;
        this.compressQuality = quality;
        File directory = new File(context.getCacheDir(), uniqueName);
        // Holding the lock means two caches built at once for the same name get one DiskLruCache
        // instead of opening the directory twice.
        synchronized (openCaches) {
            diskCache = openCaches.get(directory.getPath());
            if (diskCache == null || diskCache.isClosed()) {
                try {
                    diskCache = DiskLruCache.open(directory, APP_VERSION, VALUE_COUNT, diskCacheSize);
                    openCaches.put(directory.getPath(), diskCache);
                } catch (IOException e) {
                    LogUtils.LOGE(TAG, "cannot open " + directory + ": " + e);
                    // A null cache turns this instance into a no-op for put and getBitmap.
                    diskCache = null;
                }
            }
        }
    }

    /**
     * Stores the bitmap under the key, in place of any stored before.
     */
    public void put(String key, Bitmap data) {
        if (diskCache == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            // edit gives null while another editor for this key is still open.
            editor = diskCache.edit(key);
            if (editor == null) {
                // Another writer has this key open.
                return;
            }
            OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
            boolean written;
            try {
                written = data.compress(compressFormat, compressQuality, out);
            } finally {
                // The stream is closed before commit or abort, even when compress throws, so the
                // value file is complete before it is committed.
                out.close();
            }
            if (written) {
                // commit makes the value visible to get, and flush writes the cache journal out.
                editor.commit();
                diskCache.flush();
            } else {
                // compress returned false: abort drops the partial file and keeps any value stored
                // before.
                editor.abort();
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "cannot store " + key + ": " + e);
            if (editor != null) {
                // abortUnlessCommitted frees the key's editor so a later put can edit it, and
                // leaves alone a commit that already went through.
                editor.abortUnlessCommitted();
            }
        }
    }

    /**
     * The bitmap stored under the key, or null when there is none.
     */
    public Bitmap getBitmap(String key) {
        if (diskCache == null) {
            return null;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            InputStream in = snapshot.getInputStream(0);
            // decodeStream gives null for bytes it cannot decode, and that null is returned like a
            // miss.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "cannot read " + key + ": " + e);
            return null;
        } finally {
            if (snapshot != null) {
                // Runs after decodeStream has read the stream, and also on a miss or error, so the
                // snapshot's stream is always released.
                snapshot.close();
            }
        }
    }
}
