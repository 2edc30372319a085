/*
 * Declares accessors for device metrics that can change at runtime: screen size, orientation,
 * battery level and location.
 */
package com.dynatrace.android.agent.metrics;

import android.location.Location;

public interface DynamicBasicMetrics {

    int getDeviceScreenWidth();

    int getDeviceScreenHeight();

    int getDeviceOrientation();

    int getDeviceBatteryLevel();

    Location getGeoLocation();
}
