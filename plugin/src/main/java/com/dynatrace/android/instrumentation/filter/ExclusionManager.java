/*
 * Holds the user's class and method exclusion filters. Class filters are only handed out, for
 * other code to apply. Whether a method is excluded is decided here.
 */
package com.dynatrace.android.instrumentation.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's exclusions: classes and methods that are not instrumented.
 */
public class ExclusionManager {

    private final List<ClassLevelFilter> classLevelFilters;
    private final List<MethodLevelFilter> methodLevelFilters;

    public ExclusionManager(List<ClassLevelFilter> classLevelFilters, List<MethodLevelFilter> methodLevelFilters) {
        // A null list becomes an empty one, so both lookups need no null checks and a missing
        // setting excludes nothing.
        this.classLevelFilters = classLevelFilters == null ? new ArrayList<>() : classLevelFilters;
        this.methodLevelFilters = methodLevelFilters == null ? new ArrayList<>() : methodLevelFilters;
    }

    public List<ClassLevelFilter> getClassLevelFilters() {
        return classLevelFilters;
    }

    /**
     * @param className dotted class name
     */
    public boolean isMethodExcluded(String className, String methodName, String methodDesc) {
        // True only when one filter matches the class, the name and the descriptor together; with
        // no filters the result is false.
        return methodLevelFilters.stream().anyMatch(filter -> filter.matches(className, methodName, methodDesc));
    }
}
