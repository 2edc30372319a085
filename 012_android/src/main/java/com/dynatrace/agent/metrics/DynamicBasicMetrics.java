package com.dynatrace.agent.metrics;

import android.location.Location;

/**
 * Metrics that change while the app runs. Width and height are -1 when unknown.
 */
public class DynamicBasicMetrics {

    private final int screenWidth;
    private final int screenHeight;
    private final int orientation;
    private final int batteryLevel;
    private final Location location;

    public DynamicBasicMetrics(int screenWidth, int screenHeight, int orientation, int batteryLevel, Location location) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.orientation = orientation;
        this.batteryLevel = batteryLevel;
        this.location = location;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * One of the android.content.res.Configuration.ORIENTATION_* values.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Battery level in percent, -1 when unknown.
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    public Location getLocation() {
        return location;
    }
}
