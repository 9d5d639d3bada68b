/*
 * Tracks activity lifecycles and tells listeners when the app enters the foreground or background.
 * DriverApplication registers it with the Application, so the platform calls these callbacks for
 * every activity. A count of started activities decides foreground: the start that lifts the count
 * from zero stamps the time and tells listeners, passing that activity's intent, and the stop that
 * brings the count back to zero tells them the app went to the background. Resume and pause track
 * the current activity separately from that count.
 */
package com.mivitra.taxidriver.client.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities: which one is resumed, whether any is on screen, and since when.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onAppEnteredForeground(Intent intent);

        void onAppEnteredBackground();
    }

    /**
     * Listeners are never removed. Each notification loop iterates over a copy, so a listener may
     * register another one during a callback without breaking the loop.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private Activity currentActivity;
    /**
     * This counts activities that have started but not yet stopped. When screen A opens screen B,
     * B starts before A stops, so the count goes 1, 2, 1 and no background notice fires.
     */
    private int startedCount;
    private long foregroundStartTime;

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The activity that is resumed now, or null between screens and in the background.
     */
    public Activity getContext() {
        return currentActivity;
    }

    public boolean isAppIsInForeground() {
        return startedCount > 0;
    }

    public long getForegroundStartTime() {
        return foregroundStartTime;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1) {
            foregroundStartTime = System.currentTimeMillis();
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onAppEnteredForeground(activity.getIntent());
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the current activity is cleared, so a late pause of an older screen after a newer
        // one resumed does not wipe the newer one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when a stop arrives without a matching
        // counted start.
        if (startedCount > 0) {
            startedCount--;
            if (startedCount == 0) {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onAppEnteredBackground();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
