// Stand-in for the Urban Airship push library (not served by any registry): keeps the enabled
// flag and the app's receiver class, and hands an opened notification on to that receiver.
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.BroadcastReceiver;
import android.util.Log;

/**
 * Push state of the app. The enabled flag is kept in the push library's own preferences file, so
 * it lasts across launches.
 */
public class PushManager {

    /** Action of the intent sent to the receiver when the user opens a push notification. */
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
    /** Extra of that intent: the notification's alert text. */
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private static final String TAG = "PushManager";
    private static final String PREFS_NAME = "com.urbanairship.push";
    private static final String KEY_PUSH_ENABLED = "push_enabled";

    private static PushManager sharedManager;

    private final Context context;
    private Class<? extends BroadcastReceiver> intentReceiver;

    private PushManager(Context context) {
        this.context = context;
    }

    /** Called by take-off. */
    public static synchronized void init(Context context) {
        sharedManager = new PushManager(context);
    }

    public static synchronized PushManager shared() {
        if (sharedManager == null) {
            throw new IllegalStateException("UAirship.takeOff must be called first");
        }
        return sharedManager;
    }

    /** The receiver that gets the push intents (e.g. an opened notification). */
    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
        intentReceiver = receiver;
    }

    public static void enablePush() {
        // This stub only stores the flag, unlike the real library, which also registers the device
        // for push here; disablePush likewise does not unregister it.
        shared().setPushEnabled(true);
    }

    public static void disablePush() {
        shared().setPushEnabled(false);
    }

    private boolean isPushEnabled() {
        return prefs().getBoolean(KEY_PUSH_ENABLED, false);
    }

    private void setPushEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_PUSH_ENABLED, enabled).commit();
        Log.i(TAG, "push " + (enabled ? "enabled" : "disabled"));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The user opened a notification with this alert: sends {@link #ACTION_NOTIFICATION_OPENED}
     * with {@link #EXTRA_ALERT} to the receiver class. Returns false, sending nothing, while push
     * is disabled (no notification is shown then) or no receiver is set.
     */
    public boolean notificationOpened(String alert) {
        if (!isPushEnabled() || intentReceiver == null) {
            Log.w(TAG, "notification not delivered: push " + (isPushEnabled() ? "enabled" : "disabled")
                    + ", receiver " + intentReceiver);
            return false;
        }
        Intent intent = new Intent(ACTION_NOTIFICATION_OPENED);
        intent.setClass(context, intentReceiver);
        intent.putExtra(EXTRA_ALERT, alert);
        context.sendBroadcast(intent);
        return true;
    }
}
