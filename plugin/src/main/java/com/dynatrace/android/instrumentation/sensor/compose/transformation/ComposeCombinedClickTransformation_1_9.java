package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import org.objectweb.asm.tree.MethodNode;

/**
 * combinedClickable-hoGz1lA$default: the interaction source follows the flags, so the functions
 * are in slots 9 (click), 5 (long click) and 6 (double click) and the role in slot 3.
 */
public class ComposeCombinedClickTransformation_1_9 extends ComposeCombinedClickTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        wrapClickFunctions(methodNode, 9, 5, 6, 3);
    }
}
