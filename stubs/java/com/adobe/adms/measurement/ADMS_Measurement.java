// Stand-in for the Adobe ADMS measurement library (not served by any registry). It sends nothing:
// it keeps each hit in memory, with the report suites and channel in force, and logs it, so the
// app's analytics can be read back.
package com.adobe.adms.measurement;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The shared measurement session: report suites and channel, plus the hits sent.
 */
public class ADMS_Measurement {

    private static final String TAG = "ADMS_Measurement";

    private static ADMS_Measurement sharedInstance;

    private String reportSuiteIds;
    private String channel;
    private final List<Hit> hits = new ArrayList<Hit>();

    /**
     * One hit as it would have been sent.
     */
    public static class Hit {
        public final String type;
        public final String name;
        public final String reportSuiteIds;
        public final String channel;
        public final Hashtable<String, Object> vars;

        Hit(String type, String name, String reportSuiteIds, String channel, Hashtable<String, Object> vars) {
            this.type = type;
            this.name = name;
            this.reportSuiteIds = reportSuiteIds;
            this.channel = channel;
            this.vars = vars;
        }

        @Override
        public String toString() {
            return type + " " + name + " rsid=" + reportSuiteIds + " channel=" + channel + " " + vars;
        }
    }

    private ADMS_Measurement() {
    }

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        return sharedInstance();
    }

    public static synchronized ADMS_Measurement sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ADMS_Measurement();
        }
        return sharedInstance;
    }

    /**
     * The tracking server is only written to the log and never kept, so no hit is sent anywhere;
     * the Adobe library itself sends its hits to the tracking server it is configured with.
     */
    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
        this.reportSuiteIds = reportSuiteIds;
        Log.i(TAG, "configured rsid=" + reportSuiteIds + " server=" + trackingServer);
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Unsets the per-hit variables; the only one kept here is the channel.
     */
    public void clearVars() {
        channel = null;
    }

    public void startActivity(Context context) {
        Log.i(TAG, "session started: " + context.getClass().getSimpleName());
    }

    public void stopActivity() {
        Log.i(TAG, "session stopped");
    }

    /**
     * A page view; the page name is in vars ("pageName").
     */
    public void track(String name, Hashtable<String, Object> vars) {
        record("track", name, vars);
    }

    public void trackEvents(String events, Hashtable<String, Object> vars) {
        record("trackEvents", events, vars);
    }

    private synchronized void record(String type, String name, Hashtable<String, Object> vars) {
        Hashtable<String, Object> copy = (vars != null) ? new Hashtable<String, Object>(vars)
                : new Hashtable<String, Object>();
        Hit hit = new Hit(type, name, reportSuiteIds, channel, copy);
        hits.add(hit);
        Log.i(TAG, "hit: " + hit);
    }

    /**
     * Every hit recorded so far, oldest first.
     */
    public synchronized List<Hit> getHits() {
        return new ArrayList<Hit>(hits);
    }
}
