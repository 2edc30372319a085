/*
 * Implements AsmVariantConfigurator by forwarding each call to the variant's Android Gradle Plugin
 * instrumentation object, adding no logic of its own.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationParameters;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.Component;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AsmVariantConfiguratorAgp implements AsmVariantConfigurator {

    /**
     * Registers the visitor factory class for the given scope. The instrumentationParams callback
     * is handed to the plugin, which uses it to fill the factory's parameters.
     */
    @Override
    public <ParamT extends InstrumentationParameters> void transformClassesWith(
        Component variant,
        Class<? extends AsmClassVisitorFactory<ParamT>> classVisitorFactoryClass,
        InstrumentationScope instrumentationScope, Function1<? super ParamT, Unit> instrumentationParams) {
        variant
            .getInstrumentation()
            .transformClassesWith(classVisitorFactoryClass, instrumentationScope, instrumentationParams);
    }

    /**
     * Tells the plugin how ASM stack frames are computed for classes this variant transforms.
     */
    @Override
    public void setAsmFramesComputationMode(Component variant,
        FramesComputationMode computationMode) {
        variant.getInstrumentation().setAsmFramesComputationMode(computationMode);
    }
}
