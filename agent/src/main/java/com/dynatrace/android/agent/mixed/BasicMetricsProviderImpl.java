/*
 * Supplies device and app metrics through the BasicMetricsProvider interface. Dynamic metrics come
 * from the AndroidMetrics singleton, which is refreshed first if it was invalidated or has grown
 * too old. Static metrics are collected once per instance and then cached. Session details for
 * internal events are built from the session chosen by Session.
 */
package com.dynatrace.android.agent.mixed;

import android.content.Context;
import android.os.Build;

import com.dynatrace.agent.metrics.AppVersion;
import com.dynatrace.agent.metrics.BasicMetricsProvider;
import com.dynatrace.agent.metrics.DynamicBasicMetrics;
import com.dynatrace.agent.metrics.SessionInformationMetrics;
import com.dynatrace.agent.metrics.StaticBasicMetrics;
import com.dynatrace.agent.util.RootDetector;
import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.metrics.AndroidMetrics;
import com.dynatrace.android.agent.metrics.AppVersionTracker;
import com.dynatrace.android.agent.util.SdkVersionProviderImpl;
import com.dynatrace.android.lifecycle.activitytracking.metrics.ScreenMetrics;

public class BasicMetricsProviderImpl implements BasicMetricsProvider {

    /**
     * A common-metrics age of 5001 ms triggers a refresh, while an age of exactly 5000 ms does
     * not.
     */
    private final static long COMMON_METRICS_MAX_AGE = 5000; // in ms. = 5 seconds

    private final Context applicationContext;

    /**
     * Filled lazily by obtainStaticBasicMetrics and never cleared, so device and app values are
     * gathered only once per instance.
     */
    private StaticBasicMetrics staticMetricsProvider = null;

    /**
     * Volatile so that a flag set by invalidateMetrics on one thread is seen by the next
     * obtainDynamicBasicMetrics call on another thread.
     */
    private volatile boolean currentMetricsInvalid = false;

    public BasicMetricsProviderImpl(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void invalidateMetrics() {
        currentMetricsInvalid = true;
    }

    @Override
    public DynamicBasicMetrics obtainDynamicBasicMetrics() {
        AndroidMetrics androidMetrics = AndroidMetrics.getInstance();

        if (currentMetricsInvalid || androidMetrics.getCommonMetricsAge() > COMMON_METRICS_MAX_AGE) {
            androidMetrics.updateCommonMetrics();
            // The flag is reset only after the update, so the refresh happens before the new
            // values are read below.
            currentMetricsInvalid = false;
        }

        final ScreenMetrics screenMetrics = androidMetrics.getScreenMetrics();
        // Width and height fall back to -1 when AndroidMetrics has no screen metrics yet.
        return new DynamicBasicMetrics(screenMetrics == null ? -1 : screenMetrics.getScreenWidth(),
                screenMetrics == null ? -1 : screenMetrics.getScreenHeight(),
                androidMetrics.deviceOrientation, androidMetrics.batteryLevel,
                androidMetrics.mockDeviceLocation);
    }

    @Override
    public StaticBasicMetrics obtainStaticBasicMetrics() {
        if (staticMetricsProvider == null) {
            staticMetricsProvider = collectStaticMetrics();
        }
        return staticMetricsProvider;
    }

    public SessionInformationMetrics getSessionForInternalEvent() {
        Session session = Session.determineActiveSessionForInternalEvent();
        return SessionInformationGenerator.generate(session);
    }

    private StaticBasicMetrics collectStaticMetrics() {
        // The app version is determined once here, when the static metrics are first requested.
        final AppVersionTracker appVersionTracker = new AppVersionTracker(applicationContext,  new SdkVersionProviderImpl());
        final AppVersion appVersion = appVersionTracker.determineAppVersion();

        return new StaticBasicMetrics(
                Build.MANUFACTURER,
                Build.MODEL,
                RootDetector.INSTANCE.isDeviceRooted(applicationContext),
                "Android",
                Build.VERSION.RELEASE,
                applicationContext.getPackageName(),
                appVersion
        );
    }
}
