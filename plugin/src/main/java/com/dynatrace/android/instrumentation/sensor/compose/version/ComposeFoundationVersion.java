/*
 * Foundation releases getVersion can report; the validator compares their names against the other
 * Compose enums.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

public enum ComposeFoundationVersion {

    V1_4,
    V1_5,
    V1_6,
    V1_7,
    V1_8,
    V1_9,
    V1_10,
    V1_11,
    V1_12
}
