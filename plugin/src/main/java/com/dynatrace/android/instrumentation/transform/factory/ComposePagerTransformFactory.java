/*
 * Builds a Compose sub-transformer for pager components, choosing its transformations from the
 * Compose Foundation version read through the class resolver. Version 1.4 gets the older pager
 * transformation, and versions 1.5 through 1.8 share the newer one. Any other version gets no
 * pager transformation, only a debug log line. The pager state transformation is added in every
 * case, so the returned sub-transformer always holds at least one transformation.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposePagerStateTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposePagerTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposePagerTransformation_1_5;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeFoundation;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeFoundationVersion;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.compose.ComposeSubTransformer;
import com.dynatrace.android.instrumentation.transform.compose.ComposeTransformation;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComposePagerTransformFactory implements TransformerFactory {

    /**
     * Handed to whichever pager transformation is chosen; the pager state transformation does not
     * receive it.
     */
    private final boolean useSemantics;
    private static final Logger logger = LoggerFactory.getLogger("ComposePager");

    public ComposePagerTransformFactory(boolean useSemantics) {
        this.useSemantics = useSemantics;
    }

    @Override
    public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
        ComposeFoundationVersion foundationVersion = ComposeFoundation.getVersion(classResolver);
        List<ComposeTransformation> factories = new ArrayList<>();

        // Versions are compared by identity, so a newly supported version constant must be added
        // to one of these branches or it falls through to the unsupported case.
        if (foundationVersion == ComposeFoundationVersion.V1_4) {
            factories.add(new ComposePagerTransformation(useSemantics));
        } else if (foundationVersion == ComposeFoundationVersion.V1_5 ||
                foundationVersion == ComposeFoundationVersion.V1_6 ||
                foundationVersion == ComposeFoundationVersion.V1_7 ||
                foundationVersion == ComposeFoundationVersion.V1_8) {
            factories.add(new ComposePagerTransformation_1_5(useSemantics));
        } else {
            logger.debug("Instrumentation for pager UI components is not supported for this Jetpack Compose version");
        }
        // Added outside the version branch, so it runs even for unsupported Foundation versions.
        factories.add(new ComposePagerStateTransformation());

        return new ComposeSubTransformer(ComposePagerTransformFactory.class.getSimpleName(), factories);
    }
}
