package com.dynatrace.tools.android.transformation;

/**
 * Copies every class file unchanged.
 */
public class NonInstrumentedBuild implements BuildHandler {

    @Override
    public byte[] handleClass(byte[] classFile) {
        return classFile;
    }
}
