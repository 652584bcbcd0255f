package com.lee.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.lee.analytics.AggregateTracker;
import com.lee.news.activity.SettingsActivity;
import com.lee.news.provider.NewsReaderContract.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Page views reach the measurement service; internal events become rows of the analytics table,
 * which the sync reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final NewsApplication app = (NewsApplication) RuntimeEnvironment.getApplication();

    @Test
    public void aScreenViewReachesTheMeasurementServiceWithTheChannel() {
        Robolectric.buildActivity(SettingsActivity.class).setup();

        List<ADMS_Measurement.Hit> hits = ADMS_Measurement.sharedInstance().getHits();
        ADMS_Measurement.Hit last = null;
        for (ADMS_Measurement.Hit hit : hits) {
            if ("track".equals(hit.type)) {
                last = hit;
            }
        }
        assertEquals("/settings", last.vars.get("pageName"));
        assertEquals("News App", last.channel);
        assertEquals("newsapp-prod,newsapp-global", last.reportSuiteIds);
    }

    @Test
    public void aSelectedSectionIsStoredAndReadBackAsRecent() {
        String sports = app.getTnConfigData().getContentSourceByTitle("Sports").getHashCode();
        long before = System.currentTimeMillis() / 1000L;

        AggregateTracker.getInstance().trackInternalEvent("Navigation", "HashSelected", sports);
        AggregateTracker.getInstance().trackInternalEvent("Navigation", "Other", "x");

        try (Cursor recent = app.getContentResolver().query(Analytics.RECENT_SECTIONS_URI,
                new String[] {"message"}, null, null, null)) {
            assertEquals(1, recent.getCount());
            recent.moveToFirst();
            assertEquals(sports, recent.getString(0));
        }
        try (Cursor rows = app.getContentResolver().query(Analytics.CONTENT_URI,
                new String[] {"created_at", "category", "event"}, null, null, null)) {
            Set<String> events = new HashSet<>();
            while (rows.moveToNext()) {
                long createdAt = rows.getLong(0);
                assertTrue(createdAt >= before && createdAt <= System.currentTimeMillis() / 1000L);
                assertEquals("Navigation", rows.getString(1));
                events.add(rows.getString(2));
            }
            assertEquals(new HashSet<>(Arrays.asList("HashSelected", "Other")), events);
        }
    }
}
