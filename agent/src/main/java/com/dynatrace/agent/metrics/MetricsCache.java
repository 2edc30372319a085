package com.dynatrace.agent.metrics;

/**
 * Latest app version and battery level, filled by a MetricsUpdater.
 */
public class MetricsCache {

    private volatile AppVersion appVersion;
    private volatile int deviceBatteryLevel = -1;

    public void setAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceBatteryLevel(int deviceBatteryLevel) {
        this.deviceBatteryLevel = deviceBatteryLevel;
    }
}
