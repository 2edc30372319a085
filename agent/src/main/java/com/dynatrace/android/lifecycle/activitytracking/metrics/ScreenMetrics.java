/*
 * Immutable holder of a screen width and height in pixels, set once in the constructor and read
 * through getters.
 */
package com.dynatrace.android.lifecycle.activitytracking.metrics;

/**
 * Size of the screen in pixels.
 */
public class ScreenMetrics {

    private final int screenWidth;
    private final int screenHeight;

    public ScreenMetrics(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
