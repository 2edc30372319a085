package com.dynatrace.tools.android;

import java.io.IOException;

/**
 * Walks the artifacts of one transformation and passes each class to the build handler it was
 * created with.
 */
public interface BuildArtifactTransformer<T> {

    void handleTransformation(T transformData) throws InstrumentationException, IOException;
}
