/*
 * Builds the side navigation menu as an expandable list, with the application's configured menu
 * headers as groups and their sections as children. On the first view creation while the shared
 * memory cache is unprimed, a background task renders every section icon with a drop shadow to
 * fill disk and memory caches. getChildView reads that memory cache and starts its own task for
 * any icon still missing. Each group's open or closed state is saved to SharedPreferences by
 * position and restored in onViewCreated. The iAmInitializing flag keeps that restore from sending
 * analytics events. Clicking a child tracks the choice and launches the section's intent.
 */
package com.lee.news.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lee.news.R;
import com.lee.news.config.TNConfig;
import com.lee.news.io.DiskLruImageCache;
import com.lee.util.LogUtils;

import java.util.List;

public class NavigationFragment extends NewsReaderBaseFragment {
    private static final String TAG = LogUtils.makeLogTag("NavigationFragment");
    /**
     * Extra key carrying the group title into the launched activity.
     */
    public static String SECTION_NAME_EXTRA = "sectionName";

    private final String SIDEMENU_PREFS_NAME = "LeeNewsSideMenu";
    /**
     * Full keys add the group position to this prefix, so the first group's key is "GroupClosed0".
     */
    private final String SIDEMENU_GROUP_CLOSED_BASE_PREFS_NAME = "GroupClosed"; //+ groupposition

    private ExpandableListView mExpListView;
    private ExpandableListAdapter mAdapter;
    /**
     * True from onCreate until the group restore in onViewCreated ends, so expand and collapse
     * events fired by the restore are not tracked.
     */
    private boolean iAmInitializing;

    public static NavigationFragment newInstance() {
        NavigationFragment fragment = new NavigationFragment();
        return fragment;
    }

    public NavigationFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iAmInitializing = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list itself is the whole view; no layout is inflated.
        mExpListView = new ExpandableListView(getActivity());
        return mExpListView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        mExpListView.setCacheColorHint(Color.TRANSPARENT);

        // setPrimed is called as soon as the tasks are started, not when they finish, so the cache
        // can read as primed while icons are still rendering; getChildView covers any misses with
        // its own task.
        if(!getApplication().getSideMenuMemCache().isPrimed()){
            for (TNConfig.TNNavHeader header : getApplication().getTnConfigData().getMenu()) {
                for (TNConfig.TNNavContentSource contentSource : header.getSections()) {
                    //this is a non-UI load, so no ImageView
                    new SideMenuDropShadowDrawableAsyncTask(getActivity(), null, contentSource).execute();
                }
            }
            getApplication().getSideMenuMemCache().setPrimed();
        }

        // The adapter reads the same menu list, so its group positions match the position numbers
        // in the preference keys.
        mAdapter = new SideMenuExpandableListAdapter(getActivity(), getApplication().getTnConfigData().getMenu());

        mExpListView.setAdapter(mAdapter);

        mExpListView.setOnChildClickListener(new SideMenuChildClickListener());

        mExpListView.setOnGroupCollapseListener(new SideMenuGroupCollapseListener());

        mExpListView.setOnGroupExpandListener(new SideMenuGroupExpandListener());

        // Listeners are attached before this loop, so restoring a group writes back the same value
        // it just read; a missing key reads false and the group starts expanded.
        int nGroups = mAdapter.getGroupCount();
        SharedPreferences prefs = getActivity().getSharedPreferences(SIDEMENU_PREFS_NAME, Context.MODE_PRIVATE);
        for (int i = 0; i < nGroups; i++)
        {
            if (prefs.getBoolean(SIDEMENU_GROUP_CLOSED_BASE_PREFS_NAME + i, false))
                mExpListView.collapseGroup(i);
            else
                mExpListView.expandGroup(i);
        }

        // Cleared only after the loop, so from here on user-driven expand and collapse events are
        // tracked.
        iAmInitializing = false;
    }

    // Renders a side menu icon with a drop shadow, caching it on disk and in memory.
    private class SideMenuDropShadowDrawableAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Null for warm-up tasks, which only fill the caches.
         */
        private ImageView imageView;
        private TNConfig.TNNavContentSource contentSource;
        private Context context;
        /**
         * Multiply and add colours for the LightingColorFilter, read in the constructor on the
         * thread that creates the task.
         */
        int iconMult;
        int iconAdd;

        SideMenuDropShadowDrawableAsyncTask(Context context, ImageView imageView, TNConfig.TNNavContentSource sideItem) {
            this.imageView = imageView;
            this.contentSource = sideItem;
            this.context = context;
            this.iconMult = context.getResources().getColor(R.color.sidemenu_icon_multiply);
            this.iconAdd = context.getResources().getColor(R.color.sidemenu_icon_add);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The lowercased icon type is the disk cache key, so sections with the same icon type
            // share one disk entry, while the memory cache is keyed by icon resource id.
            String iconName = contentSource.getIconType().toLowerCase();
            Resources res = context.getResources();
            // Each task opens its own disk cache with a limit of 1024 * 1024 * 10 = 10,485,760
            // bytes, storing PNG at quality 100.
            DiskLruImageCache mCache = new DiskLruImageCache(context, "com.badgerbeat.news.images", 1024 * 1024 * 10, Bitmap.CompressFormat.PNG, 100);
            Bitmap destImage = mCache.getBitmap(iconName);
            if (destImage == null) {
                // Decoding and rendering happen only on a disk cache miss.
                Bitmap itemBitmap = BitmapFactory.decodeResource(res, contentSource.getIconId());
                // A mutable ARGB_8888 copy of the decoded resource.
                itemBitmap = itemBitmap.copy(Bitmap.Config.ARGB_8888, true);

                // Create blur mask filter
                BlurMaskFilter blurFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);

                Paint shadowPaint = new Paint();
                shadowPaint.setMaskFilter(blurFilter);

                int[] offsetXY = new int[2];
                // The blur widens the extracted alpha mask beyond the icon, and offsetXY receives
                // where that mask sits relative to the icon; for example, an offset of (-5,-5)
                // means the icon belongs at (5,5) inside it.
                Bitmap shadowImage = itemBitmap.extractAlpha(shadowPaint, offsetXY);
                // extractAlpha returns an alpha-only bitmap; it is copied to ARGB_8888 so it can
                // be drawn with a paint alpha onto the ARGB canvas.
                Bitmap shadowImage32 = shadowImage.copy(Bitmap.Config.ARGB_8888, true);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    shadowImage32.setPremultiplied(true);
                }

                // Initialize a new Canvas instance
                destImage = Bitmap.createBitmap(shadowImage.getWidth(), shadowImage.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(destImage);

                // Initialize a new Paint instance to draw the shadow image on canvas
                Paint alphaPaint = new Paint();
                // 96 out of 255 draws the shadow at about 38% opacity.
                alphaPaint.setAlpha(96);

                // Finally, draw the shadow image on canvas
                canvas.drawBitmap(shadowImage32, 2, 2, alphaPaint);

                // Each colour channel is multiplied by iconMult and then iconAdd is added, which
                // tints the icon.
                ColorFilter colorFilter = new LightingColorFilter(iconMult, iconAdd);
                Paint colorPaint = new Paint();
                colorPaint.setColorFilter(colorFilter);
                // Negating the offset puts the icon back where its mask was taken from, centred
                // over the blur.
                canvas.drawBitmap(itemBitmap, -offsetXY[0], -offsetXY[1], colorPaint);

                // Stored on disk so later tasks skip the rendering.
                mCache.put(iconName, destImage);
            }

            //this section could throw a null pointer if someone left the side menu quicky...
            if (getActivity() != null) {
                // getChildView reads this entry by icon resource id.
                getApplication().getSideMenuMemCache().put(contentSource.getIconId(), destImage);
            }

            return destImage;
        }

        @Override
        protected void onPostExecute(Bitmap bitmapDrawable) {
            // Warm-up tasks have no view; their result only goes into the caches.
            if (imageView != null) {
                imageView.setImageBitmap(bitmapDrawable);
            }
        }
    }

    /**
     * Adapts the configured menu; group and child ids are plain positions.
     */
    private class SideMenuExpandableListAdapter extends BaseExpandableListAdapter {
        protected LayoutInflater inflater;

        protected List<TNConfig.TNNavHeader> menuHeaders;

        public SideMenuExpandableListAdapter(Context context, List<TNConfig.TNNavHeader> headers) {
            menuHeaders = headers;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return menuHeaders.size();
        }

        @Override
        public int getChildrenCount(int groupPos) {
            return menuHeaders.get(groupPos).getSections().size();
        }

        @Override
        public TNConfig.TNNavHeader getGroup(int groupPos) {
            return menuHeaders.get(groupPos);
        }

        @Override
        public TNConfig.TNNavContentSource getChild(int groupPos, int childPos) {
            return menuHeaders.get(groupPos).getSections().get(childPos);
        }

        @Override
        public long getGroupId(int groupPos) {
            return groupPos;
        }

        @Override
        public long getChildId(int groupPos, int childPos) {
            // The id is the position inside the group, so children of different groups share ids;
            // hasStableIds reports false.
            return childPos;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
            // convertView is not reused, so every call inflates a new row.
            View view = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
            view.setBackgroundResource(R.drawable.list_item_selector);
            TextView gTitle = (TextView) view.findViewById(android.R.id.text1);
            gTitle.setText(menuHeaders.get(groupPos).getTitle());
            return view;
        }

        @Override
        public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
            TNConfig.TNNavContentSource cChild = getChild(groupPos, childPos);
            View view = inflater.inflate(R.layout.list_item_navigation_child, parent, false);
            view.setBackgroundResource(R.drawable.list_item_selector);
            ImageView cIcon = (ImageView) view.findViewById(R.id.icon);
            TextView cTitle = (TextView) view.findViewById(R.id.text1);

            cTitle.setText(cChild.getTitle());
            // A cache hit shows the icon at once; a miss starts a task that sets this ImageView
            // when it finishes and also caches the bitmap.
            Bitmap icon = getApplication().getSideMenuMemCache().get(cChild.getIconId());
            if (icon != null) {
                cIcon.setImageBitmap(icon);
            } else {
                new SideMenuDropShadowDrawableAsyncTask(getActivity(), cIcon, cChild).execute();
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPos, int childPos) {
            return true;
        }
    }

    private class SideMenuGroupExpandListener implements ExpandableListView.OnGroupExpandListener {
        @Override
        public void onGroupExpand(int groupPosition) {
            // Saves the group as open; commit writes synchronously on the UI thread.
            SharedPreferences prefs = getActivity().getSharedPreferences(SIDEMENU_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(SIDEMENU_GROUP_CLOSED_BASE_PREFS_NAME + groupPosition, false);
            editor.commit();

            // The cast is needed because getGroup on the ExpandableListAdapter interface returns
            // Object.
            TNConfig.TNNavHeader menuGroup = (TNConfig.TNNavHeader) mAdapter.getGroup(groupPosition);
            String itemName = menuGroup.getTitle();

            //AVOID LOGGING EVENTS WHILE WE'RE STILL INITIALIZING
            if (!iAmInitializing)
                tracker.trackCustomEvent("Navigation", "SectionExpanded", itemName);
        }
    }

    private class SideMenuGroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
        @Override
        public void onGroupCollapse(int groupPosition) {
            SharedPreferences prefs = getActivity().getSharedPreferences(SIDEMENU_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Saves the group as closed so the next onViewCreated collapses it.
            editor.putBoolean(SIDEMENU_GROUP_CLOSED_BASE_PREFS_NAME + groupPosition, true);
            editor.commit();

            TNConfig.TNNavHeader menuGroup = (TNConfig.TNNavHeader) mAdapter.getGroup(groupPosition);
            String itemName = menuGroup.getTitle();

            //AVOID LOGGING EVENTS WHILE WE'RE STILL INITIALIZING
            if (!iAmInitializing) {
                tracker.trackCustomEvent("Navigation", "SectionClosed", itemName);
            }
        }
    }

    private class SideMenuChildClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(
                ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {

            // The casts are needed because the field's interface type returns Object.
            TNConfig.TNNavContentSource menuItem = (TNConfig.TNNavContentSource) mAdapter.getChild(groupPosition, childPosition);
            TNConfig.TNNavHeader menuGroup = (TNConfig.TNNavHeader) mAdapter.getGroup(groupPosition);
            String itemName = menuItem.getTitle();
            String groupName = menuGroup.getTitle();
            // The label joins group and item titles with a dash, so group "News" and item "Local"
            // give "News-Local".
            tracker.trackCustomEvent("Navigation", "ItemSelected", groupName + "-" + itemName);

            tracker.trackInternalEvent("Navigation", "HashSelected", menuItem.getHashCode());

            // The section builds its own intent; the group title is added as an extra.
            Intent intent = menuItem.createLaunchIntent(getActivity());
            intent.putExtra(SECTION_NAME_EXTRA, groupName);

            // CLEAR_TOP drops any activities above an existing instance of the target, and
            // NEW_TASK is set alongside it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // Returning true marks the click as handled.
            return true;
        }
    }
}
