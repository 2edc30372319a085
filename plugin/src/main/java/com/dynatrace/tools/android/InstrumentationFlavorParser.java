package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;

import java.util.Locale;

/**
 * Parses the value of the property dynatrace.instrumentationFlavor, ignoring case.
 */
public class InstrumentationFlavorParser {

    /**
     * @return null for a missing value
     * @throws IllegalArgumentException for a value that names no flavor
     */
    public InstrumentationFlavor parse(String value) {
        if (value == null) {
            return null;
        }
        return InstrumentationFlavor.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
