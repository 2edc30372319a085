package com.dynatrace.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;

import com.dynatrace.agent.metrics.DynamicBasicMetrics;
import com.dynatrace.agent.metrics.MetricsCache;
import com.dynatrace.agent.metrics.StaticBasicMetrics;
import com.dynatrace.android.agent.conf.AgentMode;
import com.dynatrace.android.agent.conf.ConfigurationBuilder;
import com.dynatrace.android.agent.metrics.AppVersionTracker;
import com.dynatrace.android.agent.metrics.BatteryTracker;
import com.dynatrace.android.agent.mixed.BasicMetricsProviderImpl;
import com.dynatrace.android.agent.mixed.SecondGenMetricsUpdaterImpl;
import com.dynatrace.android.agent.util.SdkVersionProviderImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    private static void setBattery(Application app, int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void providerAndUpdaterGiveTheDeviceValues() {
        Application app = RuntimeEnvironment.getApplication();
        AdkSettings.getInstance().start(app,
                new ConfigurationBuilder(AgentMode.SAAS, "app-1", "http://127.0.0.1:1/mbeacon").buildConfiguration());
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "2.5";
        info.setLongVersionCode(25);
        setBattery(app, 21, 50);

        BasicMetricsProviderImpl provider = new BasicMetricsProviderImpl(app);
        provider.invalidateMetrics();
        DynamicBasicMetrics dynamic = provider.obtainDynamicBasicMetrics();
        assertEquals(640, dynamic.getScreenWidth());
        assertEquals(360, dynamic.getScreenHeight());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, dynamic.getOrientation());
        assertEquals(42, dynamic.getBatteryLevel());

        // values younger than 5 s are reused until the metrics are invalidated
        setBattery(app, 30, 100);
        assertEquals(42, provider.obtainDynamicBasicMetrics().getBatteryLevel());
        provider.invalidateMetrics();
        assertEquals(30, provider.obtainDynamicBasicMetrics().getBatteryLevel());

        StaticBasicMetrics stat = provider.obtainStaticBasicMetrics();
        assertEquals(Build.MANUFACTURER, stat.getDeviceManufacturer());
        assertEquals(Build.MODEL, stat.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, stat.getOsVersion());
        assertEquals(app.getPackageName(), stat.getBundle());
        assertEquals(25, stat.getAppVersion().getVersionCode());
        assertEquals("2.5", stat.getAppVersion().getVersionName());
        assertFalse(stat.isDeviceRooted());

        MetricsCache cache = new MetricsCache();
        SecondGenMetricsUpdaterImpl updater = new SecondGenMetricsUpdaterImpl(
                new AppVersionTracker(app, new SdkVersionProviderImpl()), new BatteryTracker(app));
        updater.updateStaticMetricsInCache(cache);
        updater.updateDynamicMetricsInCache(cache);
        assertEquals("2.5", cache.getAppVersion().getVersionName());
        assertEquals(30, cache.getDeviceBatteryLevel());
    }
}
