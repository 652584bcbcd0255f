/*
 * Points at reading_list.dat in the app's files directory and hands reading and writing to
 * ContentDataFileMarshaller's static read and write.
 */
package com.lee.news.io;

import android.content.Context;

import com.lee.news.model.Article;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The reading list: the articles the reader saved, kept in order in one file of the app's
 * private storage.
 */
public class ArticleFileMarshaller {

    private static final String FILE_NAME = "reading_list.dat";

    private final File file;

    public ArticleFileMarshaller(Context context) {
        // The application context is used only to locate the file, and only the File is kept, so
        // no context is held.
        file = context.getApplicationContext().getFileStreamPath(FILE_NAME);
    }

    /**
     * The saved articles, or null when none were ever saved or the file cannot be read.
     */
    @SuppressWarnings("unchecked")
    public List<Article> load() {
        return (List<Article>) ContentDataFileMarshaller.read(file);
    }

    /**
     * Replaces the saved articles with these.
     */
    public void save(List<Article> articles) {
        // The list is copied into an ArrayList, which is Serializable, because a List argument
        // need not be.
        ContentDataFileMarshaller.write(file, new ArrayList<Article>(articles));
    }
}
