/*
 * Shows a swipeable pager of content items read from a content URI, opening at a chosen item.
 * onCreate takes the URI and starting item id from saved state or intent extras, appends a
 * width-dependent preview image column to the query projection, and starts a loader.
 * onCreateLoader turns that projection into a CursorLoader, and onLoadFinished converts each
 * cursor row into a BloxContent model through rawContentCursorToBloxContent before handing the
 * list to the pager. The names in RawContentListQuery's projection and its index constants must
 * stay in the same order, because rows are read by column position. The selected item's uuid is
 * tracked as pages change and saved with the URI when the activity is recreated.
 */
package com.lee.news.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.common.collect.Lists;
import com.lee.news.R;
import com.lee.news.model.Article;
import com.lee.news.model.BloxContent;
import com.lee.news.model.CalendarEvent;
import com.lee.news.model.ImageGallery;
import com.lee.news.model.Link;
import com.lee.news.model.YouTubeVideo;
import com.lee.news.ui.BloxContentViewPager;
import com.lee.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;

public class ContentUriPagerActivity extends NewsReaderBottomBannerActivity
      implements LoaderManager.LoaderCallbacks<Cursor> {
   
   private static final String TAG = LogUtils
         .makeLogTag("ContentUriPagerActivity");
   
   /**
    * Keys shared by the launching intent's extras and the saved instance state, so onCreate reads
    * either source the same way.
    */
   public static final String EXTRA_SECTION_URI = "sectionUri";
   public static final String EXTRA_CURRENT_ITEM_ID = "currentItemId";
   
   private BloxContentViewPager vp;
   
   private Uri contentListUri;
   /**
    * Uuid of the item the pager should show; the page listener updates it on every page change, so
    * recreation returns to the item last viewed.
    */
   private String currItemId;
   
   /**
    * Holds the projection and its matching column indexes; it is built in onCreate before the
    * loader starts, because onCreateLoader copies its projection.
    */
   private RawContentListQuery rawContentListQuery;
   
   /**
    * Values of the type column that decide which model rawContentCursorToBloxContent builds; any
    * other value, or a null type, yields no item.
    */
   private String ARTICLE_TYPE = "article";
   private String LINK_TYPE = "link";
   private String YOUTUBE_TYPE = "youtube";
   private String COLLECTION_TYPE = "collection";
   private String EVENT_TYPE = "event";
   private String BUSINESS_TYPE = "business";

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_content_pager);
      
      // Restore state
      if (savedInstanceState != null) {
         // Saved state is checked first, so a recreated activity keeps the item the user swiped to
         // rather than the one it was launched with.
         contentListUri = Uri.parse(savedInstanceState.getString(EXTRA_SECTION_URI));
         currItemId = savedInstanceState.getString(EXTRA_CURRENT_ITEM_ID);
      } else {
         Bundle extras = getIntent().getExtras();
         // The launching intent must supply EXTRA_SECTION_URI, since its string goes straight to
         // Uri.parse.
         contentListUri = Uri.parse(extras.getString(EXTRA_SECTION_URI));
         currItemId = extras.getString(EXTRA_CURRENT_ITEM_ID);
      }
      
      LogUtils.LOGD(TAG, "curr item: "+currItemId);
      LogUtils.LOGD(TAG, "curr uri: "+contentListUri);
      
      rawContentListQuery = new RawContentListQuery();
      
      // Pick preview image based on screen size
      Display display = getWindowManager().getDefaultDisplay();
      DisplayMetrics displaymetrics = new DisplayMetrics();
      display.getMetrics(displaymetrics);
      // The projection holds 34 names at indexes 0 to 33, so inserting at PREVIEW_IMAGE (34)
      // appends the preview column last, matching that constant; a 720-pixel-wide display gets
      // preview_300, a 480-pixel-wide one preview_100.
      if (displaymetrics.widthPixels >= 600) {
         rawContentListQuery.PROJECTION.add(rawContentListQuery.PREVIEW_IMAGE, "preview_300");
      } else {
         rawContentListQuery.PROJECTION.add(rawContentListQuery.PREVIEW_IMAGE, "preview_100");
      }
      
      vp = (BloxContentViewPager)findViewById(R.id.pager);
      
      vp.setListener(new BloxContentViewPager.BloxContentViewPagerListener() {

         @Override
         public void onContentSelected(int index, String uuid) {
            // onSaveInstanceState relies on currItemId staying in step with the pager; the banner
            // ad is also refreshed on each page change.
            currItemId = uuid;
            refreshBannerAd();
         }
         
      });
      
      // Loader id 0 with no arguments; this must run after the preview column is added, because
      // onCreateLoader copies the projection at that point.
      this.getSupportLoaderManager().initLoader(0, null, this);
      
      LogUtils.LOGD(TAG, "on create end");
   }
   
   @Override
   public void onResume() {
      super.onResume();
      
      showBannerAd(R.id.pager);
      
      // showNextTip is only called when showInterstitialAd returns false.
      boolean ok = showInterstitialAd();
      if (!ok) {
         showNextTip();
      }
   }
   
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      
      // Save the state of this activity
      savedInstanceState.putString(EXTRA_SECTION_URI, contentListUri.toString());
      // Saves the uuid the page listener last recorded, not necessarily the one the activity was
      // launched with.
      savedInstanceState.putString(EXTRA_CURRENT_ITEM_ID, currItemId);
      
   }
   
   /**
    * Builds one BloxContent from the cursor's current row, choosing the model class from the type
    * column and then filling the fields all types share. Returns null for an unknown type, for an
    * article with a null or empty body, for a youtube row with no video id, and for a row whose
    * uuid column holds an empty string. A null uuid column leaves the id unset but still returns
    * the item. The cursor is only read, never moved, so the caller controls iteration.
    */
   private BloxContent rawContentCursorToBloxContent(Cursor content) {
      BloxContent currItem = null;
      
      String type = content.getString(rawContentListQuery.TYPE);
      
      // Article rows need a body in the case-insensitive text column; without one the row is
      // dropped.
      if(ARTICLE_TYPE.equals(type)) {
         if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_1_NO_CASE)) {
            String body = content.getString(rawContentListQuery.CUSTOM_TEXT_1_NO_CASE);
            if(!TextUtils.isEmpty(body)) {
               Article currItemArticle = new Article();
               currItemArticle.setBody(body);
               currItem = currItemArticle;
            }
         }
      } else if (EVENT_TYPE.equals(type)) {
    	  // Event rows always produce an item, whatever custom columns are filled.
    	  CalendarEvent currItemEvent = new CalendarEvent();
     	  // Custom columns carry type-specific meanings; cInt1, cText2 and cText4 read here are
     	  // read again for every type in the shared block below.
     	  if(!content.isNull(rawContentListQuery.CUSTOM_INTEGER_1)) {
              // cInt1 holds seconds; multiplying by 1000L in long arithmetic gives the
              // milliseconds Date expects, e.g. 1,400,000,000 becomes 1,400,000,000,000.
              long endtime = content.getLong(rawContentListQuery.CUSTOM_INTEGER_1);
              currItemEvent.setEndtime(new Date(endtime * 1000L));
           }
     	  if(!content.isNull(rawContentListQuery.CUSTOM_INTEGER_4)) {
              int duration_seconds = content.getInt(rawContentListQuery.CUSTOM_INTEGER_4);
              currItemEvent.setDuration_seconds(duration_seconds);
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_1_NO_CASE)) {
              String body = content.getString(rawContentListQuery.CUSTOM_TEXT_1_NO_CASE);
              if(!TextUtils.isEmpty(body)) {
            	  currItemEvent.setBody(body);
              }
           }
              
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_1)) {
              String schedule = content.getString(rawContentListQuery.CUSTOM_TEXT_1);
              if(!TextUtils.isEmpty(schedule)) {
                 currItemEvent.setBody(schedule);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_2)) {
              String website = content.getString(rawContentListQuery.CUSTOM_TEXT_2);
              if(!TextUtils.isEmpty(website)) {
            	  currItemEvent.setWebsite(website);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_3)) {
              String cost = content.getString(rawContentListQuery.CUSTOM_TEXT_3);
              if(!TextUtils.isEmpty(cost)) {
            	  currItemEvent.setCost(cost);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_4)) {
              String contact_name = content.getString(rawContentListQuery.CUSTOM_TEXT_4);
              if(!TextUtils.isEmpty(contact_name)) {
            	  currItemEvent.setContact_name(contact_name);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_5)) {
              String contact_phone = content.getString(rawContentListQuery.CUSTOM_TEXT_5);
              if(!TextUtils.isEmpty(contact_phone)) {
            	  currItemEvent.setContact_phone(contact_phone);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_6)) {
              String contact_email = content.getString(rawContentListQuery.CUSTOM_TEXT_6);
              if(!TextUtils.isEmpty(contact_email)) {
            	  currItemEvent.setContact_email(contact_email);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_9)) {
              String venue_uuid = content.getString(rawContentListQuery.CUSTOM_TEXT_9);
              if(!TextUtils.isEmpty(venue_uuid)) {
            	  currItemEvent.setVenue_uuid(venue_uuid);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_10)) {
              String venue_logo = content.getString(rawContentListQuery.CUSTOM_TEXT_10);
              if(!TextUtils.isEmpty(venue_logo)) {
            	  currItemEvent.setVenue_logo(venue_logo);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_11)) {
              String venue_name = content.getString(rawContentListQuery.CUSTOM_TEXT_11);
              if(!TextUtils.isEmpty(venue_name)) {
            	  currItemEvent.setVenue_name(venue_name);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_12)) {
              String venue_url = content.getString(rawContentListQuery.CUSTOM_TEXT_12);
              if(!TextUtils.isEmpty(venue_url)) {
            	  currItemEvent.setVenue_url(venue_url);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_13)) {
              String venue_address = content.getString(rawContentListQuery.CUSTOM_TEXT_13);
              if(!TextUtils.isEmpty(venue_address)) {
            	  currItemEvent.setVenue_address(venue_address);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_14)) {
              String venue_city = content.getString(rawContentListQuery.CUSTOM_TEXT_14);
              if(!TextUtils.isEmpty(venue_city)) {
            	  currItemEvent.setVenue_city(venue_city);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_15)) {
              String venue_state = content.getString(rawContentListQuery.CUSTOM_TEXT_15);
              if(!TextUtils.isEmpty(venue_state)) {
            	  currItemEvent.setVenue_state(venue_state);
              }
           }
           if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_16)) {
              String venue_zip = content.getString(rawContentListQuery.CUSTOM_TEXT_16);
              if(!TextUtils.isEmpty(venue_zip)) {
            	  currItemEvent.setVenue_zip(venue_zip);
              }
           }
           // Venue coordinates are kept as strings, so String.valueOf(40.5) is stored as 40.5 in
           // text form.
           if(!content.isNull(rawContentListQuery.CUSTOM_DOUBLE_1)) {
              double venue_latitude = content.getDouble(rawContentListQuery.CUSTOM_DOUBLE_1);
              currItemEvent.setVenue_latitude(String.valueOf(venue_latitude));
            }
            if(!content.isNull(rawContentListQuery.CUSTOM_DOUBLE_2)) {
              double venue_longitude = content.getDouble(rawContentListQuery.CUSTOM_DOUBLE_2);
              currItemEvent.setVenue_longitude(String.valueOf(venue_longitude));
            }
            currItem = currItemEvent;
      } else if (BUSINESS_TYPE.equals(type)) {
    	  // Business rows reuse the Article model and, unlike article rows, are kept even when
    	  // they have no body.
    	  Article articleItem = new Article();

		  if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_1_NO_CASE)) {
              String body = content.getString(rawContentListQuery.CUSTOM_TEXT_1_NO_CASE);
              if(!TextUtils.isEmpty(body)) {
                 articleItem.setBody(body);
              }
           }
		  currItem = articleItem;
      } else if (YOUTUBE_TYPE.equals(type)) {
         // A youtube row is kept only when cText5 holds a non-empty video id.
         if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_5)) {
            String video_id = content.getString(rawContentListQuery.CUSTOM_TEXT_5);
            if(!TextUtils.isEmpty(video_id)) {
               YouTubeVideo youTubeVideo = new YouTubeVideo();
               youTubeVideo.setVideoID(video_id);
               currItem = youTubeVideo;
            }
         }
      } else if(LINK_TYPE.equals(type)) {
         // Links and collections are always kept and get only the shared fields below.
         Link link = new Link();
         currItem = link;
      } else if(COLLECTION_TYPE.equals(type)) {
         ImageGallery imgGallery = new ImageGallery();
         currItem = imgGallery;
      }
      
      if(currItem != null) {

         // An empty uuid rejects the whole row, while a null uuid column skips this block and the
         // item is returned without an id.
         if(!content.isNull(rawContentListQuery.UUID)) {
            String id = content.getString(rawContentListQuery.UUID);
            if(!TextUtils.isEmpty(id)) {
               currItem.setId(id);
            } else {
               LogUtils.LOGE(TAG, "content no id");
               return null;
            }
         }
         if(!content.isNull(rawContentListQuery.STARTTIME)) {
            long starttime = content.getLong(rawContentListQuery.STARTTIME);
            // Same seconds-to-milliseconds conversion as the event end time.
            currItem.setStartTime(new Date(starttime * 1000L));
         }
         if(!content.isNull(rawContentListQuery.LATITUDE)) {
            double latitude = content.getDouble(rawContentListQuery.LATITUDE);
            currItem.setLatitude(String.valueOf(latitude));
         }
         if(!content.isNull(rawContentListQuery.LONGITUDE)) {
            double longitude = content.getDouble(rawContentListQuery.LONGITUDE);
            currItem.setLongitude(String.valueOf(longitude));
         }
         if(!content.isNull(rawContentListQuery.TITLE)) {
            String title = content.getString(rawContentListQuery.TITLE);
            if(!TextUtils.isEmpty(title)) {
               currItem.setTitle(title);
            }
         }
         if(!content.isNull(rawContentListQuery.URL)) {
            String url = content.getString(rawContentListQuery.URL);
            if(!TextUtils.isEmpty(url)) {
               currItem.setUrl(url);
            }
         }
         if(!content.isNull(rawContentListQuery.CUSTOM_INTEGER_1)) {
            int relatedCount = content.getInt(rawContentListQuery.CUSTOM_INTEGER_1);
            currItem.setRelatedCount(relatedCount);
         }
         if(!content.isNull(rawContentListQuery.CUSTOM_INTEGER_2)) {
            int supportComments = content.getInt(rawContentListQuery.CUSTOM_INTEGER_2);
            // Only the value 1 enables comments; 0, 2 or any other number disables them.
            currItem.setSupportsComments(supportComments == 1);
         }
         if(!content.isNull(rawContentListQuery.CUSTOM_INTEGER_3)) {
            int commentCount = content.getInt(rawContentListQuery.CUSTOM_INTEGER_3);
            currItem.setCommentCount(commentCount);
         }
         if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_2)) {
            String byline = content.getString(rawContentListQuery.CUSTOM_TEXT_2);
            if(!TextUtils.isEmpty(byline)) {
               currItem.setByline(byline);
            }
         }
         if(!content.isNull(rawContentListQuery.CUSTOM_TEXT_4)) {
            String prologue = content.getString(rawContentListQuery.CUSTOM_TEXT_4);
            if(!TextUtils.isEmpty(prologue)) {
               currItem.setPrologue(prologue);
            }
         }
         // Reads whichever preview column onCreate appended at index 34.
         if(!content.isNull(rawContentListQuery.PREVIEW_IMAGE)) {
            String preview_image_url = content.getString(rawContentListQuery.PREVIEW_IMAGE);
            if(!TextUtils.isEmpty(preview_image_url)) {
               currItem.setSinglePreviewImageUrl(preview_image_url);
            }
         }
      
      } else {
         return null;
      }
      
      return currItem;
   }
   
   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      
      // Copies the projection list into the array CursorLoader needs, including the preview column
      // added in onCreate.
      int projSize = rawContentListQuery.PROJECTION.size();
      String[] projection = new String[projSize];
      for (int x = 0; x < projSize; x++) {
         projection[x] = rawContentListQuery.PROJECTION.get(x);
      }
      
      // No selection, arguments or sort order, so every row the URI returns is paged, in the order
      // the provider returns them.
      CursorLoader cursorLoader = new CursorLoader(this,
              contentListUri, projection, null, null, null);
      
      return cursorLoader;
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      
      LogUtils.LOGD(TAG, "cursor count: "+data.getCount());
      
      ArrayList<BloxContent> pagerContent = new ArrayList<BloxContent> ();
      // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
      // the pager gets an empty list.
      data.moveToFirst();
      while(!data.isAfterLast()) {
         // Rows that convert to null are logged and left out, so pager positions need not match
         // cursor positions.
         BloxContent bloxContent = rawContentCursorToBloxContent(data);
         if(bloxContent != null) {
            pagerContent.add(bloxContent);
         } else {
            LogUtils.LOGW(TAG, "null content item in pagerContent");
         }
         data.moveToNext();
      }
      
      vp.initPagerWithContent(getSupportFragmentManager(), pagerContent);
      // Selection is applied after the pager is filled, since the uuid can only be matched among
      // loaded items.
      vp.selectItemById(currItemId);
      
   }

   /**
    * No cursor is kept after onLoadFinished, because rows were copied into model objects, so there
    * is nothing to drop here.
    */
   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      
   }
   
   /**
    * Column names and their positions for the content query. Each int constant is an index into
    * PROJECTION and into the returned cursor, so inserting or reordering a name here means
    * shifting the constants to match. PREVIEW_IMAGE has no name in the list until onCreate appends
    * one.
    */
   private class RawContentListQuery {
      ArrayList<String> PROJECTION = Lists.newArrayList(
            "_id",
            "id",
            "type",
            "starttime",
            "revision",
            "latitude",
            "longitude",
            "last_updated",
            "title",
            "url",
            "cInt1",
            "cInt2",
            "cInt3",
            "cInt4",
            "cInt5",
            "cDouble1",
            "cDouble2",
            "cTextNoCase1",
            "cText1",
            "cText2",
            "cText3",
            "cText4",
            "cText5",
            "cText6",
            "cText7",
            "cText8",
            "cText9",
            "cText10",
            "cText11",
            "cText12",
            "cText13",
            "cText14",
            "cText15",
            "cText16"
      );
      
      int _ID = 0;
      int UUID = 1;
      int TYPE = 2;
      int STARTTIME = 3;
      int REVISION = 4;
      int LATITUDE = 5;
      int LONGITUDE = 6;
      int LAST_UPDATED = 7;
      int TITLE = 8;
      int URL = 9;
      int CUSTOM_INTEGER_1 = 10;
      int CUSTOM_INTEGER_2 = 11;
      int CUSTOM_INTEGER_3 = 12;
      int CUSTOM_INTEGER_4 = 13;
      int CUSTOM_INTEGER_5 = 14;
      int CUSTOM_DOUBLE_1 = 15;
      int CUSTOM_DOUBLE_2 = 16;
      int CUSTOM_TEXT_1_NO_CASE = 17;
      int CUSTOM_TEXT_1 = 18;
      int CUSTOM_TEXT_2 = 19;
      int CUSTOM_TEXT_3 = 20;
      int CUSTOM_TEXT_4 = 21;
      int CUSTOM_TEXT_5 = 22;
      int CUSTOM_TEXT_6 = 23;
      int CUSTOM_TEXT_7 = 24;
      int CUSTOM_TEXT_8 = 25;
      int CUSTOM_TEXT_9 = 26;
      int CUSTOM_TEXT_10 = 27;
      int CUSTOM_TEXT_11 = 28;
      int CUSTOM_TEXT_12 = 29;
      int CUSTOM_TEXT_13 = 30;
      int CUSTOM_TEXT_14 = 31;
      int CUSTOM_TEXT_15 = 32;
      int CUSTOM_TEXT_16 = 33;
      int PREVIEW_IMAGE = 34;
      
   }

}
