/*
 * Checks NewsApplication.onCreate through Robolectric's shadows. The first test reads the state
 * left by the runner's own start of the app; the others prepare preferences, call onCreate again
 * and check what it wrote. The default preferences file holds the first-load flag and the login
 * keys, and the file named "LeeNews" holds a login under the keys email and password.
 */
package com.lee.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lee.news.config.ContentSourceService;
import com.lee.news.sync.BloxSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's start as Robolectric runs it: NewsApplication.onCreate on a first launch.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsApplicationTest {

    /**
     * The runner creates the application and runs its onCreate before each test, so these fields
     * see that first launch's results.
     */
    private final NewsApplication app = (NewsApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void firstLaunchReadsConfigRequestsSyncAndSetsTheAlarm() {
        assertEquals("Local", app.getTnConfigData().getDefaultContentSource().getTitle());
        // The flag defaults to true, so false proves that onCreate stored it.
        assertFalse(prefs.getBoolean("first_application_load", true));
        assertNotNull(ContentSourceService.getInstance());

        // The first queued service start must be the section sync on the sync service.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(BloxSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("com.badgerbeat.news.action.SYNC_SECTION", sync.getAction());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The repeating alarm must fire every half day and target the full sync on the same
        // service.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.badgerbeat.news.action.SYNC_ALL", alarmIntent.getAction());
        assertEquals(BloxSyncService.class.getName(), alarmIntent.getComponent().getClassName());
    }

    @Test
    public void firstLaunchAfterTheOldAppMovesItsLogin() {
        SharedPreferences old = app.getSharedPreferences("LeeNews", Context.MODE_PRIVATE);
        old.edit().putString("email", "reader@example.com").putString("password", "secret").commit();
        // Clearing the default preferences also drops the first-load flag that the earlier
        // onCreate wrote, putting them back in a first launch's state.
        prefs.edit().clear().commit();

        app.onCreate();

        assertEquals("reader@example.com", prefs.getString("user_email", null));
        assertEquals("secret", prefs.getString("user_password", null));
        // The old file must be emptied once its login has been moved.
        assertTrue(old.getAll().isEmpty());
    }

    @Test
    public void aNewLoginIsNotOverwrittenByTheOldOne() {
        SharedPreferences old = app.getSharedPreferences("LeeNews", Context.MODE_PRIVATE);
        old.edit().putString("email", "old@example.com").putString("password", "old").commit();
        // A login already stored under user_email, with no password, must survive; the old
        // password is not copied in either, and the old file is still emptied.
        prefs.edit().clear().putString("user_email", "new@example.com").commit();

        app.onCreate();

        assertEquals("new@example.com", prefs.getString("user_email", null));
        assertFalse(prefs.contains("user_password"));
        assertTrue(old.getAll().isEmpty());
    }

    @Test
    public void laterLaunchRequestsNoSync() {
        // The runner's own start already queued a sync; clearing the queue leaves only what this
        // second onCreate requests, which must be nothing.
        shadowOf(app).clearStartedServices();

        app.onCreate();

        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
