/*
 * Shows one image and its caption, looked up by an image id. The id comes in through newInstance
 * arguments or saved state and is turned into a content URI in onCreate. onActivityCreated then
 * starts a CursorLoader, and onLoadFinished reads the row and hands its URL to Universal Image
 * Loader. That library's listener switches between the progress view and the image. The
 * imageLoaded flag is set only on completion, which lets onInvisible cancel an unfinished display
 * and onVisible restart it through the loader.
 */
package com.lee.news.fragment;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.provider.NewsReaderContract;
import com.lee.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ImageViewFragment extends NewsReaderBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The int constants below are positions in PROJECTION, so reordering the array means changing
	 * them too.
	 */
	interface ImageQuery {
		String[] PROJECTION = {
				BaseColumns._ID,
                "description",
				"url",
		};

		int _ID = 0;
        int DESCRIPTION = 1;
		int URL = 2;
	}
	
    private static final String TAG = LogUtils.makeLogTag("ImageViewFragment");
    /**
     * The same key is used for the newInstance arguments and for saved state, so onCreate can read
     * the id from either.
     */
    private static String EXTRA_IMAGE_ID = "imageId";

    private String imageId;
    private Uri imageUri;
    private ImageView mImageView;
    private TextView mTextView;
    private ImageLoader imageLoader;
    private LinearLayout progressBar;
    /**
     * Set only when the image library reports completion; once it is true, visibility changes
     * neither cancel nor restart the load.
     */
    private boolean imageLoaded = false;

    /**
     * Passes the id through arguments so the framework can recreate the fragment with it.
     */
    public static ImageViewFragment newInstance(String imageId) {
        ImageViewFragment fragment = new ImageViewFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_IMAGE_ID, imageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = savedInstanceState;

        // On recreation the saved state holds the id written by onSaveInstanceState; on first
        // creation only the arguments have it.
        if(state == null){
            state = getArguments();
        }

        imageId = state.getString(EXTRA_IMAGE_ID);
        // The loader queries only this URI, so imageId must be set before onActivityCreated starts
        // it.
        imageUri = NewsReaderContract.Images.buildFullImageUri(imageId);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the only loader here; initLoader reuses an existing loader with this id instead
        // of running a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_IMAGE_ID, imageId);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_single_image_view, container, false);
        // Kept as fields because the loader and listener callbacks arrive later and toggle these
        // views.
        progressBar = (LinearLayout) view.findViewById(R.id.progress);
        mImageView = (ImageView)view.findViewById(R.id.image_view);
        mTextView = (TextView)view.findViewById(R.id.caption);
        return view;
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection or sort order: the URI alone picks the row, and only the first row is read.
        return new CursorLoader(getActivity(), imageUri, ImageQuery.PROJECTION, null, null, null);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor image) {
        // moveToFirst also positions the cursor for the reads below; an empty cursor or a null URL
        // shows the error text without a load.
        if (!image.moveToFirst() || image.isNull(ImageQuery.URL)) {
            mImageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            mTextView.setText("Unable to load photo.");
            return;
        }

        String imageUrl = image.getString(ImageQuery.URL);
        // An empty URL string gets the same treatment as a null one.
        if(TextUtils.isEmpty(imageUrl))
        {
            mImageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            mTextView.setText("Unable to load photo.");
            return;
        }

        // A null description leaves the caption text untouched.
        if (!image.isNull(ImageQuery.DESCRIPTION)) {
            mTextView.setText(image.getString(ImageQuery.DESCRIPTION));
        }

        imageLoader.displayImage(imageUrl, mImageView,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        mImageView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // On failure the connectivity message replaces any description set above.
                        mImageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        mTextView.setText("Your device does not have internet access now.\nPlease try again when you have internet access.");
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                        mImageView.setVisibility(View.VISIBLE);

                        imageLoaded = true;
                    }

                    // A cancel from onInvisible changes no views, so the progress view stays up
                    // until a restarted load ends.
                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
    }

    /**
     * The cursor is read only inside onLoadFinished, so there is no reference here to drop.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onVisible() {
        super.onVisible();

        // Tracked on every visible hint, whether or not the image has loaded; id "42" gives the
        // path "/image/42".
        tracker.track(new UIViewEvent(ImageViewFragment.class, "/image/" + imageId));

        // A load that onInvisible cancelled starts again: the loader hands its image row over once
        // more.
        if (mImageView != null && !imageLoaded) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onInvisible() {
        super.onInvisible();

        // A null mImageView means the view does not exist yet, so there is nothing to cancel.
        if (mImageView != null && !imageLoaded) {
            imageLoader.cancelDisplayTask(mImageView);
        }
    }
}
