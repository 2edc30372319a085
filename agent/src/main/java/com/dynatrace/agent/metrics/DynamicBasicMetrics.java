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
}
