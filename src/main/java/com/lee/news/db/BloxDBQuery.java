/*
 * Keeps a query_log table that records, for each query hash, when data for that query was last
 * stored, so a subclass only has to supply getLogHash. log replaces the row for the hash, and
 * getLastLoggedTimestamp reads it back; the static createStorage and flushOldData build and prune
 * the table.
 */
package com.lee.news.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Log;

import com.lee.util.DateHelper;

import java.util.Date;

public abstract class BloxDBQuery {
    static void createStorage(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS query_log");

        String sql =
                "CREATE TABLE query_log ( " +
                        "_id INTEGER PRIMARY KEY, " +
                        "loghash TEXT, " +
                        "timestamp INTEGER)";
        db.execSQL(sql);
    }

    static void flushOldData(SQLiteDatabase db) {
        // remove logs older than a week prior to start of today
        long agedContentDate = DateHelper.getStartOfToday().getTime() - DateUtils.WEEK_IN_MILLIS;

        // Entries from midnight seven days ago onward are kept.
        final String sql =
                "DELETE FROM query_log WHERE timestamp < " + agedContentDate;
        db.execSQL(sql);
    }

    /**
     * Deleting before inserting keeps at most one row per loghash, so fetching the same query
     * again replaces its timestamp instead of adding a row.
     */
    void log(SQLiteDatabase db, Date ts) {
        String loghash = getLogHash();
        String sql =
                "DELETE FROM query_log WHERE loghash = ?";
        db.execSQL(sql, new Object[] { loghash });

        ContentValues cv = new ContentValues();
        cv.put("loghash", loghash);
        cv.put("timestamp", ts.getTime());
        db.insert("query_log", null, cv);
    }

    /**
     * Returns 0 when the hash has no row or the cursor is null, and callers turn that into the
     * epoch. When several rows exist, only the first row's timestamp is used.
     */
    Long getLastLoggedTimestamp(SQLiteDatabase db) {
        Long ts = 0L;

        String loghash = getLogHash();

        String sql =
                "SELECT * FROM query_log WHERE loghash = ?";
        Cursor cursor = db.rawQuery(sql, new String[] { loghash });
        if(cursor != null && cursor.getCount() != 0) {
            if(cursor.getCount() != 1) {
                Log.w("android-news", "BloxDBQuery found " + cursor.getCount() + " rows for loghash " + loghash);
            }

            cursor.moveToFirst();

            ts = cursor.getLong(cursor.getColumnIndex("timestamp"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return ts;
    }

    protected abstract String getLogHash();
}
