/*
 * Declares the two Android Gradle plugin steps a caller performs per variant for ASM
 * instrumentation: registering a class visitor factory with its scope and a callback that fills in
 * the factory's parameters, and choosing how stack map frames are computed for the rewritten
 * classes.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationParameters;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.Component;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Registers the ASM class visitor factory of a variant with the Android Gradle plugin.
 */
public interface AsmVariantConfigurator {

    <ParamT extends InstrumentationParameters> void transformClassesWith(
        Component variant,
        Class<? extends AsmClassVisitorFactory<ParamT>> classVisitorFactoryClass,
        InstrumentationScope instrumentationScope,
        Function1<? super ParamT, Unit> instrumentationParams);

    void setAsmFramesComputationMode(Component variant, FramesComputationMode computationMode);
}
