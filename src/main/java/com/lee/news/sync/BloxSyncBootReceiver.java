package com.lee.news.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lee.util.LogUtils;

import java.util.Calendar;
import java.util.Random;

/**
 * This {@link android.content.BroadcastReceiver} is called by Android when the device finishes
 * starting up. It schedules a repeating alarm that starts {@link BloxSyncService}
 * to sync the app every twelve hours.
 */
public class BloxSyncBootReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtils.makeLogTag("BloxSyncBootReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            setAlarms(context);
        }

    }

    public static void setAlarms(Context context) {

        LogUtils.LOGD(TAG, "Setting Sync Alarm");

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent syncIntent = new Intent(context, BloxSyncService.class);
        syncIntent.setAction("com.badgerbeat.news.action.SYNC_ALL");

        // Request code 0 and no flags make repeated calls reuse the same PendingIntent. Setting
        // the alarm again replaces the earlier one instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, syncIntent, 0);

        // The hour is 1 to 4 and the minute 0 to 58, on today's date. If that time has passed, the
        // first alarm fires right away. RTC does not wake the device, and inexact repeats may
        // drift.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(4) + 1);    // Execute sometime in the hours 1am to 4am
        calendar.set(Calendar.MINUTE, new Random().nextInt(59));            // Execute sometime in the first 59 minutes past the hour

        alarmMgr.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_DAY, alarmIntent);

    }

}
