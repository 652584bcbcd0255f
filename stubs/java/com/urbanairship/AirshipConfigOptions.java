// Stand-in for the Urban Airship push library (not served by any registry): the push service's
// settings that NewsApplication fills in and SettingsActivity reads.
package com.urbanairship;

import android.content.Context;

/**
 * The push service's settings. The app fills in its keys, transport and sender before take-off.
 */
public class AirshipConfigOptions {

    public String productionAppKey;
    public String productionAppSecret;
    public String transport;
    public String gcmSender;
    public boolean inProduction;
    /** Whether the app offers push at all; SettingsActivity shows the push settings only then. */
    public boolean pushServiceEnabled = true;

    /** The default settings: push offered, nothing else set. */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        // The context is ignored here, unlike the real library, which reads these settings from
        // the app's airshipconfig.properties asset.
        return new AirshipConfigOptions();
    }
}
