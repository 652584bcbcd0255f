/*
 * Defines the names shared by the content provider and its database: column names for each table,
 * and builders and parsers for content URIs under one authority. Content rows keep type-specific
 * fields in generic slot columns, so the per-type interfaces map field names onto those slots,
 * while DatabaseColumns lists every slot once. The URI helpers append path segments to fixed
 * bases, and the parse helpers read the id back from the second segment, so builders and parsers
 * must keep the same path shape.
 */
package com.lee.news.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class NewsReaderContract {

	interface SyncColumns {
		String CREATED_AT = "created_at";
	}
	
	/**
	 * Columns every content row has regardless of its type; UUID is the item's own id text column,
	 * separate from the numeric BaseColumns._ID.
	 */
	public interface ContentColumns {
		String UUID = "id";
		String TYPE = "type";		
		String STARTTIME = "starttime";
		String LATITUDE = "latitude";
		String LONGITUDE = "longitude";
		String LAST_UPDATED = "last_updated";
		String REVISION = "revision";
		String TITLE = "title";
		String URL = "url";
	}

	/**
	 * Articles keep their body in the case-insensitive text slot, the same slot HtmlColumns,
	 * EventColumns and BusinessColumns use for their body or description.
	 */
	public interface ArticleColumns {
		String BODY = "cTextNoCase1";		
	}

	public interface HtmlColumns {
		String BODY= "cTextNoCase1";		
	}

	/**
	 * Shares slot cText5 with AudioColumns.AUDIO_URL, EventColumns.CONTACT_PHONE and
	 * BusinessColumns.CITY, so what a slot holds depends on the kind of item in the row.
	 */
	public interface YoutubeColumns {
		String YOUTUBE_ID= "cText5";		
	}

	public interface AudioColumns {
		String AUDIO_URL= "cText5";		
	}

	/**
	 * Permalink, byline, subhead and prologue take text slots 1 to 4, and the comment flag and
	 * count take integer slots 2 and 3, the same integer slots EventColumns uses for them.
	 */
	public interface EditorialColumns {
		String BYLINE = "cText2";		
		String SUBHEAD = "cText3";		
		String PROLOGUE = "cText4";		
		String PERMALINK = "cText1";
		String COMMENT_COUNT = "cInt3";
		String SUPPORTS_COMMENTS = "cInt2";
		String RELATED_ASSET_COUNT ="cInt1";
	}

	/**
	 * Uses every text slot from cText1 to cText16 plus both double slots; venue coordinates sit in
	 * cDouble1 and cDouble2, apart from the row's own latitude and longitude columns.
	 */
	public interface EventColumns {
		String SCHEDULE = "cText1";		
		String COST = "cText3";
		String WEBSITE = "cText2";
		String BODY = "cTextNoCase1";
		String CONTACT_NAME = "cText4";
		String CONTACT_PHONE = "cText5";
		String CONTACT_EMAIL = "cText6";
		String CONTACT_SCREEN_NAME = "cText7";
		String CONTACT_AVATAR = "cText8";
		String VENUE_ID = "cText9";
	    String VENUE_LOGO = "cText10";
	    String VENUE_NAME = "cText11";
	    String VENUE_URL = "cText12";
	    String VENUE_ADDRESS = "cText13";
	    String VENUE_CITY = "cText14";
	    String VENUE_STATE = "cText15";
	    String VENUE_ZIP = "cText16";
	    
	    String VENUE_LATITUDE = "cDouble1";
	    String VENUE_LONGITUDE = "cDouble2";
	    
		/**
		 * These five integer fields fill cInt1 to cInt5 between them.
		 */
		String ENDTIME = "cInt1";
		String COMMENT_COUNT = "cInt3";
		String SUPPORTS_COMMENTS = "cInt2";
		String DURATION = "cInt4";
		String RECUR = "cInt5";
	}

	/**
	 * FEATURED_PRIORITY shares cInt2 with the SUPPORTS_COMMENTS constants of the editorial and
	 * event mappings.
	 */
	public interface BusinessColumns {
		String BUSINESS_ID = "cText1";		
		String WEBSITE = "cText2";		
		String DESCRIPTION = "cTextNoCase1";
		String ADDRESS_1 = "cText3";
		String ADDRESS_2 = "cText4";
		String CITY = "cText5";
		String STATE = "cText6";
		String ZIP = "cText7";
		String PHONE = "cText8";
		String YEAR_STARTED = "cInt1";
		String FEATURED_PRIORITY = "cInt2";
	}
	
	/**
	 * Columns of the images table, where the same UUID can appear once for each TAG value.
	 */
	interface ImageColumns {
		String UUID = "id";
		String DESCRIPTION = "description";
		String BYLINE = "byline";
		String URL = "url";
		String WIDTH = "width";
		String HEIGHT = "height";
		String TAG = "tag";
	}
	
	/**
	 * CONTENT_UUID holds the content row's id text, not its numeric _ID.
	 */
	interface CommentColumns {
		String CONTENT_UUID = "content_uuid";		
		String TIMESTAMP = "timestamp";
		String USER_NAME = "username";
		String USER_AVATAR = "avatar";
		String BODY = "body";		
	}
		
	interface AnalyticsColumns {
		String CATEGORY = "category";
		String EVENT = "event";
		String MESSAGE = "message";
	}
	
	/**
	 * Every physical column of the content table; the per-type interfaces above are aliases onto
	 * these names.
	 */
	public interface DatabaseColumns {

		String UUID = "id";
		String TYPE = "type";
		String STARTTIME = "starttime";
		String LATITUDE = "latitude";
		String LONGITUDE = "longitude";
		String LAST_UPDATED = "last_updated";
		String REVISION = "revision";
		String TITLE = "title";
		String URL = "url";

		String CUSTOM_TEXT_1 = "cText1";
		String CUSTOM_TEXT_2 = "cText2";
		String CUSTOM_TEXT_3 = "cText3";
		String CUSTOM_TEXT_4 = "cText4";
		String CUSTOM_TEXT_5 = "cText5";
		String CUSTOM_TEXT_6 = "cText6";
		String CUSTOM_TEXT_7 = "cText7";
		String CUSTOM_TEXT_8 = "cText8";
		String CUSTOM_TEXT_9 = "cText9";
		String CUSTOM_TEXT_10 = "cText10";
		String CUSTOM_TEXT_11 = "cText11";
		String CUSTOM_TEXT_12 = "cText12";
		String CUSTOM_TEXT_13 = "cText13";
		String CUSTOM_TEXT_14 = "cText14";
		String CUSTOM_TEXT_15 = "cText15";
		String CUSTOM_TEXT_16 = "cText16";
		
		String CUSTOM_TEXT_1_NO_CASE = "cTextNoCase1";

		String CUSTOM_INTEGER_1 = "cInt1";
		String CUSTOM_INTEGER_2 = "cInt2";
		String CUSTOM_INTEGER_3 = "cInt3";
		String CUSTOM_INTEGER_4 = "cInt4";
		String CUSTOM_INTEGER_5 = "cInt5";

		String CUSTOM_DOUBLE_1 = "cDouble1";
		String CUSTOM_DOUBLE_2 = "cDouble2";
		
	}
		
	/**
	 * Every URI in this contract is built under this authority, and it has to match the authority
	 * the provider is registered with.
	 */
	public static final String CONTENT_AUTHORITY = "com.badgerbeat.news.provider";
	private static final String PATH_CONTENT = "content";
	private static final String PATH_KEYWORDS = "keywords";
	private static final String PATH_COMMENTS = "comments";
	private static final String PATH_IMAGES = "images";
	private static final String PATH_FULL_SIZE = "full";
	private static final String PATH_RELATED = "related";
	private static final String PATH_SECTIONS = "sections";
	private static final String PATH_ANALYTICS = "analytics";
	private static final String PATH_PRUNE = "prune";
	

	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	/**
	 * Private, so the contract is used only through its static members.
	 */
	private NewsReaderContract() {
	}

	/**
	 * Item URIs take the form content/<uuid> for one item and content/<uuid>/<child> for its
	 * keywords, images, comments or related items.
	 */
	public static class Content implements ContentColumns, BaseColumns, SyncColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CONTENT).build();

		/**
		 * These names are not columns of the content table that the database helper creates.
		 */
		public static final String PREVIEW_IMAGE_100 = "preview_100";
		public static final String PREVIEW_IMAGE_300 = "preview_300";
		public static final String PREVIEW_IMAGE_FULL = "preview_full";
		public static final String NUM_PARENT_CONTENT = "num_parent_content";
		public static final String NUM_PARENT_SECTIONS = "num_parent_sections";
		
		/**
		 * content/prune has the same shape as a single-item URI, so getContentId on it returns
		 * prune.
		 */
		public static final Uri PRUNE_CONTENT_URI = CONTENT_URI.buildUpon().appendPath(PATH_PRUNE).build();
		
		
		public static Uri buildContentUri(String contentUuid) {
			return CONTENT_URI.buildUpon().appendPath(contentUuid).build();
		}

		/**
		 * Reads the second path segment, e.g. content/abc/images gives abc; a URI with fewer than
		 * two segments makes get throw IndexOutOfBoundsException.
		 */
		public static String getContentId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		public static Uri buildKeywordsDirUri(String contentUuid) {
			return CONTENT_URI.buildUpon().appendPath(contentUuid).appendPath(PATH_KEYWORDS).build();
		}
		
		public static Uri buildImagesDirUri(String contentUuid) {
			return CONTENT_URI.buildUpon().appendPath(contentUuid).appendPath(PATH_IMAGES).build();
		}
		
		public static Uri buildCommentsDirUri(String contentUuid) {
			return CONTENT_URI.buildUpon().appendPath(contentUuid).appendPath(PATH_COMMENTS).build();
		}
		
		public static Uri buildRelatedDirUri(String contentUuid) {
			return CONTENT_URI.buildUpon().appendPath(contentUuid).appendPath(PATH_RELATED).build();
		}
		
	}

	/**
	 * Sections are addressed by hash, as sections/<hash> or sections/<hash>/content, and
	 * getSectionHash reads the same second segment that getContentId does.
	 */
	public static class Sections {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SECTIONS).build();
		
		public static String getSectionHash(Uri uri) {
			return uri.getPathSegments().get(1);
		}
		
		public static Uri buildContentDirUri(String sectionHash) {
			return CONTENT_URI.buildUpon().appendPath(sectionHash).appendPath(PATH_CONTENT).build();
		}
		
		public static Uri buildSectionUri(String sectionHash) {
			return CONTENT_URI.buildUpon().appendPath(sectionHash).build();
		}
	}
	
	/**
	 * Image URIs take the form images/<uuid>, with images/<uuid>/full as a variant; getImageId
	 * returns the uuid for both.
	 */
	public static class Images implements ImageColumns, BaseColumns, SyncColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_IMAGES).build();

		public static final String PREVIEW_IMAGE_100 = "preview_100";
		public static final String PREVIEW_IMAGE_300 = "preview_300";
		public static final String PREVIEW_IMAGE_FULL = "preview_full";
		
		public static Uri buildImageUri(String imageUuid) {
			return CONTENT_URI.buildUpon().appendPath(imageUuid).build();
		}

		public static Uri buildFullImageUri(String imageUuid) {
			return CONTENT_URI.buildUpon().appendPath(imageUuid).appendPath(PATH_FULL_SIZE).build();
		}

		public static String getImageId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
		
	}
	
	/**
	 * Comment URIs append a comment id directly after comments.
	 */
	public static class Comments implements CommentColumns, BaseColumns, SyncColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_COMMENTS).build();

		public static Uri buildCommentUri(String commentUuid) {
			return CONTENT_URI.buildUpon().appendPath(commentUuid).build();
		}
		
	}

	/**
	 * Analytics has two fixed child paths, analytics/prune and analytics/sections, and no builder
	 * for single rows.
	 */
	public static class Analytics implements AnalyticsColumns, BaseColumns, SyncColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ANALYTICS).build();
		public static final Uri PRUNE_ANALYTICS_URI = CONTENT_URI.buildUpon().appendPath(PATH_PRUNE).build();
		public static final Uri RECENT_SECTIONS_URI = CONTENT_URI.buildUpon().appendPath(PATH_SECTIONS).build();
		
	}
	
	
}
