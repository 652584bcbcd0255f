/*
 * Plays the system's part in tests. runStartedServices takes service-start intents queued on
 * Robolectric's application shadow and runs each sync-service intent in-process. waitFor and
 * settle alternate that with 20 ms of main-looper time and 20 ms of real sleep, so background
 * threads can post their results. closeActivities walks the activity thread's private record map
 * by reflection to shut down activities left open.
 */
package com.lee.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.lee.news.sync.BloxSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the start run: runs the services that the app started and
 * turns the main looper, 20 ms of its clock at a time, while background work (Volley, AsyncTask)
 * finishes.
 */
public final class Host {

    private Host() {
    }

    /** Runs every service start the app has asked for since the last call. */
    public static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            // Intents for any other service are taken off the queue and dropped without running.
            if (BloxSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                // create, handleIntent and destroy run one after another on this thread, so the
                // sync finishes before the next intent is taken.
                Robolectric.buildIntentService(BloxSyncService.class, intent).create().handleIntent().destroy();
            }
        }
    }

    /** Runs started services and the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        // Real wall time bounds the wait, because the looper's clock moves only when idleFor moves
        // it.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
            // Moves the paused main looper's clock on by 20 ms and runs whatever falls due, such
            // as posted callbacks and delayed messages.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            try {
                // The real sleep gives threads doing network or AsyncTask work time to finish;
                // idling the looper alone does not wait for them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without throwing, so an interrupted wait
                // returns just as a met condition does.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Pauses, stops and destroys every activity the test left open. Run after each test that
     * opens screens: their fragments' refresh timers run on threads of their own until onPause,
     * and would otherwise start syncs in the next test.
     */
    public static void closeActivities() {
        ActivityThread thread = ActivityThread.currentActivityThread();
        Instrumentation instrumentation = thread.getInstrumentation();
        Map<IBinder, Object> records = ReflectionHelpers.getField(thread, "mActivities");
        // Copies the records first, because the lifecycle calls below may remove entries from the
        // live map.
        for (Object record : new ArrayList<>(records.values())) {
            Activity activity = ReflectionHelpers.getField(record, "activity");
            if (activity != null && !activity.isDestroyed()) {
                // Follows the system's order; going straight to destroy would skip the onPause
                // that ends the refresh timers.
                instrumentation.callActivityOnPause(activity);
                instrumentation.callActivityOnStop(activity);
                instrumentation.callActivityOnDestroy(activity);
            }
        }
    }

    /** Runs started services and the main looper for the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // A do-while, so settle(0) still runs queued services and one 20 ms step of looper time.
        do {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
