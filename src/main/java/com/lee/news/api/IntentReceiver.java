/*
 * Turns an opened push notification into a launch of EditorialActivity that carries the alert
 * text, and only logs any other push action.
 */
package com.lee.news.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lee.news.activity.EditorialActivity;
import com.lee.util.LogUtils;
import com.urbanairship.push.PushManager;

/**
 * Receives the push service's intents. An opened notification starts EditorialActivity with the
 * alert as its deep push title, so the section list opens the story of that title.
 */
public class IntentReceiver extends BroadcastReceiver {

	private static final String TAG = LogUtils.makeLogTag("IntentReceiver");

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// The constant is on the left of equals, so a null action falls to the else branch instead
		// of throwing.
		if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			String alert = intent.getStringExtra(PushManager.EXTRA_ALERT);
			LogUtils.LOGI(TAG, "notification opened: " + alert);

			Intent launch = new Intent(context, EditorialActivity.class);
			// getStringExtra gives null when the alert extra is absent, and that null is passed on
			// as it is.
			launch.putExtra(EditorialActivity.DEEP_PUSH_TITLE, alert);
			// Started from a receiver, so it needs a task of its own.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(launch);
		} else {
			LogUtils.LOGD(TAG, "ignored push intent: " + action);
		}
	}
}
