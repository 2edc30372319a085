package com.dynatrace.tools.android.api;

import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.MethodLevelFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Classes and methods left out of the instrumentation. Packages, classes and methods are plain
 * names (e.g. "com.example", "com.example.Foo", "com.example.Foo.bar"); the filter parts are
 * regular expressions.
 */
public interface ExcludeOptions {

    List<String> getPackages();

    List<String> getClasses();

    List<String> getMethods();

    List<? extends ExcludeFilterOptions> getFilters();

    /**
     * Packages, classes and the filters that name no method, as class filters.
     */
    default List<ClassLevelFilter> getClassLevelFilter() {
        List<ClassLevelFilter> result = new ArrayList<>();
        for (String packageName : getPackages()) {
            result.add(ClassLevelFilter.forPackage(packageName));
        }
        for (String className : getClasses()) {
            result.add(ClassLevelFilter.forClass(className));
        }
        for (ExcludeFilterOptions filter : getFilters()) {
            if (".*".equals(filter.getMethodName()) && ".*".equals(filter.getMethodDescription())) {
                result.add(new ClassLevelFilter(filter.getClassName()));
            }
        }
        return result;
    }

    /**
     * Methods and the filters that name a method or a description, as method filters.
     */
    default List<MethodLevelFilter> getMethodLevelFilter() {
        List<MethodLevelFilter> result = new ArrayList<>();
        for (String method : getMethods()) {
            result.add(MethodLevelFilter.forMethod(method));
        }
        for (ExcludeFilterOptions filter : getFilters()) {
            if (!".*".equals(filter.getMethodName()) || !".*".equals(filter.getMethodDescription())) {
                result.add(new MethodLevelFilter(filter.getClassName(), filter.getMethodName(),
                        filter.getMethodDescription()));
            }
        }
        return result;
    }
}
