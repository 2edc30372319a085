/*
 * Checks that the basic metrics provider fills the shared AndroidMetrics singleton from the device
 * configuration and the sticky battery broadcast. It also checks that the provider keeps reusing
 * what it read until invalidateMetrics is called. The agent is started first, with a SaaS
 * configuration that points at a local port.
 */
package com.dynatrace.android.agent;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.BatteryManager;

import com.dynatrace.android.agent.conf.AgentMode;
import com.dynatrace.android.agent.conf.ConfigurationBuilder;
import com.dynatrace.android.agent.metrics.AndroidMetrics;
import com.dynatrace.android.agent.mixed.BasicMetricsProviderImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    /**
     * The broadcast is sticky, so a receiver registered later still gets the last level and scale
     * without a new broadcast.
     */
    private static void setBattery(Application app, int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void providerRefreshesTheDeviceValues() {
        Application app = RuntimeEnvironment.getApplication();
        AdkSettings.getInstance().start(app,
                new ConfigurationBuilder(AgentMode.SAAS, "app-1", "http://127.0.0.1:1/mbeacon").buildConfiguration());
        setBattery(app, 21, 50);

        BasicMetricsProviderImpl provider = new BasicMetricsProviderImpl(app);
        // Invalidating before the first read keeps any values an earlier read left in the
        // singleton from being reused.
        provider.invalidateMetrics();
        provider.obtainDynamicBasicMetrics();
        AndroidMetrics metrics = AndroidMetrics.getInstance();
        // The qualifiers give a 640 by 360 dp landscape screen at mdpi, where one dp is one pixel,
        // so 640 and 360 are expected.
        assertEquals(640, metrics.getScreenMetrics().getScreenWidth());
        assertEquals(360, metrics.getScreenMetrics().getScreenHeight());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, metrics.deviceOrientation);
        // Level 21 of scale 50 is 42 percent: 21 * 100 / 50 = 42.
        assertEquals(42, metrics.batteryLevel);

        // values younger than 5 s are reused until the metrics are invalidated
        setBattery(app, 30, 100);
        provider.obtainDynamicBasicMetrics();
        assertEquals(42, metrics.batteryLevel);
        provider.invalidateMetrics();
        provider.obtainDynamicBasicMetrics();
        // Only after invalidation is the newer broadcast read: 30 of 100 is 30 percent.
        assertEquals(30, metrics.batteryLevel);
    }
}
