package com.dynatrace.tools.android.transformation;

/**
 * A build whose class files are copied unchanged.
 */
public class NonInstrumentedBuild implements BuildHandler {
}
