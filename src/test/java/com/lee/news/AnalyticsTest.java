/*
 * Robolectric test that opens the settings screen and checks the last tracking hit recorded by the
 * measurement library's shared instance: its page name, channel and report suites.
 */
package com.lee.news;

import static org.junit.Assert.assertEquals;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.lee.news.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Page views reach the measurement service.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void aScreenViewReachesTheMeasurementServiceWithTheChannel() {
        Robolectric.buildActivity(SettingsActivity.class).setup();

        // The list may hold hits of other types; the loop keeps the last hit of type "track", so a
        // later screen view wins over an earlier one.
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
}
