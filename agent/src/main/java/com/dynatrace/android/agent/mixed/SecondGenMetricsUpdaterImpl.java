/*
 * Fills a MetricsCache from two trackers: the static update writes the app version and the dynamic
 * update writes the device battery level, each queried at call time.
 */
package com.dynatrace.android.agent.mixed;

import com.dynatrace.agent.di.MetricsUpdater;
import com.dynatrace.agent.metrics.AppVersion;
import com.dynatrace.agent.metrics.MetricsCache;
import com.dynatrace.android.agent.metrics.AppVersionTracker;
import com.dynatrace.android.agent.metrics.BatteryTracker;

public class SecondGenMetricsUpdaterImpl implements MetricsUpdater {

    private final AppVersionTracker appVersionTracker;
    private final BatteryTracker batteryTracker;

    public SecondGenMetricsUpdaterImpl(AppVersionTracker appVersionTracker, BatteryTracker batteryTracker) {
        this.appVersionTracker = appVersionTracker;
        this.batteryTracker = batteryTracker;
    }

    @Override
    public void updateStaticMetricsInCache(MetricsCache metricsCache) {
        // A null cache turns the call into a no-op, so the tracker is not queried at all.
        if (metricsCache == null) {
            return;
        }

        AppVersion appVersion = appVersionTracker.determineAppVersion();
        metricsCache.setAppVersion(appVersion);
    }

    @Override
    public void updateDynamicMetricsInCache(MetricsCache metricsCache) {
        if (metricsCache == null) {
            return;
        }

        // Queried anew on every dynamic update, since this object keeps no battery value between
        // calls.
        int batteryLevel = batteryTracker.captureBatteryLevel();
        metricsCache.setDeviceBatteryLevel(batteryLevel);
    }
}
