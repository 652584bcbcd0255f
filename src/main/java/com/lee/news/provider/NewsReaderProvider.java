/*
 * Exposes a news reader's SQLite tables through Android's ContentProvider interface. A static
 * UriMatcher turns each incoming URI into an integer code. query, insert and delete switch on that
 * code, while update and the fallback delete branch go through buildSimpleSelection, which maps a
 * code to a table plus a parent-key filter taken from the URI. Reads are built with
 * SelectionBuilder, often joining a link table to content and adding correlated subqueries that
 * pick preview image URLs. Writes notify observers of the affected URI, and applyBatch runs a list
 * of operations inside one database transaction.
 */
package com.lee.news.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lee.news.provider.NewsReaderContract.Analytics;
import com.lee.news.provider.NewsReaderContract.Comments;
import com.lee.news.provider.NewsReaderContract.Content;
import com.lee.news.provider.NewsReaderContract.Images;
import com.lee.news.provider.NewsReaderContract.Sections;
import com.lee.util.LogUtils;
import com.lee.util.SelectionBuilder;
import com.lee.util.StopWatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class NewsReaderProvider extends ContentProvider {
    private static final String TAG = LogUtils.makeLogTag("NewsReaderProvider");
    
    /**
     * Created in onCreate and shared by every read and write; each call asks it for a readable or
     * writable database.
     */
    private NewsReaderDatabase mOpenHelper;
    
    /**
     * Codes returned by sUriMatcher for each registered path pattern. They only need to differ
     * from one another and from UriMatcher.NO_MATCH, which is -1.
     */
    private static final int CONTENT = 100;
    private static final int CONTENT_ID = 101;
    private static final int CONTENT_ID_COMMENTS = 102;
    private static final int CONTENT_ID_IMAGES = 103;
    private static final int CONTENT_ID_KEYWORDS = 107;
    private static final int CONTENT_ID_RELATED = 105;
    private static final int SECTION_ID_CONTENT = 201;
    private static final int COMMENTS = 300;
    private static final int IMAGES = 400;
    private static final int IMAGES_ID_FULL = 401;
    
    private static final int CONTENT_PRUNE = 108;
    
    private static final int ANALYTICS = 500;
    private static final int ANALYTICS_RECENT_SECTIONS = 501;
    private static final int ANALYTICS_PRUNE = 502;
    
    
    /**
     * SQL fragments used as computed columns or where clauses. The content-based preview
     * subqueries correlate on content.id, so they only work in queries whose FROM clause includes
     * content. The image-based ones correlate on content_images.image_uuid and need content_images
     * in scope.
     */
    private interface Subquery {
    	String IMAGE_100 = "'100'";
    	String IMAGE_300 = "'300'";
    	String IMAGE_FULL = "'full'";
    	/**
    	 * Picks the URL of one image linked to the current content row whose tag is the value
    	 * appended after this string. Rows sort by lowest image_priority, then smallest width, and
    	 * are limited to one, so the column is null when no linked image carries that tag.
    	 */
    	String BASE_CONTENT_PREVIEW_IMAGE_START = "(SELECT images.url FROM content_images LEFT OUTER JOIN images ON images.id=content_images.image_uuid WHERE content_images.content_uuid=content.id AND content_images.image_uuid=images.id AND images.tag=";
    	String BASE_CONTENT_PREVIEW_IMAGE_END = " ORDER BY content_images.image_priority ASC, images.width ASC LIMIT 1)";
    	String CONTENT_ID_PREVIEW_IMAGE_100 = BASE_CONTENT_PREVIEW_IMAGE_START + IMAGE_100 + BASE_CONTENT_PREVIEW_IMAGE_END;
    	String CONTENT_ID_PREVIEW_IMAGE_300 = BASE_CONTENT_PREVIEW_IMAGE_START + IMAGE_300 + BASE_CONTENT_PREVIEW_IMAGE_END;
    	String CONTENT_ID_PREVIEW_IMAGE_FULL = BASE_CONTENT_PREVIEW_IMAGE_START + IMAGE_FULL + BASE_CONTENT_PREVIEW_IMAGE_END;
    	
    	/**
    	 * Same idea for a single content_images row: among images whose id equals that row's
    	 * image_uuid and that have the given tag, it returns the narrowest one's URL.
    	 */
    	String BASE_IMAGE_PREVIEW_IMAGE_START = "(SELECT images.url FROM images WHERE content_images.image_uuid=images.id AND images.tag=";
    	String BASE_IMAGE_PREVIEW_IMAGE_END = " ORDER BY images.width ASC LIMIT 1)";
    	String CONTENT_IMAGE_PREVIEW_IMAGE_100 = BASE_IMAGE_PREVIEW_IMAGE_START + IMAGE_100 + BASE_IMAGE_PREVIEW_IMAGE_END;
    	String CONTENT_IMAGE_PREVIEW_IMAGE_300 = BASE_IMAGE_PREVIEW_IMAGE_START + IMAGE_300 + BASE_IMAGE_PREVIEW_IMAGE_END;
    	String CONTENT_IMAGE_PREVIEW_IMAGE_FULL = BASE_IMAGE_PREVIEW_IMAGE_START + IMAGE_FULL + BASE_IMAGE_PREVIEW_IMAGE_END;
    	
    	/**
    	 * Counts the section links of the current content row; the content prune uses a zero count
    	 * to find articles no longer in any section.
    	 */
    	String CONTENT_PARENT_SECTIONS_COUNT = "(SELECT COUNT(content_sections.section_hash) FROM content_sections WHERE content_sections.content_uuid=content.id)";
    	/**
    	 * Counts content_related rows whose related_uuid is the current content row.
    	 */
    	String CONTENT_PARENT_RELATED_COUNT = "(SELECT COUNT(content_related.content_uuid) FROM content_related WHERE content_related.related_uuid=content.id)";
    }
    
    /**
     * Table-qualified column names, needed wherever two joined tables share a column name such as
     * id or created_at.
     */
    private interface Qualified {
    	String CONTENT_UUID = "content.id";
    	
    	String CONTENT_IMAGES_IMAGE_UUID = "content_images.image_uuid";
    	String CONTENT_IMAGES_CONTENT_UUID = "content_images.content_uuid";
    	String CONTENT_IMAGES_PRIORITY = "content_images.image_priority";
    	
    	String CONTENT_SECTIONS_PARENT_HASH = "content_sections.section_hash";
    	String CONTENT_SECTIONS_CHILD_UUID = "content_sections.content_uuid";
    	
    	String CONTENT_RELATED_PARENT_UUID = "content_related.content_uuid";
    	String CONTENT_RELATED_CHILD_UUID = "content_related.related_uuid";
    	
    	String IMAGES_UUID = "images.id";
    	String IMAGES_DISPLAY_URL = "images.url";
    	String IMAGES_WIDTH = "images.width";
    	String IMAGES_TAG = "images.tag";
    	
    	String CONTENT_CREATED_AT = "content.created_at";
    	String CONTENT_SECTIONS_CREATED_AT = "content_sections.created_at";
    	    	
    	String ANALYTICS_CREATED_AT = "analytics.created_at";
    }
    
    /**
     * Built once when the class loads and shared by all provider calls.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    
    private static UriMatcher buildUriMatcher() {
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Every pattern is registered under this one authority, so a URI from any other authority
        // matches nothing and reaches the default branches.
        final String authority = "com.badgerbeat.news.provider";
        
        uriMatcher.addURI(authority, "content", CONTENT);
        uriMatcher.addURI(authority, "content/prune", CONTENT_PRUNE);
        
        // The * segment matches a single path segment, the content id that the handlers read back
        // through Content.getContentId.
        uriMatcher.addURI(authority, "content/*/related", CONTENT_ID_RELATED);
        uriMatcher.addURI(authority, "content/*/keywords", CONTENT_ID_KEYWORDS);
        uriMatcher.addURI(authority, "content/*/comments", CONTENT_ID_COMMENTS);
        uriMatcher.addURI(authority, "content/*/images", CONTENT_ID_IMAGES);
        uriMatcher.addURI(authority, "content/*", CONTENT_ID);
    
        uriMatcher.addURI(authority, "images", IMAGES);
        uriMatcher.addURI(authority, "images/*/full", IMAGES_ID_FULL);
        
        uriMatcher.addURI(authority, "comments", COMMENTS);
        
        uriMatcher.addURI(authority, "sections/*/content", SECTION_ID_CONTENT);
        
        uriMatcher.addURI(authority, "analytics", ANALYTICS);
        uriMatcher.addURI(authority, "analytics/prune", ANALYTICS_PRUNE);
        uriMatcher.addURI(authority, "analytics/sections", ANALYTICS_RECENT_SECTIONS);
        
        return uriMatcher;
    }
    
	@Override
	public boolean onCreate() {
		// Only builds the helper, which is the single database entry point for every other method
		// here; returning true reports a successful start.
		mOpenHelper = new NewsReaderDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        // Times the whole query; each branch closes the clock with finishLine under its own label.
        final StopWatch clock = StopWatch.startEvent(TAG, "query: " + uri);
        
        LogUtils.LOGV(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
		
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final ContentResolver resolver = getContext().getContentResolver();
        
        Cursor retCursor;
        
        // No branch uses the caller's selection, selectionArgs or sortOrder; each one builds its
        // own filter and ordering from the URI alone.
        final int match = sUriMatcher.match(uri);
        switch (match) {
        // Returns the comments of one article, newest first, with the cursor registered for change
        // notifications on this URI.
        case CONTENT_ID_COMMENTS: {
            final String contentUuid = Content.getContentId(uri);
                        
            retCursor = (new SelectionBuilder())
                .table("comments")
            	.where("content_uuid=?", contentUuid)
                .query(db, projection, "timestamp DESC");
            
            retCursor.setNotificationUri(resolver, uri);
            
            clock.finishLine("CONTENT_ID_COMMENTS");
            
            break;
        }
        
        case SECTION_ID_CONTENT: {
            final String sectionId = Sections.getSectionHash(uri);
                        
            // Returns the articles in one section, ordered by section_priority. The link table is
            // on the left of the join, so each link row yields a result even when its article row
            // is missing, and the content columns then come back null. _id and created_at are
            // pinned to content_sections, and the preview columns come from the content-correlated
            // subqueries.
            retCursor = (new SelectionBuilder())
            	.table("content_sections" + 
            			" LEFT OUTER JOIN " + "content"  + " " +
    					"ON " + Qualified.CONTENT_UUID + "=" + Qualified.CONTENT_SECTIONS_CHILD_UUID)
                .mapToTable(BaseColumns._ID, "content_sections")
                .mapToTable("created_at", "content_sections")
                .map("preview_full", Subquery.CONTENT_ID_PREVIEW_IMAGE_FULL)
                .map("preview_100", Subquery.CONTENT_ID_PREVIEW_IMAGE_100)
                .map("preview_300", Subquery.CONTENT_ID_PREVIEW_IMAGE_300)
            	.where("section_hash=?", sectionId)
                .query(db, projection, "section_priority ASC");
            
            retCursor.setNotificationUri(resolver, uri);
            
            clock.finishLine("SECTION_ID_CONTENT");
            
            break;
        }
        
        case IMAGES_ID_FULL: {
            final String imageId = Images.getImageId(uri);
            
            // Looks up the image row that has this id and the tag "full".
            retCursor = (new SelectionBuilder())
	            .table("images")
	            .where("id=?", imageId)
	            .where("tag=?", "full")
	            .query(db, projection, null, null, null, "1");
	        
	        retCursor.setNotificationUri(resolver, uri);
            
            clock.finishLine("IMAGES_ID_FULL");
            
            break;
        }
        
        case CONTENT_ID_RELATED: {
        	/**
        	 * Content Uri = content/[contentId]/related
        	 */
        	
            final String contentId = Content.getContentId(uri);
                        
            // Finds content_related rows whose content_uuid is the parent and joins content on
            // related_uuid. The article columns therefore describe the related article, not the
            // parent, and rows come back in related_priority order.
            retCursor = (new SelectionBuilder())
                // All related articles for the parent article should be included
			    .table("content_related" + 
						" LEFT OUTER JOIN " + "content"  + " " +
					"ON " + Qualified.CONTENT_UUID + "=" + Qualified.CONTENT_RELATED_CHILD_UUID
			    )
                .mapToTable(BaseColumns._ID, "content_related")
                .mapToTable("created_at", "content_related")
                .map("preview_full", Subquery.CONTENT_ID_PREVIEW_IMAGE_FULL)
                .map("preview_100", Subquery.CONTENT_ID_PREVIEW_IMAGE_100)
                .map("preview_300", Subquery.CONTENT_ID_PREVIEW_IMAGE_300)
            	.where("content_uuid=?", contentId)
                .query(db, projection, "related_priority ASC");
            
            retCursor.setNotificationUri(resolver, uri);
            
            clock.finishLine("CONTENT_ID_RELATED");
            
            break;
        }
        
        case CONTENT_ID_IMAGES: {
        	/**
        	 * Content Uri = content/[contentId]/images
        	 */
        	
            final String contentId = Content.getContentId(uri);
                        
            // There is no join here, so the preview subqueries are the content_images variants
            // correlated on each row's own image_uuid. Each row gets the URLs of its own image for
            // each tag, and rows come back in image_priority order.
            retCursor = (new SelectionBuilder())
            	.table("content_images")
	            .mapToTable(BaseColumns._ID, "content_images")
	            .mapToTable("created_at", "content_images")
	            .map("preview_full", Subquery.CONTENT_IMAGE_PREVIEW_IMAGE_FULL)
	            .map("preview_100", Subquery.CONTENT_IMAGE_PREVIEW_IMAGE_100)
	            .map("preview_300", Subquery.CONTENT_IMAGE_PREVIEW_IMAGE_300)
            	.where("content_uuid=?", contentId)
                .query(db, projection, "image_priority ASC");
            
            retCursor.setNotificationUri(resolver, uri);
            
            clock.finishLine("CONTENT_ID_IMAGES");
            
            break;
        }
        
        case CONTENT_ID: {
            final String contentId = Content.getContentId(uri);
                        
            // Returns a single article by id, with its preview URLs added as computed columns.
            retCursor = (new SelectionBuilder())
            	.table("content")
                .map("preview_full", Subquery.CONTENT_ID_PREVIEW_IMAGE_FULL)
                .map("preview_100", Subquery.CONTENT_ID_PREVIEW_IMAGE_100)
                .map("preview_300", Subquery.CONTENT_ID_PREVIEW_IMAGE_300)
            	.where("id=?", contentId)
                .query(db, projection, null);
            
            retCursor.setNotificationUri(resolver, uri);
            
            clock.finishLine("CONTENT_ID");
            
            break;
        }
        
        case ANALYTICS: {
            // Returns every analytics row, newest first, with no filter applied.
            retCursor = (new SelectionBuilder())
                .table("analytics")
                .query(db, projection, "created_at DESC");
            
            retCursor.setNotificationUri(resolver, uri);
            
            clock.finishLine("ANALYTICS");
            
            break;
        }
        
        case ANALYTICS_RECENT_SECTIONS: {        	
            // Reads only analytics rows whose event is HashSelected.
            retCursor = (new SelectionBuilder())
            	.table("analytics")
            	.where("event=?", "HashSelected")
                .query(db, projection, "message", null, null, null);
            
            retCursor.setNotificationUri(resolver, uri);
            
            clock.finishLine("ANALYTICS_RECENT_SECTIONS");
            
            break;
        }
        
        default:
            // Any code without a branch above reaches this point. That includes content, images,
            // comments, keywords and both prune paths.
            throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
        }
        
        return retCursor;
	}

	@Override
	public String getType(Uri uri) {
        return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        // values must be non-null, since its toString is logged before anything else runs.
        LogUtils.LOGV(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        final int match = sUriMatcher.match(uri);
        Uri rowUri = null;
        
        // insertOrThrow raises SQLException on a failed insert, such as a constraint violation. In
        // that case nothing is notified and no URI is returned.
        switch (match) {
            case CONTENT: {
                db.insertOrThrow("content", null, values);
                notifyChange(uri);
                // The returned URI is built from the id column the caller supplied, not from the
                // SQLite row id.
                rowUri = Content.buildContentUri(values.getAsString("id"));
                break;
            }
                
            case SECTION_ID_CONTENT: {
                db.insertOrThrow("content_sections", null, values);
                notifyChange(uri);
                // Returns the URI of the section named by section_hash in values, not a URI for
                // the new link row.
                rowUri = Sections.buildSectionUri(values.getAsString("section_hash"));
                break;
            }
            
            case IMAGES: {
                long rowId = db.insertOrThrow("images", null, values);
                notifyChange(uri);
                // The SQLite row id is used here instead; for example, row 42 yields the image URI
                // built from "42".
                rowUri = Images.buildImageUri(""+rowId);
                break;
            }
            
            case COMMENTS: {
                long rowId = db.insertOrThrow("comments", null, values);
                // Notifies the URI that Content.buildCommentsDirUri builds from the comment's
                // content_uuid, rather than the comments path that was inserted into.
                notifyChange(Content.buildCommentsDirUri(values.getAsString("content_uuid")));
                rowUri = Comments.buildCommentUri(""+rowId);
                break;
            }
            
            case CONTENT_ID_IMAGES: {
                db.insertOrThrow("content_images", null, values);
                notifyChange(uri);
                rowUri = Images.buildImageUri(values.getAsString("image_uuid"));
                break;
            }
            
            case CONTENT_ID_RELATED: {
                db.insertOrThrow("content_related", null, values);
                notifyChange(uri);
                rowUri = Content.buildContentUri(values.getAsString("content_uuid"));
                break;
            }
            
            case CONTENT_ID_KEYWORDS: {
                db.insertOrThrow("content_keywords", null, values);
                notifyChange(uri);
                // The keyword URI is the base content URI with the segments keywords and the
                // inserted keyword appended.
                rowUri = NewsReaderContract.BASE_CONTENT_URI.buildUpon().appendPath("keywords").appendPath(values.getAsString("keyword")).build();
                break;
            }
            
            case ANALYTICS: {
                db.insertOrThrow("analytics", null, values);
                notifyChange(uri);
                // Analytics rows get no per-row URI, so the table URI is returned.
                rowUri = Analytics.CONTENT_URI;
                break;
            }
            
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        
        return rowUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        LogUtils.LOGV(TAG, "delete(uri=" + uri + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        final int match = sUriMatcher.match(uri);
        int retVal;
        
        switch (match) {
            case CONTENT_PRUNE: {
                // The cutoff is in epoch seconds. Four days is 345600 s, so at currentTime 1000000
                // the clause is "654400" and rows created before that are deleted.
                final int daysCreated = 4;
                final int currentTime = (int)((new Date()).getTime() / 1000L);
                final String timeClause = String.valueOf(currentTime - (daysCreated * 86400));
                
                // Section links are deleted first so that the count subquery below sees zero for
                // articles whose last links were just removed. In the reverse order those articles
                // would survive until the next prune. An article must also be older than the
                // cutoff itself to be deleted.
                retVal = (new SelectionBuilder())
                	.table("content_sections")
    	            .where(Qualified.CONTENT_SECTIONS_CREATED_AT + " < ?", timeClause)
                    .delete(db);

                // Content no longer linked to any section is removed as well
                retVal = retVal + (new SelectionBuilder())
            		.table("content")
            		.where(Subquery.CONTENT_PARENT_SECTIONS_COUNT + "=0 AND " + Qualified.CONTENT_CREATED_AT + " < ?", timeClause)
            		.delete(db);
                	
	            
                // The result is the sum of both deletes. Neither prune branch sends a change
                // notification, unlike the default branch.
                LogUtils.LOGD(TAG, "deleted: " + retVal);
                break;
            }
            
            case ANALYTICS_PRUNE: {
                // Fourteen days is 1209600 s before the current time.
                final int daysCreated = 14;
                final int currentTime = (int)((new Date()).getTime() / 1000L);
                final String timeClause = String.valueOf(currentTime - (daysCreated * 86400));
                
                retVal = (new SelectionBuilder())
                	.table("analytics")
    	            .where(Qualified.ANALYTICS_CREATED_AT + " < ?", timeClause)
                    .delete(db);
            	
	            
                LogUtils.LOGD(TAG, "deleted: " + retVal);
                break;
            }
            
            default: {
                // Other codes go through buildSimpleSelection, which throws
                // UnsupportedOperationException for codes it lacks. The caller's selection is then
                // added to the builder on top of the URI's own filter.
                final SelectionBuilder builder = buildSimpleSelection(uri);
                retVal = builder.where(selection, selectionArgs).delete(db);
                LogUtils.LOGD(TAG, "deleted: " + retVal);
                notifyChange(uri);
                break;
            }
        }
        
        return retVal;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
        LogUtils.LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // update supports only the codes buildSimpleSelection knows. The caller's selection is
        // added to that URI filter before the update runs.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        notifyChange(uri);
        return retVal;
	}
	
    /**
     * A null observer excludes no one, so every observer registered for the URI is told of the
     * change, including the one that made it.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
    
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // All operations share one transaction. setTransactionSuccessful is reached only if every
        // apply returns, so any exception skips it and the endTransaction in the finally block
        // rolls back every earlier operation.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing results and the index lets an operation use values from earlier results
                // in the same batch through back references.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Maps a URI code to a table and, for per-parent paths, adds a filter on the parent key read
     * from the URI. Codes without a case, such as a single content id or the prune paths, throw.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        
        switch (match) {
            case CONTENT: {
                return builder.table("content");
            }
            
            case SECTION_ID_CONTENT: {
            	final String parentHash = Sections.getSectionHash(uri);
                return builder.table("content_sections")
                        .where("section_hash=?", parentHash);
            }
            
            case IMAGES: {
                return builder.table("images");
            }
            
            case COMMENTS: {
                return builder.table("comments");
            }
            
            case CONTENT_ID_IMAGES: {
            	final String parentUuid = Content.getContentId(uri);
                return builder.table("content_images")
                        .where("content_uuid=?", parentUuid);
            }
            
            case CONTENT_ID_RELATED: {
            	final String parentUuid = Content.getContentId(uri);
                return builder.table("content_related")
                        .where("content_uuid=?", parentUuid);
            }
            
            case CONTENT_ID_KEYWORDS: {
            	final String parentUuid = Content.getContentId(uri);
                return builder.table("content_keywords")
                        .where("content_uuid=?", parentUuid);
            }
            
            case ANALYTICS: {
                return builder.table("analytics");
            }
            
            default: {
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }
}
