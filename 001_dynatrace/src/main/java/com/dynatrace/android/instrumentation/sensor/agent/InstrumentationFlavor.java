package com.dynatrace.android.instrumentation.sensor.agent;

/**
 * Constant names are the lookup keys in InstrumentationModeTranslation; renaming one needs a
 * matching entry.
 */
public enum InstrumentationMode {
    DEFAULT,
    XAMARIN
}
