/*
 * Emits bytecode for an accessibility-delegate method that looks up the semantics node for the int
 * node id in slot 1 and publishes its merged SemanticsConfiguration to SemanticsManager.INSTANCE.
 * The manager is cleared to null first, so after a failed lookup it holds null rather than an
 * earlier node's configuration. Subclasses choose the map getter name and the outer-node
 * descriptor. They may also override obtainAndStoreConfigurationInSemanticsManager to build the
 * node differently.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public abstract class ComposeBaseAccessibilityNodeTransformation extends ComposeBaseNodeTransformation {

    /* called arguments */
    private static final int NUM_OF_INIT_LOCALS = 3;

    /**
     * Slots 4 and 5 (3 + 1 and 3 + 2) are the first above the three locals counted as initial
     * arguments; the injected code writes both with ASTORE.
     */
    private static final int LOCAL_SEM_NODE_ADJ_BOUNDS = NUM_OF_INIT_LOCALS + 1;
    protected static final int LOCAL_SEMANTICS_NODE = NUM_OF_INIT_LOCALS + 2;

    public void transform(InsnList insnList, String getCurrentSemanticsName, String getSemanticsNodeName) {
        /* Load SemanticsNodeWithAdjustedBounds */
        resetSemanticsConfiguration(insnList);
        insnList.add(new VarInsnNode(ALOAD, 0)); // this
        insnList.add(
            new MethodInsnNode(
                INVOKESPECIAL,
                "androidx/compose/ui/platform/AndroidComposeViewAccessibilityDelegateCompat",
                getCurrentSemanticsName,
                "()Ljava/util/Map;",
                false
            )
        );
        insnList.add(new VarInsnNode(ILOAD, 1)); // nodeId
        insnList.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false));
        // Map.get returns null for an id with no entry, and CHECKCAST lets null through, so the
        // IFNULL below is what skips that case.
        insnList.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;", true));
        insnList.add(new TypeInsnNode(CHECKCAST, "androidx/compose/ui/platform/SemanticsNodeWithAdjustedBounds"));

        /* SemanticsNodeWithAdjustedBounds to location 4 and load */
        insnList.add(new VarInsnNode(ASTORE, LOCAL_SEM_NODE_ADJ_BOUNDS));
        insnList.add(new VarInsnNode(ALOAD, LOCAL_SEM_NODE_ADJ_BOUNDS));
        LabelNode skipAccessibilityNode = new LabelNode();
        // Both jumps to this label leave an empty operand stack, and the configuration path also
        // ends with an empty stack, so every path reaches the label with matching frames.
        insnList.add(new JumpInsnNode(IFNULL, skipAccessibilityNode));
        insnList.add(new VarInsnNode(ALOAD, LOCAL_SEM_NODE_ADJ_BOUNDS));

        /* Load SemanticsNode, get outer */
        insnList.add(
            new MethodInsnNode(
                INVOKEVIRTUAL,
                "androidx/compose/ui/platform/SemanticsNodeWithAdjustedBounds",
                "getSemanticsNode",
                "()Landroidx/compose/ui/semantics/SemanticsNode;",
                false
            )
        );
        insnList.add(
            new MethodInsnNode(
                INVOKEVIRTUAL,
                "androidx/compose/ui/semantics/SemanticsNode",
                "getOuterSemanticsNode$ui_release",
                getSemanticsNodeName,
                false
            )
        );
        insnList.add(new VarInsnNode(ASTORE, LOCAL_SEMANTICS_NODE));

        /* load modifierNode to check for null */
        insnList.add(new VarInsnNode(ALOAD, LOCAL_SEMANTICS_NODE));
        loadNodeCoordinatorOntoStack(insnList);
        // A node whose coordinator is null is skipped, and the manager keeps the null set at the
        // start.
        insnList.add(new JumpInsnNode(IFNULL, skipAccessibilityNode));

        /* Obtain configuration and Set in SemanticsManager */
        obtainAndStoreConfigurationInSemanticsManager(insnList, LOCAL_SEMANTICS_NODE);

        insnList.add(skipAccessibilityNode);
    }
}
