/*
 * Produces a Compose sub-transformer holding one popup user-interaction transformation; the class
 * resolver is ignored, so the result does not depend on which library versions are present.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.userinteraction.ComposePopupUserInteractionTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.compose.ComposeSubTransformer;

import java.util.List;

public class ComposePopupUserInteractionTransformFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
        return new ComposeSubTransformer("ComposePopupUserInteractionTransformer",
                List.of(new ComposePopupUserInteractionTransformation()));
    }
}
