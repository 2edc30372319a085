package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import org.objectweb.asm.tree.MethodNode;

/**
 * combinedClickable-auXiCPI: a haptic feedback flag precedes the click function, which moves to
 * slot 10.
 */
public class ComposeCombinedClickTransformation_1_8 extends ComposeCombinedClickTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        wrapClickFunctions(methodNode, 10, 7, 8, 5);
    }
}
