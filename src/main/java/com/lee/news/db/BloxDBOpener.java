/*
 * Opens the writable calendar database through SQLiteOpenHelper and creates BloxDBQuery's storage
 * on first use. It records in a static flag whether that open created the file. Callers check the
 * flag right after open() to learn that they must also create the event tables.
 */
package com.lee.news.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lee.news.NewsApplication;
import com.lee.util.LogUtils;

import static com.lee.util.LogUtils.LOGI;

/**
 * Opens the calendar database, which holds the stored events and the query log. Foreign keys are
 * enforced, so deleting an event also deletes its section rows.
 */
public class BloxDBOpener extends SQLiteOpenHelper {
    private static final String TAG = LogUtils.makeLogTag("BloxDBOpener");
    private static final String DATABASE_NAME = "blox.db";
    private static final int DATABASE_VERSION = 1;

    private static boolean created;

    private BloxDBOpener(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static SQLiteDatabase open() {
        // Reset before every open, because onCreate runs only for a new file and is the only place
        // that sets the flag.
        created = false;
        return new BloxDBOpener(NewsApplication.getContext()).getWritableDatabase();
    }

    /**
     * True when the last open() created the database. It then holds the query log, and the
     * events tables are still to be made (CalendarEventsDataSource.createStorage).
     */
    public static boolean isNewDatabase() {
        return created;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs on every open, before onCreate, so each connection enforces foreign
        // keys, including the one that creates the tables.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LOGI(TAG, "creating " + DATABASE_NAME);
        BloxDBQuery.createStorage(db);
        created = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only one version so far
    }
}
