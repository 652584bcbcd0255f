/*
 * Opens a push notification through PushManager and checks that the receiver registered at
 * application start launches EditorialActivity with the notification's title as an extra.
 */
package com.lee.news.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lee.news.activity.EditorialActivity;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest {

    @Test
    public void openedNotificationOpensEditorialWithItsTitle() {
        // NewsApplication's first launch took off, set this receiver and enabled push.
        assertTrue(PushManager.shared().notificationOpened("Council approves new budget"));
        // Idling the main looper runs work posted to the main thread, so the activity start is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditorialActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Council approves new budget", started.getStringExtra(EditorialActivity.DEEP_PUSH_TITLE));
    }
}
