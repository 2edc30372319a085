/*
 * Maps each supported Compose version to the class name and the slash-separated package of its
 * instrumentation API; 1.5 and 1.6 share one API, and 1.4 is the fallback.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

public enum ComposeVersion {

    V1_7, V1_6, V1_5, V1_4;

    /**
     * Returns a dotted, fully qualified class name; a null argument throws NullPointerException at
     * the switch.
     */
    static String getInstrumentorApi(ComposeVersion composeVersion){
        switch (composeVersion){
            case V1_7:
                return "com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi";
            case V1_6:
            case V1_5:
                return "com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi";
            case V1_4:
            default:
                return "com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi";
        }
    }

    /**
     * Mirrors getInstrumentorApi in slash form, so both switches must stay in step.
     */
    static String getVersionPackage(ComposeVersion composeVersion){
        switch (composeVersion){
            case V1_7:
                return "com/dynatrace/android/internal/api/compose17";
            case V1_6:
            case V1_5:
                return "com/dynatrace/android/internal/api/compose15";
            case V1_4:
            default:
                return "com/dynatrace/android/internal/api/compose14";
        }
    }
}
