package com.dynatrace.tools.android.transformation;

/**
 * Tells whether a whole-artifact transformation instruments its class files or copies them.
 */
public interface BuildHandler {
}
