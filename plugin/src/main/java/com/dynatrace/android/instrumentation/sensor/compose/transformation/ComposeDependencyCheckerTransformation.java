/*
 * Hands the whole instruction list of the matched method to Utils.replaceGetterInstructions with
 * the value true. No parameter slot is read, so the start parameter index is ignored.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.tree.MethodNode;

/**
 * ComposeDependencyChecker.hasComposeDependency() returns true in an app instrumented with Compose.
 */
public class ComposeDependencyCheckerTransformation implements MethodTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        Utils.replaceGetterInstructions(methodNode.instructions, true);
    }
}
