/*
 * Variant of the accessibility-delegate injection whose outer-node getter returns Modifier$Node.
 * It builds the SemanticsNode through the static SemanticsNodeKt.SemanticsNode factory, which
 * takes an explicit LayoutNode, instead of the default-argument constructor. transformMethod
 * passes the two name and descriptor strings to the shared transform. That transform calls the
 * override below once the lookup result and the node's coordinator are non-null.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** This class is responsible for collecting semantics information for release 1.5. */
public class ComposeAccessibilityNodeTransformation_1_5 extends ComposeBaseAccessibilityNodeTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int nextIndex) {
        // The getter name carries the $ui_release suffix and its descriptor returns Modifier$Node;
        // the base transform uses this pair unchanged when it emits the INVOKEVIRTUAL on
        // SemanticsNode.
        TransformerUtils.insertAtMethodStart(methodNode, insnList -> transform(insnList, "getCurrentSemanticsNodes$ui_release", "()Landroidx/compose/ui/Modifier$Node;"));
    }

    @Override
    public void obtainAndStoreConfigurationInSemanticsManager(InsnList insnList, int index) {
        // create instance of SemanticsNode with semanticsNode with mergeDescendants parameter as true
        // obtain configuration and save in manager
        // set configuration on semantics manager
        insnList.add(new FieldInsnNode(GETSTATIC, "com/dynatrace/android/compose/SemanticsManager", "INSTANCE", "Lcom/dynatrace/android/compose/SemanticsManager;"));
        // Reads LOCAL_SEMANTICS_NODE directly rather than index; the base transform passes that
        // same slot, so the two agree.
        insnList.add(new VarInsnNode(ALOAD, LOCAL_SEMANTICS_NODE));

        insnList.add(new InsnNode(ICONST_1));    // loading 1 (true) as boolean
        insnList.add(new VarInsnNode(ALOAD, LOCAL_SEMANTICS_NODE));
        insnList.add(new MethodInsnNode(INVOKESTATIC, "androidx/compose/ui/node/DelegatableNodeKt", "requireLayoutNode", "(Landroidx/compose/ui/node/DelegatableNode;)Landroidx/compose/ui/node/LayoutNode;", false));
        // Before this call the stack holds INSTANCE, node, 1, layoutNode; the factory consumes the
        // last three and leaves INSTANCE and a SemanticsNode for getConfig and then
        // setConfiguration.
        insnList.add(new MethodInsnNode(INVOKESTATIC, "androidx/compose/ui/semantics/SemanticsNodeKt", "SemanticsNode", "(Landroidx/compose/ui/node/SemanticsModifierNode;ZLandroidx/compose/ui/node/LayoutNode;)Landroidx/compose/ui/semantics/SemanticsNode;", false));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/semantics/SemanticsNode", "getConfig", "()Landroidx/compose/ui/semantics/SemanticsConfiguration;", false));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "com/dynatrace/android/compose/SemanticsManager", "setConfiguration", "(Landroidx/compose/ui/semantics/SemanticsConfiguration;)V", false));
    }
}
