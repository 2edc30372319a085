package com.dynatrace.android.agent.metrics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dynatrace.agent.metrics.AppVersion;
import com.dynatrace.android.agent.util.SdkVersionProvider;

/**
 * Reads the version code and name of the monitored app from the package manager.
 */
public class AppVersionTracker {

    private final Context context;
    private final SdkVersionProvider sdkVersionProvider;

    public AppVersionTracker(Context context, SdkVersionProvider sdkVersionProvider) {
        this.context = context;
        this.sdkVersionProvider = sdkVersionProvider;
    }

    /**
     * @return the app version, or null when the package is unknown to the package manager
     */
    @SuppressWarnings("deprecation")
    public AppVersion determineAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long versionCode = sdkVersionProvider.getSdkVersion() >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
            return new AppVersion(versionCode, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
