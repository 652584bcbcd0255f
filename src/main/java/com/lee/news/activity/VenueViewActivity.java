/*
 * Has no layout of its own. onCreate reports a view of /venue/ plus the item id, builds a geo:
 * address from the lat and lng extras and asks the system to show it. It finishes whether or not
 * an app took the address.
 */
package com.lee.news.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.lee.analytics.AggregateTracker;
import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.util.LogUtils;

/**
 * Shows an item's place (extras lat, lng; assetId names the item) on a map: it hands the point on
 * to the device's map app as a geo: address and closes.
 */
public class VenueViewActivity extends Activity {

    private static final String TAG = LogUtils.makeLogTag("VenueViewActivity");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String lat = getIntent().getStringExtra("lat");
        String lng = getIntent().getStringExtra("lng");
        // A missing extra is joined as the text null, e.g. /venue/null or geo:null,null.
        String assetId = getIntent().getStringExtra("assetId");

        AggregateTracker.getInstance().track(new UIViewEvent(VenueViewActivity.class, "/venue/" + assetId));

        // The q part puts a marker on the point as well as centring the map there.
        Uri geoUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng);
        LogUtils.LOGD(TAG, "showing " + geoUri);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, geoUri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.venue_no_map_app, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
