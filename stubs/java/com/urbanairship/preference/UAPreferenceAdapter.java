// Stand-in for the Urban Airship push library (not served by any registry): applies the push
// checkbox of a preference screen to the push manager.
package com.urbanairship.preference;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.urbanairship.push.PushManager;

/**
 * Finds the push preference (key {@link #PUSH_ENABLE_KEY}) on a screen and applies it on
 * request. A screen without it leaves push as it is.
 */
public class UAPreferenceAdapter {

    public static final String PUSH_ENABLE_KEY = "urbanairship_push_enabled";

    private final CheckBoxPreference pushEnabled;

    public UAPreferenceAdapter(PreferenceScreen screen) {
        Preference preference = screen.findPreference(PUSH_ENABLE_KEY);
        pushEnabled = preference instanceof CheckBoxPreference ? (CheckBoxPreference) preference : null;
    }

    /** Enables or disables push as the checkbox says. */
    public void applyUrbanAirshipPreferences() {
        if (pushEnabled == null) {
            return;
        }
        if (pushEnabled.isChecked()) {
            PushManager.enablePush();
        } else {
            PushManager.disablePush();
        }
    }
}
