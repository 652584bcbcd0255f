package com.lee.news.io;

import android.content.Context;

import com.lee.news.model.Article;
import com.lee.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The reading list: the articles the reader saved, kept in order in one file of the app's
 * private storage.
 */
public class ArticleFileMarshaller {

    private static final String TAG = LogUtils.makeLogTag("ArticleFileMarshaller");
    private static final String FILE_NAME = "reading_list.dat";

    private final Context context;

    public ArticleFileMarshaller(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The saved articles, or null when none were ever saved or the file cannot be read.
     */
    @SuppressWarnings("unchecked")
    public List<Article> load() {
        File file = context.getFileStreamPath(FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(FILE_NAME)));
            return (List<Article>) in.readObject();
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "cannot read reading list: " + e);
        } catch (ClassNotFoundException e) {
            LogUtils.LOGE(TAG, "cannot read reading list: " + e);
        } finally {
            close(in);
        }
        return null;
    }

    /**
     * Replaces the saved articles with these.
     */
    public void save(List<Article> articles) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(
                    context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)));
            out.writeObject(new ArrayList<Article>(articles));
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "cannot save reading list: " + e);
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "cannot close reading list: " + e);
            }
        }
    }
}
