package com.dynatrace.android.agent.util;

/**
 * Gives the API level of the platform the app runs on.
 */
public interface SdkVersionProvider {

    int getSdkVersion();
}
