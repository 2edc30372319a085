package com.dynatrace.tools.android.transformation;

import com.dynatrace.android.instrumentation.Instrumentor;

/**
 * Runs every class file through the instrumentor.
 */
public class InstrumentedBuild implements BuildHandler {

    private final Instrumentor instrumentor;

    public InstrumentedBuild(Instrumentor instrumentor) {
        this.instrumentor = instrumentor;
    }

    @Override
    public byte[] handleClass(byte[] classFile) {
        return instrumentor.transform(classFile);
    }
}
