/*
 * Maps each InstrumentationFlavor to a string by looking up its constant name in a static table
 * built once when the class loads; every current constant maps to its own name, for example
 * FLUTTER to "FLUTTER".
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class InstrumentationFlavorTranslation implements Function<InstrumentationFlavor, String> {

    private static final Map<String, String> instrumentationModeTranslationTable = generateInstrumentationMap();

    private static Map<String, String> generateInstrumentationMap() {
        Map<String, String> translationMap = new HashMap<>();

        translationMap.put(InstrumentationFlavor.PLAIN.name(), "PLAIN");
        translationMap.put(InstrumentationFlavor.FLUTTER.name(), "FLUTTER");
        translationMap.put(InstrumentationFlavor.REACT_NATIVE.name(), "REACT_NATIVE");
        translationMap.put(InstrumentationFlavor.XAMARIN.name(), "XAMARIN");

        return translationMap;
    }

    @Override
    public String apply(InstrumentationFlavor instrumentationFlavor) {
        // A flavor without a table entry yields null, and a null argument throws
        // NullPointerException from name().
        return instrumentationModeTranslationTable.get(instrumentationFlavor.name());
    }
}
