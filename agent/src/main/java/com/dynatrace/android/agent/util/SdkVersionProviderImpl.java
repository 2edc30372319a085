/*
 * Reports the API level of the running device from Build.VERSION.SDK_INT.
 */
package com.dynatrace.android.agent.util;

import android.os.Build;

public class SdkVersionProviderImpl implements SdkVersionProvider {

    @Override
    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
