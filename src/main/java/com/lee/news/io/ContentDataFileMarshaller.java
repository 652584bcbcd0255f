package com.lee.news.io;

import android.content.Context;

import com.lee.news.config.TNConfig;
import com.lee.news.model.ContentSourceData;
import com.lee.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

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
        return new File(context.getCacheDir(), "content_source_" + cs.getHashCode());
    }

    /**
     * Replaces the source's saved copy. A failed write is logged and leaves no partial file.
     */
    public void save(TNConfig.TNNavContentSource cs, ContentSourceData data) {
        File file = fileFor(cs);
        File temp = new File(file.getPath() + ".tmp");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(temp));
            out.writeObject(data);
            out.close();
            out = null;
            if (!temp.renameTo(file)) {
                throw new IOException("cannot rename " + temp);
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Couldn't save " + file + ": " + e.getMessage());
            temp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The source's saved copy, or null when there is none or it cannot be read.
     */
    public ContentSourceData load(TNConfig.TNNavContentSource cs) {
        File file = fileFor(cs);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return (ContentSourceData) in.readObject();
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Couldn't read " + file + ": " + e.getMessage());
        } catch (ClassNotFoundException e) {
            LogUtils.LOGE(TAG, "Couldn't read " + file + ": " + e.getMessage());
        } catch (ClassCastException e) {
            LogUtils.LOGE(TAG, "Couldn't read " + file + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
}
