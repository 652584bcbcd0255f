/*
 * Checks the preference screen's listeners. It covers what changing the email preference does to
 * the stored account, where the feedback and rating entries lead, and that the push checkbox takes
 * effect only when the screen stops. All tests read and write the app's default SharedPreferences
 * through the prefs field.
 */
package com.lee.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void showsVersionAndEmptyingTheEmailClearsTheAccount() {
        // commit writes synchronously, so the account is already stored when the activity reads
        // its preferences during setup.
        prefs.edit().putString("user_email", "reader@example.com").putString("user_password", "secret")
                .putInt("user_subscription", 100).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals("1.0", activity.findPreference("app_version").getSummary());

        EditTextPreference email = (EditTextPreference) activity.findPreference("user_email");
        // Switching to another address keeps the password; only an empty email clears the account.
        email.setText("other@example.com");
        assertEquals("secret", prefs.getString("user_password", null));

        email.setText("");
        // Emptying the email removes all three keys instead of storing blanks, which is why
        // contains is checked rather than the values.
        assertFalse(prefs.contains("user_email"));
        assertFalse(prefs.contains("user_password"));
        assertFalse(prefs.contains("user_subscription"));
    }

    @Test
    public void opensTheFeedbackFormAndTheStorePage() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(activity.findPreference("feedback_form"));
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());

        click(activity.findPreference("rate_app"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.badgerbeat.news", store.getDataString());
    }

    @Test
    public void pushSettingIsAppliedOnLeaving() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        CheckBoxPreference push = (CheckBoxPreference) controller.get().findPreference("urbanairship_push_enabled");
        assertTrue(push.isChecked());

        push.setChecked(false);
        // At this point the box is unchecked but PushManager still accepts the opened
        // notification, so the change has not yet reached it.
        assertTrue("applied only on leaving", PushManager.shared().notificationOpened("Storm warning"));
        controller.pause().stop();

        // After pause and stop the preference holds false and PushManager refuses the opened
        // notification.
        assertFalse(prefs.getBoolean("urbanairship_push_enabled", true));
        assertFalse(PushManager.shared().notificationOpened("Storm warning"));
    }

    /**
     * Calls the preference's click listener directly, as the preference list would on a tap; a
     * preference without a listener fails here with a null pointer.
     */
    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }
}
