/*
 * Performs the same IntObjectMap lookup as ComposeAccessibilityNodeTransformation_1_7. The
 * difference is that SemanticsNodeWithAdjustedBounds is cast to and called on in the
 * androidx.compose.ui.semantics package rather than androidx.compose.ui.platform.
 * ComposeAccessibilityNodeTransformation_1_10 builds on this class and only renames accessors.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import static org.objectweb.asm.Opcodes.*;

public class ComposeAccessibilityNodeTransformation_1_9 extends ComposeAccessibilityNodeTransformation_1_5 {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode,
                instructions -> transform(instructions,
                        "getCurrentSemanticsNodes",
                        "()Landroidx/collection/IntObjectMap;",
                        "()Landroidx/compose/ui/Modifier$Node;",
                        "androidx/compose/ui/semantics/SemanticsNodeWithAdjustedBounds"
                ));

    }

    /**
     * Replaces the boxed Map.get with IntObjectMap.get(int), taking the id straight from slot 1.
     * The caller's CHECKCAST then narrows the Object result.
     */
    @Override
    protected void getSemanticsNodeWithAdjustedBounds(InsnList instructions) {
        // semanticsNodeWithAdjustedBounds = (SemanticsNodeWithAdjustedBounds) this.getCurrentSemanticsNodes().get(id);
        instructions.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/collection/IntObjectMap", "get", "(I)Ljava/lang/Object;", false));
    }
}
