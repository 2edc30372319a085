package com.dynatrace.tools.android.api;

public interface StartOptions {

    boolean isEnabled();

    String getApplicationId();

    /**
     * @return the beacon URL, or null when none is set
     */
    String getBeaconUrl();
}
