package com.dynatrace.android.agent.metrics;

import android.location.Location;

/**
 * Defines methods for device related information
 */
public interface DynamicBasicMetrics {

    int getDeviceScreenWidth();

    int getDeviceScreenHeight();

    /**
     * Returns the orientation of the device.
     */
    int getDeviceOrientation();

    /**
     * Returns the current battery level.
     */
    int getDeviceBatteryLevel();

    /**
     * Returns the description of the current connection.
     */
    String getNetworkConnectionType();

    /**
     * Returns the platform's android.location.Location type rather than plain coordinates, which
     * ties implementations to the Android SDK.
     */
    Location getGeoLocation();
}
