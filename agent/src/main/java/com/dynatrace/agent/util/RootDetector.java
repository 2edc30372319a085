/*
 * Checks three root signs in a fixed order and returns at the first one found: the build tags,
 * then the presence of a file at each known su location, then a package lookup through the
 * PackageManager. The private constructor leaves INSTANCE as the only object.
 */
package com.dynatrace.agent.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a test-keys build, an su binary on a usual path or an
 * installed superuser app.
 */
public final class RootDetector {

    public static final RootDetector INSTANCE = new RootDetector();

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};

    private static final String[] SUPERUSER_PACKAGES = {"eu.chainfire.supersu", "com.noshufou.android.su",
            "com.koushikdutta.superuser", "com.topjohnwu.magisk"};

    private RootDetector() {
    }

    public boolean isDeviceRooted(Context context) {
        String tags = Build.TAGS;
        // Build.TAGS can be null, so it is checked for null before contains is called.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : SUPERUSER_PACKAGES) {
            try {
                // A lookup that returns means the package is installed. NameNotFoundException for
                // one name moves on to the next.
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed
            }
        }
        return false;
    }
}
