package com.dynatrace.android.instrumentation.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Decides by name whether a class is instrumented at all: a class that one of the filters matches
 * is not, unless it is one of the mandatory classes, which always are.
 */
public class InstrumentableClassManager {

    private final List<ClassLevelFilter> filters;
    private final Set<String> mandatoryClasses;

    /**
     * @param filters          exclusion filters
     * @param mandatoryClasses dotted names of the classes that are instrumented in any case
     */
    public InstrumentableClassManager(List<ClassLevelFilter> filters, List<String> mandatoryClasses) {
        this.filters = filters;
        this.mandatoryClasses = new HashSet<>(mandatoryClasses);
    }

    /**
     * @param className dotted class name
     */
    public boolean isInstrumentable(String className) {
        if (mandatoryClasses.contains(className)) {
            return true;
        }
        return filters.stream().noneMatch(filter -> filter.matches(className));
    }
}
