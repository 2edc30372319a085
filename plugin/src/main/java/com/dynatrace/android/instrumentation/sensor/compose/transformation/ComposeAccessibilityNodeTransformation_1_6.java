/*
 * Keeps every part of the ComposeAccessibilityNodeTransformation_1_5 injection, including the
 * SemanticsNode factory call. It changes only the map accessor name to the plain
 * getCurrentSemanticsNodes.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.MethodNode;

public class ComposeAccessibilityNodeTransformation_1_6 extends ComposeAccessibilityNodeTransformation_1_5 {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // The accessor still returns java.util.Map, so the inherited Integer.valueOf plus Map.get
        // lookup applies.
        TransformerUtils.insertAtMethodStart(methodNode,
                instructions -> transform(instructions,
                        "getCurrentSemanticsNodes",
                        "()Ljava/util/Map;",
                        "()Landroidx/compose/ui/Modifier$Node;",
                        "androidx/compose/ui/platform/SemanticsNodeWithAdjustedBounds"
                ));

    }
}
