// Stand-in for the Urban Airship push library (not served by any registry): take-off keeps the
// application and its settings and sets up the push manager.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.urbanairship.push.PushManager;

/**
 * The push service's entry point: {@link #takeOff} once per process, then {@link #shared()}.
 */
public class UAirship {

    private static UAirship sharedAirship;

    private final Context applicationContext;
    private final AirshipConfigOptions options;

    private UAirship(Context applicationContext, AirshipConfigOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    /** Keeps the application and its settings and starts a push manager for it. */
    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        // Nothing stops a second take-off in this stub: it replaces the instance and the push
        // manager, which the real library does not allow.
        sharedAirship = new UAirship(application.getApplicationContext(), options);
        PushManager.init(sharedAirship.applicationContext);
        Log.i("UAirship", "take off: app key " + options.productionAppKey + ", transport " + options.transport
                + (options.inProduction ? ", production" : ", development"));
    }

    /** The instance set up by {@link #takeOff}; throws before take-off. */
    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("UAirship.takeOff must be called first");
        }
        return sharedAirship;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }
}
