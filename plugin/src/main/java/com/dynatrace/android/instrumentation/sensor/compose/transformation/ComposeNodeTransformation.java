/*
 * Injects code that finds the outer semantics modifier node of the layout node owning this and
 * publishes its merged configuration to SemanticsManager, but only when the pointer event in slot
 * 1 counts as a release action. The configuration is cleared first. If the condition fails, the
 * coordinator is null or no outer node exists, the manager is left with null. The node that is
 * found passes through FREE_LOCAL_SLOT into the base class's
 * obtainAndStoreConfigurationInSemanticsManager.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** This class is responsible for collecting semantics information. */
public class ComposeNodeTransformation extends ComposeBaseNodeTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int nextIndex) {
        // here, we are inserting the instructions into instructions list
        TransformerUtils.insertAtMethodStart(methodNode, insnList -> {
            /*Reset global variable semantics configuration*/
            resetSemanticsConfiguration(insnList);
            /* check for if (SemanticsManager.isReleaseActionState(pointerEvent))*/
            loadReleaseActionStateOntoStack(insnList);
            LabelNode skipNodeTransformation = new LabelNode();
            // IFEQ jumps when isReleaseActionState returned false.
            insnList.add(new JumpInsnNode(IFEQ, skipNodeTransformation));
            /*Now Check for null and load Node Coordinator */
            insnList.add(new VarInsnNode(ALOAD, 0));
            // load node coordinator
            loadNodeCoordinatorOntoStack(insnList);
            // check for null and jump
            insnList.add(new JumpInsnNode(IFNULL, skipNodeTransformation));
            // this is used as a SemanticsModifierNode for the coordinator check and as a
            // DelegatableNode for requireLayoutNode, so the owner of the transformed method must
            // be both.
            insnList.add(new VarInsnNode(ALOAD, 0));
            insnList.add(
                new MethodInsnNode(
                    INVOKESTATIC,
                    "androidx/compose/ui/node/DelegatableNodeKt",
                    "requireLayoutNode",
                    "(Landroidx/compose/ui/node/DelegatableNode;)Landroidx/compose/ui/node/LayoutNode;",
                    false
                )
            );
            insnList.add(
                new MethodInsnNode(
                    INVOKESTATIC,
                    "androidx/compose/ui/semantics/SemanticsNodeKt",
                    "getOuterSemantics",
                    "(Landroidx/compose/ui/node/LayoutNode;)Landroidx/compose/ui/node/SemanticsModifierNode;",
                    false
                )
            );
            insnList.add(new VarInsnNode(ASTORE, FREE_LOCAL_SLOT));
            insnList.add(new VarInsnNode(ALOAD, FREE_LOCAL_SLOT));
            // Each of the three jumps leaves an empty stack, which matches the state after the
            // configuration call when all paths reach the label.
            insnList.add(new JumpInsnNode(IFNULL, skipNodeTransformation));
            obtainAndStoreConfigurationInSemanticsManager(insnList, FREE_LOCAL_SLOT);
            /*Adding label for skipNodeTransform*/
            insnList.add(skipNodeTransformation);
        });
    }
}
