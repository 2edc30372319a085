package com.dynatrace.android.instrumentation.filter;

import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The class filters and mandatory classes that decide, together with the user's exclusions, which
 * classes are instrumented.
 */
public final class InstrumentableFilterProvider {

    /**
     * The runtime that instrumented code calls into is never instrumented itself (the web request
     * callbacks would otherwise call themselves), except for its mandatory classes.
     */
    private static final String[] RUNTIME_PACKAGES = {
            "com.dynatrace.android",
            "com.dynatrace.agent",
    };

    private InstrumentableFilterProvider() {
    }

    public static List<ClassLevelFilter> defaultFilters() {
        List<ClassLevelFilter> filters = new ArrayList<>();
        for (String runtimePackage : RUNTIME_PACKAGES) {
            filters.add(ClassLevelFilter.forPackage(runtimePackage));
        }
        return filters;
    }

    /**
     * The exclusion filters that the given factories add, see TransformerFactory.classFilters().
     */
    public static List<ClassLevelFilter> transformerFilters(List<TransformerFactory> transformerFactories) {
        List<ClassLevelFilter> filters = new ArrayList<>();
        for (TransformerFactory factory : transformerFactories) {
            filters.addAll(factory.classFilters());
        }
        return filters;
    }

    /**
     * The union of the factories' mandatory classes, in dotted form.
     */
    public static List<String> mandatoryClasses(List<TransformerFactory> transformerFactories) {
        LinkedHashSet<String> mandatoryClasses = new LinkedHashSet<>();
        for (TransformerFactory factory : transformerFactories) {
            mandatoryClasses.addAll(factory.mandatoryClasses());
        }
        return new ArrayList<>(mandatoryClasses);
    }
}
