package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.shared.SubTransformer;

import java.util.Collections;
import java.util.List;

/**
 * One kind of instrumentation. The Instrumentor asks each selected factory once for its
 * sub-transformer and applies it to every instrumented class.
 */
public interface TransformerFactory {

    /**
     * @param classResolver resolves classes of the code being instrumented and of its class path,
     *                      e.g. to pick sensors by the library version present
     */
    SubTransformer generateTransformer(ClassResolver classResolver) throws Exception;

    /**
     * Dotted names of classes this factory must instrument even where the filters exclude them
     * (e.g. classes of the runtime whose methods it rewrites).
     */
    default List<String> mandatoryClasses() {
        return Collections.emptyList();
    }

    /**
     * Classes this factory's instrumentation must not be applied to; they are excluded from the
     * whole instrumentation (unless mandatory).
     */
    default List<ClassLevelFilter> classFilters() {
        return Collections.emptyList();
    }
}
