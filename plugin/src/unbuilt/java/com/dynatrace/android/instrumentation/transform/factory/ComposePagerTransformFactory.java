/*
 * Builds the sub-transformer for Compose pager instrumentation. It asks ComposeVersion which
 * Compose release the classpath holds and picks the pager transformation written for that release.
 * It always appends the pager state transformation and wraps both in a ComposeSubTransformer. The
 * semantics flag is fixed at construction and is handed only to the version-specific pager
 * transformation.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.ComposePagerStateTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposePagerTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposePagerTransformation_1_5;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeVersion;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.compose.ComposeSubTransformer;
import com.dynatrace.android.instrumentation.transform.compose.ComposeTransformation;

import java.util.ArrayList;
import java.util.List;

public class ComposePagerTransformFactory implements TransformerFactory {

    private final boolean useSemantics;

    public ComposePagerTransformFactory(boolean useSemantics) {
        this.useSemantics = useSemantics;
    }

    /**
     * Rebuilds the list on every call and resolves the version through the given resolver each
     * time. The resulting order is the version-specific pager transformation first and the state
     * transformation second.
     */
    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        ComposeVersion composeVersion = ComposeVersion.getVersion(classResolver);
        List<ComposeTransformation> factories = new ArrayList<>();
        if (composeVersion == ComposeVersion.V1_4) {
            factories.add(new ComposePagerTransformation(useSemantics));
        } else if (composeVersion == ComposeVersion.V1_5) {
            factories.add(new ComposePagerTransformation_1_5(useSemantics));
        } else {
            // Any other result, null included, fails both == comparisons and lands here, so no
            // transformer is produced for it.
            throw new UnsupportedOperationException(
                    "Instrumentation for Compose version " + composeVersion + " and higher is missing."
            );
        }
        // Added after the version check succeeds, independent of which release was found.
        factories.add(new ComposePagerStateTransformation());
        return new ComposeSubTransformer("ComposePagerTransformFactory", factories);
    }
}
