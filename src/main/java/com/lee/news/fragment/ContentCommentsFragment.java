/*
 * Loads one item's comments from the content provider through a CursorLoader and binds each row to
 * a username, relative time, body and avatar. The arguments carry the comment id and whether the
 * item claims to have comments. When it does, the list keeps showing progress and the count is
 * held back until the provider returns at least one row. Callbacks come from newInstance or, after
 * recreation, from the parent fragment in onAttach, and they receive the count on each load that
 * shows the list.
 */
package com.lee.news.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lee.news.R;
import com.lee.news.provider.NewsReaderContract;
import com.lee.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.ocpsoft.prettytime.PrettyTime;

import java.util.Date;

/**
 * Lists the comments of one item, newest first, as the provider holds them (the item's page asks
 * BloxSyncService to fetch them), and tells its callbacks how many there are.
 */
public class ContentCommentsFragment extends NewsReaderBaseListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag("ContentCommentsFragment");
    private static final String ARG_COMMENT_ID = "commentId";
    private static final String ARG_HAS_COMMENTS = "hasComments";

    /**
     * Told the number of comments each time the list is loaded.
     */
    public interface CommentsCallbacks {
        void onCommentsLoaded(int numComments);
    }

    /**
     * Cursor column indices follow PROJECTION.
     */
    private interface CommentsQuery {
        String[] PROJECTION = {
                BaseColumns._ID,
                "username",
                "avatar",
                "timestamp",
                "body",
        };

        /**
         * The indices must match the positions in PROJECTION. _ID at position 0 is not read here,
         * but CursorAdapter requires a column of that name.
         */
        int USER_NAME = 1;
        int USER_AVATAR = 2;
        int TIMESTAMP = 3;
        int BODY = 4;
    }

    private String commentId;
    private boolean hasComments;
    private CommentsCallbacks callbacks;
    private CommentsAdapter commentsAdapter;

    /**
     * @param commentId   id the item's comments are filed under
     * @param hasComments whether the item says it has comments; until they are fetched the list
     *                    then shows as loading rather than empty
     * @param callbacks   told the count; a fragment recreated from saved state uses its parent
     *                    fragment instead
     */
    public static ContentCommentsFragment newInstance(String commentId, boolean hasComments,
                                                      CommentsCallbacks callbacks) {
        ContentCommentsFragment fragment = new ContentCommentsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COMMENT_ID, commentId);
        args.putBoolean(ARG_HAS_COMMENTS, hasComments);
        fragment.setArguments(args);
        fragment.callbacks = callbacks;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fills in only a missing callback, so one passed to newInstance takes precedence over the
        // parent.
        if (callbacks == null && getParentFragment() instanceof CommentsCallbacks) {
            callbacks = (CommentsCallbacks) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentId = getArguments().getString(ARG_COMMENT_ID);
        hasComments = getArguments().getBoolean(ARG_HAS_COMMENTS);
        // Created in onCreate, before onActivityCreated starts the loader, so onLoadFinished
        // always has an adapter to swap into.
        commentsAdapter = new CommentsAdapter(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.comments_none));
        setListAdapter(commentsAdapter);
        // When hasComments is false the empty text can show straight away; otherwise progress
        // shows until rows arrive.
        setListShown(!hasComments);
        // Loader id 0 is the only loader here. initLoader reuses an existing loader across
        // configuration changes and delivers its last cursor again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection and no sort order are given, so the rows come in the order the provider
        // returns for this comments URI.
        return new CursorLoader(getActivity(), NewsReaderContract.Content.buildCommentsDirUri(commentId),
                CommentsQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor comments) {
        // swapCursor does not close the old cursor, because the loader owns and closes the cursors
        // it delivers.
        commentsAdapter.swapCursor(comments);
        int count = comments.getCount();
        LogUtils.LOGD(TAG, count + " comments for " + commentId);
        // An item that has comments waits for them to be fetched before it counts them.
        if (count > 0 || !hasComments) {
            setListShown(true);
            if (callbacks != null) {
                callbacks.onCommentsLoaded(count);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor that the loader is about to close, so the list stops reading from it.
        commentsAdapter.swapCursor(null);
    }

    private class CommentsAdapter extends CursorAdapter {

        private final PrettyTime prettyTime = new PrettyTime();
        private final ImageLoader imageLoader = ImageLoader.getInstance();

        CommentsAdapter(Context context) {
            // Starts with no cursor and no flags, so rows appear only after the loader's first
            // swapCursor and any requerying is left to the loader.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_item_comment, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView avatar = (ImageView) view.findViewById(R.id.comment_avatar);
            TextView username = (TextView) view.findViewById(R.id.comment_username);
            TextView time = (TextView) view.findViewById(R.id.comment_time);
            TextView body = (TextView) view.findViewById(R.id.comment_body);

            username.setText(cursor.getString(CommentsQuery.USER_NAME));
            // Timestamps are stored in seconds.
            time.setText(prettyTime.format(new Date(cursor.getLong(CommentsQuery.TIMESTAMP) * 1000L)));
            body.setText(cursor.getString(CommentsQuery.BODY));

            String avatarUrl = cursor.getString(CommentsQuery.USER_AVATAR);
            if (TextUtils.isEmpty(avatarUrl)) {
                // A recycled row may still have a pending load for an earlier comment's avatar.
                // Cancelling it and clearing the image keeps that picture from landing on this
                // comment.
                imageLoader.cancelDisplayTask(avatar);
                avatar.setImageDrawable(null);
            } else {
                // Universal Image Loader fetches and caches the image off the main thread, then
                // sets it on this view.
                imageLoader.displayImage(avatarUrl, avatar);
            }
        }
    }
}
