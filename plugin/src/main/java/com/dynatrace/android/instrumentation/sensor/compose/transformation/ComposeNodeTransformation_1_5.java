/*
 * Injects code for the 1.5 node layout that clears SemanticsManager's configuration. Then, only
 * for a release-action pointer event in slot 1, it rebuilds a merged SemanticsNode from the
 * LayoutNode behind this node's coordinator. The null check, the node-chain test and the build all
 * sit in the overridden obtainAndStoreConfigurationInSemanticsManager. That override uses the
 * given slot for the NodeCoordinator, not for a semantics node as the base class does. Any failed
 * check jumps to a label at the end of the override, just before the outer label, so the manager
 * keeps null.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** This class is responsible for collecting semantics information for release 1.5. */
public class ComposeNodeTransformation_1_5 extends ComposeBaseNodeTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int nextIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, insnList -> {
            /*Reset global variable semantics configuration*/
            resetSemanticsConfiguration(insnList);

            /*Now Check for null and load Node Coordinator for 1.5*/
            // check for if (SemanticsManager.isReleaseActionState(pointerEvent))
            loadReleaseActionStateOntoStack(insnList);
            LabelNode skipNodeTransformation = new LabelNode();
            insnList.add(new JumpInsnNode(IFEQ, skipNodeTransformation));
            // FREE_LOCAL_SLOT (5) receives the coordinator inside the override.
            obtainAndStoreConfigurationInSemanticsManager(insnList, FREE_LOCAL_SLOT);
            /*Adding label for skipNodeTransform*/
            insnList.add(skipNodeTransformation);
        });
    }

    @Override
    public void obtainAndStoreConfigurationInSemanticsManager(InsnList insnList, int index) {
        LabelNode skipNodeTransformation = new LabelNode();
        insnList.add(new VarInsnNode(ALOAD, 0));
        // this is read as a DelegatableNode; getNode and then getCoordinator$ui_release give the
        // coordinator, which may be null.
        insnList.add(new MethodInsnNode(INVOKEINTERFACE, "androidx/compose/ui/node/DelegatableNode", "getNode", "()Landroidx/compose/ui/Modifier$Node;", true));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/Modifier$Node", "getCoordinator$ui_release", "()Landroidx/compose/ui/node/NodeCoordinator;", false));
        insnList.add(new VarInsnNode(ASTORE, index));
        insnList.add(new VarInsnNode(ALOAD, index));
        insnList.add(new JumpInsnNode(IFNULL, skipNodeTransformation));
        insnList.add(new VarInsnNode(ALOAD, index));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/node/NodeCoordinator", "getLayoutNode", "()Landroidx/compose/ui/node/LayoutNode;", false));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/node/LayoutNode", "getNodes$ui_release", "()Landroidx/compose/ui/node/NodeChain;", false));
        // The constant 8 goes through NodeKind.constructor-impl and the result is passed to the
        // node chain's has check; a false answer jumps to skipNodeTransformation.
        insnList.add(new IntInsnNode(BIPUSH, 8));
        insnList.add(new MethodInsnNode(INVOKESTATIC, "androidx/compose/ui/node/NodeKind", "constructor-impl", "(I)I", false));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/node/NodeChain", "has-H91voCI$ui_release", "(I)Z", false));
        insnList.add(new JumpInsnNode(IFEQ, skipNodeTransformation));
        insnList.add(new FieldInsnNode(GETSTATIC, "com/dynatrace/android/compose/SemanticsManager", "INSTANCE", "Lcom/dynatrace/android/compose/SemanticsManager;"));
        insnList.add(new VarInsnNode(ALOAD, index));
        // The coordinator is loaded again from its slot because the chain check consumed the
        // earlier getLayoutNode result.
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/node/NodeCoordinator", "getLayoutNode", "()Landroidx/compose/ui/node/LayoutNode;", false));
        insnList.add(new InsnNode(ICONST_1));
        // With INSTANCE, layoutNode and 1 on the stack, the factory consumes the last two and
        // leaves INSTANCE and the SemanticsNode for getConfig and setConfiguration.
        insnList.add(new MethodInsnNode(INVOKESTATIC, "androidx/compose/ui/semantics/SemanticsNodeKt", "SemanticsNode", "(Landroidx/compose/ui/node/LayoutNode;Z)Landroidx/compose/ui/semantics/SemanticsNode;", false));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/semantics/SemanticsNode", "getConfig", "()Landroidx/compose/ui/semantics/SemanticsConfiguration;", false));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "com/dynatrace/android/compose/SemanticsManager", "setConfiguration", "(Landroidx/compose/ui/semantics/SemanticsConfiguration;)V", false));
        insnList.add(skipNodeTransformation);
    }
}
