package com.dynatrace.android.agent.conf;

/**
 * Valid values of Application Type configuration.
 *
 * Possible values are:
 *
 * <ul>
 *     <li>{@link #DEFAULT}: Default application type</li>
 *     <li>{@link #KONY}: Kony</li>
 * </ul>
 */
@Deprecated
public enum AppType {
    /**
     * Default application type
     */
    DEFAULT,

    /**
     * Application built with Kony
     */
    KONY,

}
