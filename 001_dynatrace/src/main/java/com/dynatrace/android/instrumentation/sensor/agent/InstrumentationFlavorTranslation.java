package com.dynatrace.android.instrumentation.sensor.agent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class InstrumentationModeTranslation implements Function<InstrumentationMode, String> {

    /**
     * Keyed by constant name, built once at class load and not modified afterward.
     */
    private static final Map<String, String> instrumentationModeTranslationTable = generateInstrumentationMap();

    private static Map<String, String> generateInstrumentationMap() {
        Map<String, String> translationMap = new HashMap<>();

        translationMap.put(InstrumentationMode.DEFAULT.name(), "DEFAULT");
        translationMap.put(InstrumentationMode.XAMARIN.name(), "XAMARIN");

        return translationMap;
    }

    @Override
    public String apply(InstrumentationMode instrumentationMode) {
        // A null argument throws NullPointerException; a constant with no table entry yields null.
        return instrumentationModeTranslationTable.get(instrumentationMode.name());
    }
}
