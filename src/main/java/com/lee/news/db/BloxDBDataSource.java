/*
 * Gives data sources helpers that read a value by column name from the cursor's current row.
 */
package com.lee.news.db;

import android.database.Cursor;

/**
 * Base of the data sources over the database from BloxDBOpener: reads a cursor's columns by name.
 */
public abstract class BloxDBDataSource {

    /**
     * Null when the column holds NULL.
     */
    protected String getColumnString(Cursor cursor, String columnName) {
        // getColumnIndexOrThrow raises IllegalArgumentException when the cursor has no column of
        // that name, so a misspelled name fails at once.
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * 0 when the column holds NULL.
     */
    protected long getColumnLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * 0 when the column holds NULL.
     */
    protected int getColumnInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }
}
