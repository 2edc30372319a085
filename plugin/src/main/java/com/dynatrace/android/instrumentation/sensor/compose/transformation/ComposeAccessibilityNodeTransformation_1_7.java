/*
 * Extends the ComposeAccessibilityNodeTransformation_1_5 injection for a getCurrentSemanticsNodes
 * that returns androidx.collection.IntObjectMap. The entry is read by the primitive id instead of
 * a boxed key, and the configuration is still built by the inherited factory call.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import static org.objectweb.asm.Opcodes.*;

public class ComposeAccessibilityNodeTransformation_1_7 extends ComposeAccessibilityNodeTransformation_1_5 {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode,
                instructions -> transform(instructions,
                        "getCurrentSemanticsNodes",
                        "()Landroidx/collection/IntObjectMap;",
                        "()Landroidx/compose/ui/Modifier$Node;",
                        "androidx/compose/ui/platform/SemanticsNodeWithAdjustedBounds"
                ));

    }

    /**
     * Called by the base transform with the map and the int id on the stack. IntObjectMap.get
     * takes the int directly, so no Integer.valueOf is emitted, and the caller casts the Object
     * result.
     */
    @Override
    protected void getSemanticsNodeWithAdjustedBounds(InsnList instructions) {
        // semanticsNodeWithAdjustedBounds = (SemanticsNodeWithAdjustedBounds) this.getCurrentSemanticsNodes().get(id);
        instructions.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/collection/IntObjectMap", "get", "(I)Ljava/lang/Object;", false));
    }
}
