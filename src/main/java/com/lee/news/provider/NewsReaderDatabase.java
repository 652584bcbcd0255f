/*
 * Creates and maintains the app's SQLite store: a content table keyed by item id, images and
 * comments, link tables that tie items to sections, images, keywords and related items, and an
 * analytics log. Unique constraints with ON CONFLICT REPLACE make re-inserting a known key
 * overwrite the old row. Triggers on content delete its dependent rows, and a second-level trigger
 * removes images that no item links any more. Any version change handled by onUpgrade drops every
 * table and rebuilds through onCreate, so stored data is treated as disposable.
 */
package com.lee.news.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.lee.news.provider.NewsReaderContract.AnalyticsColumns;
import com.lee.news.provider.NewsReaderContract.CommentColumns;
import com.lee.news.provider.NewsReaderContract.ContentColumns;
import com.lee.news.provider.NewsReaderContract.DatabaseColumns;
import com.lee.news.provider.NewsReaderContract.ImageColumns;
import com.lee.news.provider.NewsReaderContract.SyncColumns;
import com.lee.util.LogUtils;

public class NewsReaderDatabase extends SQLiteOpenHelper {

	private static final String TAG = LogUtils.makeLogTag("NewsReaderDatabase");

	private static final String DATABASE_NAME = "newsreader.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which discards all
	 * stored rows.
	 */
	private static final int DATABASE_VERSION = 116;
	
	/**
	 * Trigger names are kept here so onUpgrade can drop them by name.
	 */
	private interface Triggers {
		String CONTENT_KEYWORDS_DELETE = "content_keywords_delete";
		String COMMENTS_DELETE = "comments_delete";
		String CONTENT_RELATED_DELETE = "content_related_delete";
		String CONTENT_SECTIONS_DELETE = "content_sections_delete";
		String CONTENT_IMAGES_DELETE = "content_images_delete";
		String IMAGES_DELETE = "images_delete";
	}


	/**
	 * The join strings are FROM clauses; because they are LEFT OUTER joins, link rows are kept
	 * even when the joined row is missing, with nulls in its columns. Both sides of each join have
	 * _id and created_at, so queries over a join must qualify those names.
	 */
	public interface Tables {
		String CONTENT = "content";
		String COMMENTS = "comments";
		String IMAGES = "images";
		String ANALYTICS = "analytics";
		String CONTENT_SECTIONS ="content_sections";
		String CONTENT_IMAGES ="content_images";
		String CONTENT_KEYWORDS ="content_keywords";
		String CONTENT_RELATED ="content_related";
		String CONTENT_RELATED_JOIN_CONTENT = "content_related "
			+"LEFT OUTER JOIN content ON content.id=content_related.related_uuid";
		String CONTENT_SECTIONS_JOIN_CONTENT = "content_sections "
			+"LEFT OUTER JOIN content ON content.id=content_sections.content_uuid";
		String CONTENT_IMAGES_JOIN_IMAGES = "content_images "
			+"LEFT OUTER JOIN images ON images.id=content_images.image_uuid";
		
	}

	/**
	 * Table-qualified columns for the trigger WHERE clauses, where old. names the row being
	 * deleted.
	 */
	private interface Qualified {
		String CONTENT_KEYWORDS_CONTENT_UUID = "content_keywords.content_uuid";
		String COMMENTS_CONTENT_UUID = Tables.COMMENTS + "." + CommentColumns.CONTENT_UUID;
		String CONTENT_RELATED_CONTENT_UUID = Tables.CONTENT_RELATED + "." + ContentRelated.CONTENT_UUID;
		String CONTENT_SECTIONS_CONTENT_UUID = Tables.CONTENT_SECTIONS + "." + ContentSections.CONTENT_UUID;
		String CONTENT_IMAGES_CONTENT_UUID = Tables.CONTENT_IMAGES + "." + ContentImages.CONTENT_UUID;
		String IMAGES_IMAGE_UUID = Tables.IMAGES + "." + ImageColumns.UUID;
	}
		
	/**
	 * SQLite checks these REFERENCES clauses only when foreign key support is enabled on the
	 * connection; dependent rows are removed by the triggers created in onCreate.
	 */
	private interface References {
		String CONTENT_UUID = "REFERENCES "+Tables.CONTENT+"("+ContentColumns.UUID+")";
		String IMAGE_UUID = "REFERENCES "+Tables.IMAGES+"("+ImageColumns.UUID+")";
	}
	
	public interface ContentKeyword {
		String CONTENT_UUID = "content_uuid";
		String KEYWORD_NAME = "keyword";
		String CREATED_AT = "created_at";
	}

	public interface ContentImages {
		String CONTENT_UUID = "content_uuid";
		String IMAGE_UUID = "image_uuid";
		String IMAGE_PRIORITY = "image_priority";
		String CREATED_AT = "created_at";
	}

	public interface ContentSections {
		String CONTENT_UUID = "content_uuid";
		String SECTION_HASH = "section_hash";
		String CONTENT_PRIORITY = "section_priority";
		String CREATED_AT = "created_at";
	}
	
	/**
	 * RELATED_ASSET_UUID holds the id of another content row, so both sides of a related link
	 * refer to the content table.
	 */
	public interface ContentRelated {
		String CONTENT_UUID = "content_uuid";
		String RELATED_ASSET_UUID = "related_uuid";
		String CONTENT_PRIORITY = "related_priority";
		String CREATED_AT = "created_at";
	}

	/**
	 * The file is opened, and created or upgraded, lazily by SQLiteOpenHelper on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public NewsReaderDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Builds all eight tables and six triggers on a fresh database; the CREATE statements have no
	 * IF NOT EXISTS, so this must run only where none of them exist. Each table has an
	 * AUTOINCREMENT _id and a NOT NULL created_at that callers must supply, since no default is
	 * declared. In content, the unique id with ON CONFLICT REPLACE means inserting an existing id
	 * deletes the old row and inserts the new one under a fresh _id; SQLite fires delete triggers
	 * for such replacements only when recursive triggers are enabled.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Images are unique per id and tag pair, so one image can be stored under several tags.
		// Comments are unique per item, user name and timestamp. content_sections is unique per
		// priority and section hash, so placing a second item at a taken priority in a section
		// replaces the first, while one item may sit at several priorities. content_images and
		// content_related allow one link per pair. Analytics has no unique key, so every insert
		// adds a row.
		LogUtils.LOGD(TAG, "creating database");
		
		// Content table definition
		db.execSQL("CREATE TABLE " + Tables.CONTENT + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ SyncColumns.CREATED_AT + " INTEGER NOT NULL,"
				+ ContentColumns.UUID + " TEXT NOT NULL,"
				+ ContentColumns.TYPE + " TEXT NOT NULL,"
				+ ContentColumns.STARTTIME + " INTEGER NOT NULL,"
				+ ContentColumns.REVISION + " INTEGER NOT NULL DEFAULT 0,"
				+ ContentColumns.LATITUDE + " DOUBLE,"
				+ ContentColumns.LONGITUDE + " DOUBLE,"
				+ ContentColumns.LAST_UPDATED + " INTEGER,"
				+ ContentColumns.TITLE + " TEXT NOT NULL,"
				+ ContentColumns.URL + " TEXT NOT NULL,"
				+ DatabaseColumns.CUSTOM_INTEGER_1 + " INTEGER,"
				+ DatabaseColumns.CUSTOM_INTEGER_2 + " INTEGER,"
				+ DatabaseColumns.CUSTOM_INTEGER_3 + " INTEGER,"
				+ DatabaseColumns.CUSTOM_INTEGER_4 + " INTEGER,"
				+ DatabaseColumns.CUSTOM_INTEGER_5 + " INTEGER,"
				+ DatabaseColumns.CUSTOM_DOUBLE_1 + " DOUBLE,"
				+ DatabaseColumns.CUSTOM_DOUBLE_2 + " DOUBLE,"
				+ DatabaseColumns.CUSTOM_TEXT_1_NO_CASE + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_1 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_2 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_3 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_4 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_5 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_6 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_7 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_8 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_9 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_10 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_11 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_12 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_13 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_14 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_15 + " TEXT,"
				+ DatabaseColumns.CUSTOM_TEXT_16 + " TEXT,"
				+ "UNIQUE (" + ContentColumns.UUID + ") ON CONFLICT REPLACE)");

		// Images table definition
		db.execSQL("CREATE TABLE " + Tables.IMAGES + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ SyncColumns.CREATED_AT + " INTEGER NOT NULL,"
				+ ImageColumns.UUID + " TEXT NOT NULL,"
				+ ImageColumns.DESCRIPTION + " TEXT,"
				+ ImageColumns.BYLINE + " TEXT,"
				+ ImageColumns.URL + " TEXT NOT NULL,"
				+ ImageColumns.WIDTH + " INTEGER NOT NULL,"
				+ ImageColumns.HEIGHT + " INTEGER NOT NULL,"
				+ ImageColumns.TAG + " TEXT NOT NULL,"
				+ "UNIQUE (" + ImageColumns.UUID + "," + ImageColumns.TAG + ") ON CONFLICT REPLACE)");

		// Comments table definition
		db.execSQL("CREATE TABLE " + Tables.COMMENTS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ SyncColumns.CREATED_AT + " INTEGER NOT NULL,"
				+ CommentColumns.CONTENT_UUID + " TEXT NOT NULL " + References.CONTENT_UUID + ","
		 		+ CommentColumns.USER_NAME + " TEXT NOT NULL,"				
				+ CommentColumns.USER_AVATAR + " TEXT,"
				+ CommentColumns.TIMESTAMP + " INTEGER NOT NULL,"
				+ CommentColumns.BODY + " TEXT NOT NULL,"
				+ "UNIQUE (" + CommentColumns.CONTENT_UUID + "," + CommentColumns.USER_NAME
				+ "," + CommentColumns.TIMESTAMP + ") ON CONFLICT REPLACE)");

		// Content_Images table definition
		db.execSQL("CREATE TABLE " + Tables.CONTENT_IMAGES + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ SyncColumns.CREATED_AT + " INTEGER NOT NULL,"
				+ ContentImages.CONTENT_UUID + " TEXT NOT NULL "+ References.CONTENT_UUID + ","
		 		+ ContentImages.IMAGE_UUID + " TEXT NOT NULL "+ References.IMAGE_UUID + ","				
				+ ContentImages.IMAGE_PRIORITY + " INTEGER NOT NULL,"
				+ "UNIQUE (" + ContentImages.CONTENT_UUID + "," + ContentImages.IMAGE_UUID
				+ ") ON CONFLICT REPLACE)");

		// Content_Keywords table definition
		db.execSQL("CREATE TABLE " + Tables.CONTENT_KEYWORDS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ SyncColumns.CREATED_AT + " INTEGER NOT NULL,"
				+ ContentKeyword.CONTENT_UUID + " TEXT NOT NULL " + References.CONTENT_UUID + ","
		 		+ ContentKeyword.KEYWORD_NAME + " TEXT NOT NULL "				
				+ ",UNIQUE (" + ContentKeyword.CONTENT_UUID + "," + ContentKeyword.KEYWORD_NAME
				+ ") ON CONFLICT REPLACE)");
		
		// Content_Sections table definition
		db.execSQL("CREATE TABLE " + Tables.CONTENT_SECTIONS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ SyncColumns.CREATED_AT + " INTEGER NOT NULL,"
				+ ContentSections.CONTENT_UUID + " TEXT NOT NULL " + References.CONTENT_UUID + ","
		 		+ ContentSections.SECTION_HASH + " TEXT NOT NULL,"				
				+ ContentSections.CONTENT_PRIORITY + " INTEGER NOT NULL,"
				+ "UNIQUE (" + ContentSections.CONTENT_PRIORITY + "," + ContentSections.SECTION_HASH
				+ ") ON CONFLICT REPLACE)");

		// Content_Related table definition
		db.execSQL("CREATE TABLE " + Tables.CONTENT_RELATED + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ SyncColumns.CREATED_AT + " INTEGER NOT NULL,"
				+ ContentRelated.CONTENT_UUID + " TEXT NOT NULL " + References.CONTENT_UUID + ","
		 		+ ContentRelated.RELATED_ASSET_UUID + " TEXT NOT NULL " + References.CONTENT_UUID + ","				
				+ ContentRelated.CONTENT_PRIORITY + " INTEGER NOT NULL,"
				+ "UNIQUE (" + ContentRelated.CONTENT_UUID + "," + ContentRelated.RELATED_ASSET_UUID
				+ ") ON CONFLICT REPLACE)");

		// Analytics table definition
		db.execSQL("CREATE TABLE " + Tables.ANALYTICS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ SyncColumns.CREATED_AT + " INTEGER NOT NULL,"
				+ AnalyticsColumns.CATEGORY + " TEXT NOT NULL,"
				+ AnalyticsColumns.EVENT + " TEXT NOT NULL,"			
				+ AnalyticsColumns.MESSAGE + " TEXT)");
	
		// cascading delete for comments
		db.execSQL("CREATE TRIGGER " + Triggers.COMMENTS_DELETE + " AFTER DELETE ON "
				+ Tables.CONTENT + " BEGIN"
				+ " DELETE FROM " + Tables.COMMENTS
				+ "  WHERE " + Qualified.COMMENTS_CONTENT_UUID + "=old." + ContentColumns.UUID + ";"
				+ " END;");

		// cascading delete for content_images content_uuid
		db.execSQL("CREATE TRIGGER " + Triggers.CONTENT_IMAGES_DELETE + " AFTER DELETE ON "
				+ Tables.CONTENT + " BEGIN"
				+ " DELETE FROM " + Tables.CONTENT_IMAGES
				+ "  WHERE " + Qualified.CONTENT_IMAGES_CONTENT_UUID + "=old." + ContentColumns.UUID + ";"
				+ " END;");

		// cascading delete for images image_uuid, once no other content links the image
		db.execSQL("CREATE TRIGGER " + Triggers.IMAGES_DELETE + " AFTER DELETE ON "
				+ Tables.CONTENT_IMAGES + " BEGIN"
				+ " DELETE FROM " + Tables.IMAGES
				+ "  WHERE " + Qualified.IMAGES_IMAGE_UUID + "=old." + ContentImages.IMAGE_UUID
				+ "  AND NOT EXISTS (SELECT 1 FROM " + Tables.CONTENT_IMAGES + " WHERE "
				+ ContentImages.IMAGE_UUID + "=old." + ContentImages.IMAGE_UUID + ");"
				+ " END;");

		// cascading delete for content_keywords
		db.execSQL("CREATE TRIGGER " + Triggers.CONTENT_KEYWORDS_DELETE + " AFTER DELETE ON "
				+ Tables.CONTENT + " BEGIN"
				+ " DELETE FROM " + Tables.CONTENT_KEYWORDS
				+ "  WHERE " + Qualified.CONTENT_KEYWORDS_CONTENT_UUID + "=old." + ContentColumns.UUID + ";"
				+ " END;");

		// cascading delete for content_related
		db.execSQL("CREATE TRIGGER " + Triggers.CONTENT_RELATED_DELETE + " AFTER DELETE ON "
				+ Tables.CONTENT + " BEGIN"
				+ " DELETE FROM " + Tables.CONTENT_RELATED
				+ "  WHERE " + Qualified.CONTENT_RELATED_CONTENT_UUID + "=old." + ContentColumns.UUID + ";"
				+ " END;");

		// cascading delete for content_sections
		db.execSQL("CREATE TRIGGER " + Triggers.CONTENT_SECTIONS_DELETE + " AFTER DELETE ON "
				+ Tables.CONTENT + " BEGIN"
				+ " DELETE FROM " + Tables.CONTENT_SECTIONS
				+ "  WHERE " + Qualified.CONTENT_SECTIONS_CONTENT_UUID + "=old." + ContentColumns.UUID + ";"
				+ " END;");

		
		// Deleting a content row fires five triggers that remove its comments, image links,
		// keywords, section placements and related links by content_uuid. Removing an image link
		// fires images_delete, which runs after the link is gone and deletes every tag row of that
		// image only if no other link to it remains. For example, an image linked from items A and
		// B survives A's deletion and goes with B. Related links that point at a deleted item
		// through related_uuid are left in place.
		LogUtils.LOGD(TAG, "created database");
				
	}

	/**
	 * Ignores both version numbers and rebuilds from scratch: every table is dropped, then
	 * onCreate recreates the schema, so all cached rows and analytics events are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.LOGD(TAG, "upgrade start");

		db.execSQL("DROP TABLE IF EXISTS "+Tables.CONTENT);
		db.execSQL("DROP TABLE IF EXISTS "+Tables.IMAGES);
		db.execSQL("DROP TABLE IF EXISTS "+Tables.COMMENTS);
		db.execSQL("DROP TABLE IF EXISTS "+Tables.ANALYTICS);
		db.execSQL("DROP TABLE IF EXISTS "+Tables.CONTENT_IMAGES);
		db.execSQL("DROP TABLE IF EXISTS "+Tables.CONTENT_SECTIONS);
		db.execSQL("DROP TABLE IF EXISTS "+Tables.CONTENT_KEYWORDS);
		db.execSQL("DROP TABLE IF EXISTS "+Tables.CONTENT_RELATED);

		// Dropping a table also drops its triggers, so these statements normally find nothing, and
		// IF EXISTS keeps them from failing.
		db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.COMMENTS_DELETE);
		db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.CONTENT_KEYWORDS_DELETE);
		db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.CONTENT_IMAGES_DELETE);		
		db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.IMAGES_DELETE);		
		db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.CONTENT_SECTIONS_DELETE);
		db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.CONTENT_RELATED_DELETE);
		
		// Must come after all the drops, since onCreate's CREATE statements fail on any table or
		// trigger that still exists.
		onCreate(db);

		LogUtils.LOGD(TAG, "upgrade done");
	}

	/**
	 * Removes the database by the same name the helper opens, so the next open creates it afresh
	 * through onCreate.
	 */
	public static void deleteDatabase(Context context) {
		context.deleteDatabase(DATABASE_NAME);
	}
	
}
