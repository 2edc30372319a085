/*
 * Immutable holder of device, OS and app facts that stay fixed for the process. The constructor
 * sets every field once, and the shown class has no getters or setters.
 */
package com.dynatrace.agent.metrics;

/**
 * Metrics that stay the same for the life of the process.
 */
public class StaticBasicMetrics {

    private final String deviceManufacturer;
    private final String deviceModel;
    /**
     * A flag the caller works out before construction; it is only stored here.
     */
    private final boolean deviceRooted;
    private final String osName;
    private final String osVersion;
    private final String bundle;
    private final AppVersion appVersion;

    public StaticBasicMetrics(String deviceManufacturer, String deviceModel, boolean deviceRooted, String osName,
                              String osVersion, String bundle, AppVersion appVersion) {
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
        this.deviceRooted = deviceRooted;
        this.osName = osName;
        this.osVersion = osVersion;
        this.bundle = bundle;
        this.appVersion = appVersion;
    }
}
