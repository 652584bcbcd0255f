/*
 * Stores Java-serialized objects in files. The instance methods map a content source to
 * content_source_<hash> under the cache directory. The static read and write, shared with
 * ArticleFileMarshaller, do the streaming. Neither throws: write logs failures and read turns them
 * into null.
 */
package com.lee.news.io;

import android.content.Context;

import com.lee.news.config.TNConfig;
import com.lee.news.model.ContentSourceData;
import com.lee.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps the on-disk copy of a content source's items, one serialized ContentSourceData per source
 * in the app's cache directory, named after the source's hash.
 */
public class ContentDataFileMarshaller {

    private static final String TAG = LogUtils.makeLogTag("ContentDataFileMarshaller");

    private final Context context;

    public ContentDataFileMarshaller(Context context) {
        this.context = context;
    }

    private File fileFor(TNConfig.TNNavContentSource cs) {
        // The system may clear files in the cache directory, after which load simply gives null.
        return new File(context.getCacheDir(), "content_source_" + cs.getHashCode());
    }

    /**
     * Replaces the source's saved copy.
     */
    public void save(TNConfig.TNNavContentSource cs, ContentSourceData data) {
        write(fileFor(cs), data);
    }

    /**
     * The source's saved copy, or null when there is none or it cannot be read.
     */
    public ContentSourceData load(TNConfig.TNNavContentSource cs) {
        Object data = read(fileFor(cs));
        // A file holding some other serialized type is treated as if there were no file.
        return (data instanceof ContentSourceData) ? (ContentSourceData) data : null;
    }

    /**
     * Replaces the file with the serialized object. A failed write is logged.
     */
    static void write(File file, Serializable object) {
        // Opening the stream truncates any old copy. Try-with-resources closes, and so flushes,
        // the buffered stream even when writeObject throws.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeObject(object);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Couldn't save " + file + ": " + e.getMessage());
        }
    }

    /**
     * The object serialized in the file, or null when there is none or it cannot be read.
     */
    static Object read(File file) {
        // A missing file, as before the first save, returns null without logging.
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            LogUtils.LOGE(TAG, "Couldn't read " + file + ": " + e.getMessage());
            return null;
        }
    }
}
