package com.dynatrace.tools.android.transformation;

/**
 * Decides what happens to each class file of a whole-artifact transformation.
 */
public interface BuildHandler {

    byte[] handleClass(byte[] classFile);
}
