/*
 * Fixes its start time when startEvent creates it and measures every later log call against that
 * time. checkPoint, finishLine and stop can be called any number of times, in any order, because
 * none of them resets the start.
 */
package com.lee.util;

import android.os.SystemClock;

/**
 * Times one named event and logs each check point with the milliseconds since the start.
 */
public class StopWatch {
    private final String tag;
    private final String event;
    private final long start;

    private StopWatch(String tag, String event) {
        this.tag = tag;
        this.event = event;
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // elapsed times stay right even if the clock is set.
        this.start = SystemClock.elapsedRealtime();
    }

    public static StopWatch startEvent(String tag, String event) {
        return new StopWatch(tag, event);
    }

    private long elapsed() {
        return SystemClock.elapsedRealtime() - start;
    }

    public void checkPoint(String message) {
        LogUtils.LOGV(tag, event + " - " + message + ": " + elapsed() + "ms");
    }

    public void finishLine(String message) {
        LogUtils.LOGD(tag, event + " - finished " + message + ": " + elapsed() + "ms");
    }

    /**
     * @return the milliseconds since the event started
     */
    public long stop() {
        long elapsed = elapsed();
        LogUtils.LOGD(tag, event + " - stopped: " + elapsed + "ms");
        return elapsed;
    }
}
