package com.dynatrace.android.instrumentation.sensor.agent;

/**
 * Constant names are the lookup keys in InstrumentationFlavorTranslation; renaming one needs a
 * matching entry.
 */
public enum InstrumentationFlavor {
    PLAIN,
    FLUTTER,
    REACT_NATIVE,
    XAMARIN
}
