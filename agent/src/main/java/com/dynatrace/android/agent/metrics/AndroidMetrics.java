package com.dynatrace.android.agent.metrics;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.dynatrace.android.agent.AdkSettings;
import com.dynatrace.android.lifecycle.activitytracking.metrics.ScreenMetrics;

/**
 * Screen, orientation and battery values of the device, shared by all metrics providers and
 * refreshed by updateCommonMetrics().
 */
public final class AndroidMetrics {

    private static final AndroidMetrics theInstance = new AndroidMetrics();

    public volatile int deviceOrientation;
    public volatile int batteryLevel = -1;
    /**
     * The location the app reported; null when none was set.
     */
    public volatile Location mockDeviceLocation;

    private volatile ScreenMetrics screenMetrics;
    /**
     * Uptime of the last update; -1 until the first one.
     */
    private volatile long lastUpdate = -1;

    private AndroidMetrics() {
    }

    public static AndroidMetrics getInstance() {
        return theInstance;
    }

    /**
     * @return milliseconds since the last update, Long.MAX_VALUE before the first one
     */
    public long getCommonMetricsAge() {
        return lastUpdate < 0 ? Long.MAX_VALUE : SystemClock.uptimeMillis() - lastUpdate;
    }

    public ScreenMetrics getScreenMetrics() {
        return screenMetrics;
    }

    /**
     * Reads the current values from the agent's context. Without a context nothing changes.
     */
    public void updateCommonMetrics() {
        Context context = AdkSettings.getInstance().getContext();
        if (context == null) {
            return;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenMetrics = new ScreenMetrics(displayMetrics.widthPixels, displayMetrics.heightPixels);
        deviceOrientation = context.getResources().getConfiguration().orientation;
        batteryLevel = new BatteryTracker(context).captureBatteryLevel();
        lastUpdate = SystemClock.uptimeMillis();
    }
}
