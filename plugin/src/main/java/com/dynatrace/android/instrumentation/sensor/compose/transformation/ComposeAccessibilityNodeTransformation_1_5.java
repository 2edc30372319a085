/*
 * Injects the same semantics lookup as its base class at method start, but fills SemanticsManager
 * with a configuration built by the static SemanticsNodeKt.SemanticsNode factory instead of a
 * constructor. transformMethod picks the "$ui_release" map accessor and a Modifier$Node-typed
 * outer node. The base transform calls back into obtainAndStoreConfigurationInSemanticsManager
 * only after both of its null checks pass, with the outer node already stored in
 * LOCAL_SEMANTICS_NODE.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

public class ComposeAccessibilityNodeTransformation_1_5 extends ComposeBaseAccessibilityNodeTransformation {

    /**
     * Inserts at method start:
     *          SemanticsManager.INSTANCE.setConfiguration(null);
     *
     *          SemanticsNodeWithAdjustedBounds semNodeAdjBounds = getCurrentSemanticsNodes$ui_release().get(Integer.valueOf(id));
     *          if(semNodeAdjBounds != null){
     *              Modifier.Node semanticsNode = semNodeAdjBounds.getSemanticsNode().getOuterSemanticsNode$ui_release();
     *
     *              if(semanticsNode.getNode().getCoordinator$ui_release() != null) {
     *                  SemanticsManager.INSTANCE.setConfiguration(SemanticsNode(semanticsNode, true, DelegatableNodeKt.requireLayoutNode(semanticsNode)).getConfig());
     *              }
     *          }
     *
     *          //rest of method...
     *
     */
    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // The map accessor here is the "$ui_release" name returning java.util.Map, so the base
        // class boxes the id before calling Map.get.
        TransformerUtils.insertAtMethodStart(methodNode,
                instructions -> transform(instructions,
                        "getCurrentSemanticsNodes$ui_release",
                        "()Ljava/util/Map;",
                        "()Landroidx/compose/ui/Modifier$Node;",
                        "androidx/compose/ui/platform/SemanticsNodeWithAdjustedBounds"
                ));
    }

    /**
     * Called by the base transform only after both null checks, so the node loaded below is the
     * non-null value stored in LOCAL_SEMANTICS_NODE. The stack is empty again once
     * setConfiguration returns.
     */
    @Override
    public void obtainAndStoreConfigurationInSemanticsManager(InsnList instructions, int freeLocalSlot) {
        /*
            SemanticsManager.INSTANCE
                            .setConfiguration(SemanticsNodeKt.SemanticsNode(semanticsNode, true, DelegatableNodeKt.requireLayoutNode(semanticsNode)).getConfig());
         */

        instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, "com/dynatrace/android/compose/SemanticsManager", "INSTANCE", "Lcom/dynatrace/android/compose/SemanticsManager;"));

        // First factory argument; it stays below the pushes that follow.
        instructions.add(new VarInsnNode(Opcodes.ALOAD, LOCAL_SEMANTICS_NODE));

        // Pushes the boolean true argument. The second node load below feeds requireLayoutNode,
        // whose LayoutNode result becomes the third factory argument.
        instructions.add(new InsnNode(ICONST_1));
        instructions.add(new VarInsnNode(Opcodes.ALOAD, LOCAL_SEMANTICS_NODE));
        instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "androidx/compose/ui/node/DelegatableNodeKt",
                "requireLayoutNode",
                "(Landroidx/compose/ui/node/DelegatableNode;)Landroidx/compose/ui/node/LayoutNode;", false));
        // Consumes the node, true and the LayoutNode, leaving INSTANCE and the new SemanticsNode
        // on the stack.
        instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "androidx/compose/ui/semantics/SemanticsNodeKt",
                "SemanticsNode",
                "(Landroidx/compose/ui/node/SemanticsModifierNode;ZLandroidx/compose/ui/node/LayoutNode;)Landroidx/compose/ui/semantics/SemanticsNode;", false));
        instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                "androidx/compose/ui/semantics/SemanticsNode",
                "getConfig",
                "()Landroidx/compose/ui/semantics/SemanticsConfiguration;", false));

        // INSTANCE was pushed first, so it is the receiver beneath the configuration argument.
        instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                "com/dynatrace/android/compose/SemanticsManager",
                "setConfiguration",
                "(Landroidx/compose/ui/semantics/SemanticsConfiguration;)V", false));
    }

}
