/*
 * Checks BloxContentHeaderAdAdapter's two-way mapping between the wrapped ArrayAdapter's story
 * positions and list rows once a header row and an ad row are added, and that binding the ad row
 * again reuses its view.
 */
package com.lee.news.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lee.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The list's header row and ad row against the positions of the stories below them.
 */
@RunWith(RobolectricTestRunner.class)
public class BloxContentHeaderAdAdapterTest {

    @Test
    public void storyPositionsAndRowsMapBothWaysAroundHeaderAndAd() {
        Context context = RuntimeEnvironment.getApplication();
        String[] stories = { "s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7" };
        BloxContentHeaderAdAdapter adapter = new BloxContentHeaderAdAdapter(context,
                new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, stories), "Title", "");

        // Eight stories plus the header row and the ad row make ten rows.
        assertEquals(stories.length + 2, adapter.getCount());
        // The header at row 0 and the ad at row 5 map to no story (-1), and story 4 sits at row 6
        // because both extra rows precede it.
        assertEquals(-1, adapter.partitionedPositionToPosition(0));
        assertEquals(-1, adapter.partitionedPositionToPosition(5));
        assertEquals(6, adapter.positionToPartitionedPosition(4));
        for (int position = 0; position < stories.length; position++) {
            int row = adapter.positionToPartitionedPosition(position);
            assertFalse(adapter.isAdPosition(row));
            assertEquals(position, adapter.partitionedPositionToPosition(row));
            assertEquals(stories[position], adapter.getItem(row));
        }

        // Binding the ad row again into its recycled view leaves one ad in it.
        ListView list = new ListView(context);
        View adRow = adapter.getView(5, null, list);
        // Passing the ad row back as convertView must return the same view, and the view with id
        // ad_view must hold exactly one child.
        assertEquals(adRow, adapter.getView(5, adRow, list));
        assertEquals(1, ((ViewGroup) adRow.findViewById(R.id.ad_view)).getChildCount());
    }
}
