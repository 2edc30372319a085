/*
 * Material releases getVersion can report, in ascending order; there is no V1_12.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

public enum ComposeMaterialVersion {

    V1_4,
    V1_5,
    V1_6,
    V1_7,
    V1_8,
    V1_9,
    V1_10,
    V1_11
}
