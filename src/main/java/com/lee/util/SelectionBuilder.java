/*
 * Collects state over chained calls. table and where fill the fields, mapToTable and map fill the
 * projection map, and query, update or delete then pass the table, the joined selection and the
 * collected arguments to SQLiteDatabase. The arguments keep the order of the where calls, which
 * matches the order of the "?" marks in the joined selection. Nothing clears an instance, so each
 * statement needs a new builder, and table must be set before any of the three final calls.
 */
package com.lee.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a query, update or delete on one table (or join) from where clauses added one at a time,
 * each with its own "?" arguments; the clauses are joined with AND. Projection columns can be
 * mapped to a qualified column or to an SQL expression.
 */
public class SelectionBuilder {
    private static final String TAG = LogUtils.makeLogTag("SelectionBuilder");

    private String mTable = null;
    /**
     * Keys are the column names callers ask for; values replace them in the projection.
     */
    private final Map<String, String> mProjectionMap = new HashMap<String, String>();
    private final StringBuilder mSelection = new StringBuilder();
    /**
     * One flat list across all clauses, in call order.
     */
    private final ArrayList<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Adds a clause, ANDed with the ones before it. An empty clause adds nothing, and then must
     * come without arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }

        // For example, where("a = ?", "1") then where("b = ? OR c = ?", "2", "3") gives "(a = ?)
        // AND (b = ? OR c = ?)" with args [1, 2, 3]; the brackets keep an OR inside one clause
        // from binding across the AND.
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");
        // A null args array adds none; the number of "?" marks in the clause is not checked
        // against the arguments.
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    /**
     * The column is read from the given table, e.g. "_id" becomes "content_sections._id".
     */
    public SelectionBuilder mapToTable(String column, String table) {
        mProjectionMap.put(column, table + "." + column);
        return this;
    }

    /**
     * The column is computed by the SQL expression, e.g. "(SELECT ...) AS preview_100".
     */
    public SelectionBuilder map(String fromColumn, String toClause) {
        // For example, map("count", "COUNT(*)") makes a requested "count" column select "COUNT(*)
        // AS count", so the cursor column keeps the requested name.
        mProjectionMap.put(fromColumn, toClause + " AS " + fromColumn);
        return this;
    }

    private String getSelection() {
        // With no clauses this is an empty string, which SQLiteDatabase treats as no where clause,
        // so every row matches.
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    private void assertTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    private void mapColumns(String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            // Names without a mapping pass through as written.
            final String target = mProjectionMap.get(columns[i]);
            if (target != null) {
                columns[i] = target;
            }
        }
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, columns, null, null, orderBy, null);
    }

    /**
     * The columns array is rewritten in place by the mappings; null selects every column.
     */
    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy,
            String having, String orderBy, String limit) {
        assertTable();
        if (columns != null) {
            mapColumns(columns);
        }
        LogUtils.LOGV(TAG, "query(columns=" + Arrays.toString(columns) + ") " + this);
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), groupBy, having,
                orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        LogUtils.LOGV(TAG, "update() " + this);
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        LogUtils.LOGV(TAG, "delete() " + this);
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + mTable + ", selection=" + getSelection()
                + ", selectionArgs=" + mSelectionArgs + "]";
    }
}
