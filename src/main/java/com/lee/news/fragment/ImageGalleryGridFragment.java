/*
 * Shows one image gallery as a header with title, byline and posted date above a grid of preview
 * images loaded from the gallery's images URI. The gallery arrives in the arguments from
 * newInstance and is kept in saved state afterwards. onCreate resolves it, picks the preview size
 * from screen width and builds the URI the loader queries. onActivityCreated starts the loader,
 * whose cursor feeds the grid adapter, and tapping a cell opens a swipe view at that position.
 */
package com.lee.news.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.common.collect.Lists;
import com.lee.news.R;
import com.lee.news.activity.ImageSwipeViewActivity;
import com.lee.news.model.BloxContent;
import com.lee.news.model.ImageGallery;
import com.lee.news.provider.NewsReaderContract;
import com.lee.util.DateHelper;
import com.lee.util.ShareHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ImageGalleryGridFragment extends NewsReaderBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private BloxContent content;
	
	private Uri imagesUri;
	
	private ImagesAdapter imagesAdapter;
	private ImagesQuery imagesQuery;
	private int gridPadding;
	private int imageSize;
	
	public static ImageGalleryGridFragment newInstance(ImageGallery imageGallery) {
		ImageGalleryGridFragment fragment = new ImageGalleryGridFragment();
		
		final Bundle args = new Bundle();
		// Lets onCreate rebuild the gallery on first creation; recreations read it from saved
		// state under the key content instead.
		args.putSerializable("imageGallery", imageGallery);
		fragment.setArguments(args);
		
		return fragment;
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
        
        // Saved state takes priority over the arguments. content must come from one of them,
        // because the URI at the end of this method, onCreateView and the share menu all read it.
        if(savedInstanceState != null) {
			content = (BloxContent)savedInstanceState.getSerializable("content");
		} else {
			Bundle bundle = getArguments();
			if(bundle.containsKey("imageGallery")) {
				content = (ImageGallery)bundle.getSerializable("imageGallery");
			}
		}
        
        imagesQuery = new ImagesQuery();
        
        imagesAdapter = new ImagesAdapter(getActivity(), null);
        
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
				
		// Screens at least 600 pixels wide get 300-pixel cells with 8 pixels of padding; others
		// get 100 with 4. The preview name is inserted at index 1, right after _id, which matches
		// PREVIEW_IMAGE.
		if(outMetrics.widthPixels >= 600) {
			imagesQuery.PROJECTION.add(imagesQuery.PREVIEW_IMAGE, "preview_300");
			imageSize = 300;
			gridPadding = 8;
		} else {
			imagesQuery.PROJECTION.add(imagesQuery.PREVIEW_IMAGE, "preview_100");
			imageSize = 100;
			gridPadding = 4;
		}
		
		imagesUri = NewsReaderContract.Content.buildImagesDirUri(content.getId());
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	 super.onActivityCreated(savedInstanceState);
    	 getLoaderManager().initLoader(0, null, this);     	 
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_gallery, container, false);
		
		TextView headlineView = (TextView)view.findViewById(R.id.contentHeadline);
		TextView bylineView = (TextView)view.findViewById(R.id.contentByline);
		TextView timeView = (TextView)view.findViewById(R.id.contentTime);
		
		headlineView.setText(content.getTitle());
		
		if(content.getByline() != null) {
			bylineView.setText(content.getByline());
		} else {
			bylineView.setVisibility(View.GONE);
		}

		// The date is built from three formats so that a day suffix can sit between the day and
		// the year. The day number is formatted alone and parsed back to an int to look up its
		// suffix.
		StringBuffer timeString = new StringBuffer();
		SimpleDateFormat monthDayFormat = new SimpleDateFormat("EEEE, MMMM d");
		timeString.append("Posted: ").append(monthDayFormat.format(content.getStartTime()));
		SimpleDateFormat dayFormat = new SimpleDateFormat("d");
		timeString.append(DateHelper.getDayOfMonthSuffix(Integer.parseInt(dayFormat.format(content.getStartTime()))));
		SimpleDateFormat yearFormat = new SimpleDateFormat(", yyyy");
		timeString.append(yearFormat.format(content.getStartTime()));
		
		if(timeString.length() > 0) {
			timeView.setText(timeString.toString());
		} else {
			timeView.setVisibility(View.GONE);
		}
		
		GridView gridView = (GridView) view.findViewById(R.id.gallery_grid_view);
		gridView.setAdapter(imagesAdapter);
		// Each column fits one cell plus padding on both sides, for example 300 + 2 × 8 = 316
		// pixels on a wide screen.
		gridView.setColumnWidth(imageSize + gridPadding * 2);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		        // The grid has no header, so the tapped position equals the cursor row. It is
		        // passed straight to the swipe view together with the gallery id.
		        Intent intent = new Intent(getActivity(), ImageSwipeViewActivity.class);
		        intent.putExtra("currentItemId", content.getId());
		        intent.putExtra("position", position);
		        startActivity(intent);
		    }
		});
		
		return view;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("content", content);
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_menu, menu);
        ShareActionProvider mShareActionProvider =(ShareActionProvider) menu.findItem(R.id.menu_share).getActionProvider();
        Intent intent = ShareHelper.getShareIntent(getActivity(), content);
        // A share intent is set only when ShareHelper returns one; otherwise the share item stays
        // as inflated.
        if(intent != null) {
        	mShareActionProvider.setShareIntent(intent);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_share) {
			tracker.trackCustomEvent("ActionBar", "ActionSelected", "Share");
		} else {
			tracker.trackCustomEvent("ActionBar", "ActionSelected", "Undocumented");
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onVisible() {
		super.onVisible();
		// Only galleries passed in through the arguments are tracked. The cast relies on content
		// being an ImageGallery, which is what newInstance stores.
		if(getArguments().containsKey("imageGallery")) {
			tracker.track((ImageGallery)content);
			
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Copies the two-name projection into the array CursorLoader needs; the order must match
		// ImagesQuery's index fields.
		int projSize = imagesQuery.PROJECTION.size();
	    String[] projection = new String[projSize];
	    
	    for(int i=0; i<projSize; i++) {
	    	projection[i] = imagesQuery.PROJECTION.get(i);
	    }
	    
	    CursorLoader loader = new CursorLoader(getActivity(), imagesUri, projection, null, null, null);
	    return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor images) {
		
		imagesAdapter.swapCursor(images);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Drops the cursor the loader is about to release, so the grid no longer reads from it.
		imagesAdapter.swapCursor(null);
		
	}
	
	private class ImagesQuery {
		ArrayList<String> PROJECTION;
		/**
		 * PREVIEW_IMAGE is 1 because onCreate inserts the preview column name directly after _id.
		 */
		int _ID;
		int PREVIEW_IMAGE;
		ImagesQuery() {
			PROJECTION = Lists.newArrayList(
					"_id"
					);
			_ID = 0;
			PREVIEW_IMAGE = 1;
		}
	}
	
	private class ImagesAdapter extends CursorAdapter {

		private ImageLoader imageLoader;

	    public ImagesAdapter(Context context, Cursor images) {
	        super(context, images, 0);
	        imageLoader = ImageLoader.getInstance();
	    }

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// Cells are square ImageViews built in code from the size and padding onCreate chose,
			// so each cell matches the grid's column width.
			ImageView mImageView = new ImageView(getActivity());
		    mImageView.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
		    mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    mImageView.setPadding(gridPadding, gridPadding, gridPadding, gridPadding);
			
			return mImageView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView mImageView = (ImageView)view;
			// Reads the preview URL from the column onCreate chose and passes it with the recycled
			// view to the shared image loader.
			String imageUrl = cursor.getString(imagesQuery.PREVIEW_IMAGE);
			imageLoader.displayImage(imageUrl, mImageView);
		}
		
	}

}
