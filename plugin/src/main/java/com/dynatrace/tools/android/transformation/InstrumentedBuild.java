package com.dynatrace.tools.android.transformation;

import com.dynatrace.android.instrumentation.Instrumentor;

/**
 * A build whose class files are instrumented.
 */
public class InstrumentedBuild implements BuildHandler {

    public InstrumentedBuild(Instrumentor instrumentor) {
    }
}
