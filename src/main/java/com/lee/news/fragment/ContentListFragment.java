/*
 * Shows a list of content rows read from a content URI through a loader, with a header ad adapter
 * wrapped around the row adapter, and opens a tapped row in a pager activity. onCreate reads the
 * URI, title and ad id from saved state or arguments. onViewCreated builds the adapters and the
 * column query, and onActivityCreated then starts the loader, so the query exists before
 * onCreateLoader reads it. When rows arrive, the list is shown only if the wrapping adapter has
 * content, and a page view is tracked. A title passed as a deep push opens the matching row once,
 * when that row is first bound.
 */
package com.lee.news.fragment;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.LOGI;
import static com.lee.util.LogUtils.makeLogTag;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;
import com.lee.news.R;
import com.lee.news.activity.ContentUriPagerActivity;
import com.lee.news.activity.SearchActivity;
import com.lee.news.activity.SettingsActivity;
import com.lee.news.ui.BloxContentHeaderAdAdapter;
import com.lee.util.DateHelper;
import com.lee.util.StopWatch;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public abstract class ContentListFragment extends NewsReaderBaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String TAG = makeLogTag("ContentListFragment");
	
	/**
	 * Keys shared by the arguments and the saved state, so the same reads in onCreate serve both a
	 * first launch and a recreation.
	 */
	protected static String CONTENT_URI_EXTRA = "contentUri";
	protected static String AD_ID_EXTRA = "adId";
	protected static final String CONTENT_LIST_TITLE_EXTRA = "contentListTitle";
	protected static final String DEEP_PUSH_TITLE_EXTRA = "deepPushTitle";
	
	protected Uri contentListUri;
	private String adId;
	private String contentListTitle;
	private ContentListAdapter contentListAdapter;
	protected BloxContentHeaderAdAdapter mAdapter;
	
	protected ContentListQuery contentListQuery;
	
	private String deepPushTitle;
	
	/**
	 * Kept in a field so that when the view is rebuilt without onCreate running again,
	 * onViewCreated restores the last shown state instead of the loading state.
	 */
	protected boolean listShown;
	
	protected Date lastTrack;
	
	/**
	 * Allows each subclass to customize their tracking
	 */
	protected abstract void trackPageView();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGD(TAG, "on create");
		setHasOptionsMenu(true);
		
		// On first creation the arguments are read in place of saved state. deepPushTitle is read
		// only here and onSaveInstanceState never writes it, so a recreated fragment does not
		// repeat the deep push.
		if(savedInstanceState == null) {
			savedInstanceState = getArguments();
			deepPushTitle = savedInstanceState.getString(DEEP_PUSH_TITLE_EXTRA);
		}
		
		listShown = false;
		contentListTitle = savedInstanceState.getString(CONTENT_LIST_TITLE_EXTRA);
		contentListUri = Uri.parse(savedInstanceState.getString(CONTENT_URI_EXTRA));
		adId = savedInstanceState.getString(AD_ID_EXTRA);
		
		LOGD(TAG, "on create end");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Written under the same keys onCreate reads, so a recreated fragment reloads the same
		// URI, title and ad id.
		outState.putString(CONTENT_URI_EXTRA, contentListUri.toString());
		outState.putString(CONTENT_LIST_TITLE_EXTRA, contentListTitle);
		outState.putString(AD_ID_EXTRA, adId);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		LOGD(TAG, "view created");
		contentListAdapter = new ContentListAdapter(getActivity());
		// The ad adapter wraps the row adapter, so list positions and cursor positions differ.
		// onListItemClick and bindView convert between the two numberings through mAdapter.
		mAdapter = new BloxContentHeaderAdAdapter(getActivity(), contentListAdapter, contentListTitle, adId);
		setListAdapter(mAdapter);
		setListShown(listShown);
				
		//Setup query info
		contentListQuery = new ContentListQuery();
		
		int itemHeight =  getResources().getDimensionPixelSize(R.dimen.content_list_view_line_height);
		
		LOGD(TAG, "itemHeight: " + itemHeight);
		
		// Rows taller than 100 pixels get the larger preview column. PROJECTION already holds
		// eight names at indices 0 to 7, so inserting at PREVIEW_IMAGE, which is 8, appends the
		// name and puts it at the index bindView reads.
		if(itemHeight > 100) {
			contentListQuery.PROJECTION.add(contentListQuery.PREVIEW_IMAGE, "preview_300");
		} else {
			contentListQuery.PROJECTION.add(contentListQuery.PREVIEW_IMAGE, "preview_100");
		}
		
		LOGD(TAG, "view created end");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onViewCreated, so contentListQuery is already built when the loader manager
		// calls onCreateLoader for loader 0.
		getLoaderManager().initLoader(0, null, this);
		LOGD(TAG, "activity created");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// mAdapter is created in onViewCreated, before this call, and receives the resume, pause
		// and destroy calls the fragment gets.
		mAdapter.onResume();
		LOGD(TAG, "on resume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mAdapter.onPause();
		LOGD(TAG, "on pause");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mAdapter.onDestroy();
		LOGD(TAG, "on destroy");
	}
	
	@Override
	public void onVisible() {
		trackPageView();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.home_menu, menu);
		menu.findItem(R.id.menu_search).setIntent(new Intent(getActivity(), SearchActivity.class));
		menu.findItem(R.id.menu_settings).setIntent(new Intent(getActivity(), SettingsActivity.class));
	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh is handled by onRefresh and returns true without calling the superclass. Search,
		// settings and unknown items are logged and then passed to the superclass; the search and
		// settings items carry the intents set in onCreateOptionsMenu.
		boolean result = true;
		if(item.getItemId() == R.id.menu_search) {
			tracker.trackCustomEvent("ActionBar", "ActionSelected", "EditorialSearch");
		} else if(item.getItemId() == R.id.menu_settings) {
			tracker.trackCustomEvent("ActionBar", "ActionSelected", "Settings");
		} else if(item.getItemId() == R.id.menu_refresh) {
			tracker.trackCustomEvent("ActionBar", "ActionSelected", "Refresh");
			onRefresh(true);
			return result;
		} else {
			tracker.trackCustomEvent("ActionBar", "ActionSelected", "Undocumented");
		}
		
	    result =  super.onOptionsItemSelected(item);
	    
	    return result;
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// Converts a list position, which counts the header, into a row of the content adapter; -1
		// means the position is not a content row.
		int contentPos = mAdapter.partitionedPositionToPosition(position);
		//Check to see if we actually clicked on content rather than the header
		if (contentPos != -1) {
			Cursor content = (Cursor)contentListAdapter.getItem(contentPos);
			String contentId = content.getString(contentListQuery.UUID);
			
			Intent contentPager = new Intent(getActivity(), ContentUriPagerActivity.class);
			// The pager gets the section URI and the row's id column, so it can locate the tapped
			// item within the same list.
			contentPager.putExtra("sectionUri", contentListUri.toString());
			contentPager.putExtra("currentItemId", contentId);
			getActivity().startActivity(contentPager);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Copies PROJECTION into the array CursorLoader needs. The list order must match the index
		// fields of ContentListQuery, because bindView reads columns by those indices.
		int projSize = contentListQuery.PROJECTION.size();
	    String[] projection = new String[projSize];
	    
	    for(int i=0; i<projSize; i++) {
	    	projection[i] = contentListQuery.PROJECTION.get(i);
	    }
	    
	    CursorLoader loader = new CursorLoader(getActivity(), contentListUri, projection, null, null, null);
	    return loader;
	}
		
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		StopWatch clock = StopWatch.startEvent(TAG, "load finished");
		
		contentListAdapter.swapCursor(cursor);
		clock.checkPoint("swap cursor");
		// Whether to show the list is decided from the wrapping adapter and stored in listShown
		// for a rebuilt view. Every finished load also tracks a page view, in addition to the
		// tracking done in onVisible.
		listShown = !mAdapter.isEmpty(); 
		setListShown(listShown);
		clock.finishLine("list shown");
		trackPageView();
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		LOGD(TAG, "cursor reset");
		// Drops the cursor the loader is about to release, so the adapter no longer reads from it.
		contentListAdapter.swapCursor(null);
	}
	
	/**
	 * Each int field is the position of one column in the cursor, so inserting or reordering names
	 * in PROJECTION means updating these numbers. PREVIEW_IMAGE has no name in the constructor's
	 * list; onViewCreated inserts one at index 8.
	 */
	protected class ContentListQuery {
		ArrayList<String> PROJECTION;
		int UUID;
		int TYPE;
		int TITLE;
		int STARTTIME;
		int ENDTIME;
		int VENUE_NAME;
		int VENUE_CITY;
		int PREVIEW_IMAGE;
		
		public ContentListQuery() {
			PROJECTION = Lists.newArrayList(
					"_id",
					"id",
					"type", 
					"title", 
					"starttime",
					"cInt1",
                    "cText11",
                    "cText14"
					);
			// Index 0 is the _id column that CursorAdapter requires. The names at indices 5 to 7
			// are read as ENDTIME, VENUE_NAME and VENUE_CITY.
			UUID = 1;
			TYPE = 2;
			TITLE = 3;
			STARTTIME = 4;
			ENDTIME = 5;
			VENUE_NAME = 6;
			VENUE_CITY = 7;
			PREVIEW_IMAGE = 8;
		}
	}

	/**
	 * Binds one row per cursor record: a headline, a prologue line and a thumbnail, each hidden
	 * when it has nothing to show.
	 */
	private class ContentListAdapter extends CursorAdapter {

	    private final Locale locale = Locale.US;
	    /**
	     * US locale with a 12-hour clock, used only for event start and end times, for example
	     * 7:00 PM.
	     */
	    private final SimpleDateFormat TODAY_FORMAT = new SimpleDateFormat("h:mm a", locale);
	    
	    private String EVENT_TYPE = "event";
	    
	    private PrettyTime prettyTime;
	    private Date aWeekAgo;
	    private ImageLoader imageLoader;

	    public ContentListAdapter(Context context) {
	        super(context, null, 0);
	        prettyTime = new PrettyTime();
	        // Fixed when the adapter is built, so the cutoff does not move while the adapter lives.
	        aWeekAgo = new Date(System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS);
	        imageLoader = ImageLoader.getInstance();
	    }

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
	        final LayoutInflater inflater =
	                (LayoutInflater) getActivity().getSystemService(
	                        Context.LAYOUT_INFLATER_SERVICE);
	        return inflater.inflate(R.layout.list_item_blox_content_new, viewGroup, false);
	    }

	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	    	String title = cursor.getString(contentListQuery.TITLE);
	    	String type = cursor.getString(contentListQuery.TYPE);
	    	int startTime = cursor.getInt(contentListQuery.STARTTIME);
	    	String image_url = cursor.getString(contentListQuery.PREVIEW_IMAGE);
	    	
	    	// Times are stored in seconds. The long multiplier keeps the product from overflowing
	    	// int: 2,000,000,000 seconds times 1000 is far past the int range.
	    	Date startTimeDate = new Date(startTime * 1000L);
	    		    	
	        ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
	        TextView headline = (TextView) view.findViewById(R.id.headline);
	        TextView prologue = (TextView) view.findViewById(R.id.prologue);
	        
	        // Fires the deep push at most once, because the title is cleared before the click and
	        // later binds of that row find it empty. The cursor position is mapped to a list
	        // position because onListItemClick maps it back.
	        if(!TextUtils.isEmpty(deepPushTitle)) {
	        	if(deepPushTitle.equals(title)) {
	        		LOGI(TAG, "deep push:" + deepPushTitle);
	        		deepPushTitle = null;
	        		//deep push
	        		onListItemClick(null, null, mAdapter.positionToPartitionedPosition(cursor.getPosition()), 0);
	        	}
        	}
	        
	        if(TextUtils.isEmpty(title)) {
	        	headline.setVisibility(View.GONE);
	        } else {
	        	headline.setText(title);
	        	headline.setVisibility(View.VISIBLE);
	        }
	        
	        // Event rows build the prologue as venue name, city, then time, adding a separator
	        // only after a non-empty part. For example, name Hall, city Ames and a timed event
	        // give "Hall, Ames - 7:00 PM to 9:00 PM".
	        if(EVENT_TYPE.equals(type)) {
	        	//Event
	        	String venue_city = cursor.getString(contentListQuery.VENUE_CITY);
		    	String venue_name = cursor.getString(contentListQuery.VENUE_NAME);
	        	
	        	StringBuilder prologueStr = new StringBuilder();
	        	
	        	if(!TextUtils.isEmpty(venue_name)) {
	        		prologueStr.append(venue_name);
	        	}
	        	
	        	if(!TextUtils.isEmpty(venue_city)) {
	        		if(prologueStr.length() > 0) {
	        			prologueStr.append(", ");
	        		}
	        		prologueStr.append(venue_city);
	        	}
	        	
	        	// A null end time leaves out the time part. Otherwise DateHelper.isAllDay decides
	        	// whether the span gets "All Day" instead of start and end times.
	        	if(!cursor.isNull(contentListQuery.ENDTIME)) {
	        		//Get end time
		        	int endTime = cursor.getInt(contentListQuery.ENDTIME);
		        	if(DateHelper.isAllDay(startTime, endTime)) {
		        		//All day event
		        		if(prologueStr.length() > 0) {
		        			prologueStr.append(" - ");
		        		}
		        		prologueStr.append("All Day");
		        	} else {
		        		Date endTimeDate = new Date(endTime * 1000L);
			        	
			        	if(prologueStr.length() > 0) {
			        		prologueStr.append(" - ");
			        	}
			        	prologueStr.append(TODAY_FORMAT.format(startTimeDate)).append(" to ").append(TODAY_FORMAT.format(endTimeDate));
		        	}
	        	}
	        	
	        	// With no venue and no end time, the prologue is hidden.
	        	if(prologueStr.length() > 0) {
		        	prologue.setText(prologueStr.toString());
		        	prologue.setVisibility(View.VISIBLE);
	        	} else {
	        		prologue.setVisibility(View.GONE);
	        	}
	        } else {
	        	//Not an event
	        	if(startTimeDate.after(aWeekAgo)) {
	        		//Set prologue
		        	prologue.setText(prettyTime.format(startTimeDate));
		        	prologue.setVisibility(View.VISIBLE);
	        	} else {
	        		prologue.setVisibility(View.GONE);
	        	}
	        }
	        
	    	// The thumbnail is hidden when the preview column is empty, so a recycled view does
	    	// not show the previous row's image.
	    	if(!TextUtils.isEmpty(image_url)) {
	        	imageLoader.displayImage(image_url, thumb);
	        	thumb.setVisibility(View.VISIBLE);
	        } else {
	        	thumb.setVisibility(View.GONE);
	        }
	    }
	}

}
