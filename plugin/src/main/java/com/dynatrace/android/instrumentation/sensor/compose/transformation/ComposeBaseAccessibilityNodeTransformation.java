/*
 * Builds the instruction sequence injected at the start of an accessibility-delegate method. It
 * clears SemanticsManager's configuration and looks up the entry for the int id in slot 1 from
 * getCurrentSemanticsNodes. When that entry and its outer node's coordinator are both non-null,
 * obtainAndStoreConfigurationInSemanticsManager stores a fresh configuration. Subclasses supply
 * names and descriptors through transform's arguments and may override the map lookup, accessor
 * names and configuration step. The entry and the outer node are held in two fixed local slots
 * between steps.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

public abstract class ComposeBaseAccessibilityNodeTransformation extends ComposeBaseNodeTransformation {

    /**
     * The two injected locals are placed after this count: LOCAL_SEM_NODE_ADJ_BOUNDS is 4 and
     * LOCAL_SEMANTICS_NODE is 5, which equals ComposeBaseNodeTransformation.FREE_LOCAL_SLOT.
     */
    private static final int NUM_OF_INIT_LOCALS = 3;
    private static final int LOCAL_SEM_NODE_ADJ_BOUNDS = NUM_OF_INIT_LOCALS + 1;
    protected static final int LOCAL_SEMANTICS_NODE = LOCAL_SEM_NODE_ADJ_BOUNDS + 1;

    protected String getOuterSemanticsNodeMethodName() {
        return "getOuterSemanticsNode$ui_release";
    }

    /**
     * Requires slot 0 to hold an AndroidComposeViewAccessibilityDelegateCompat instance, since the
     * accessor is called with INVOKESPECIAL, and slot 1 to hold the int id. Every path leaves the
     * operand stack empty at ifLabel, so the original method body then runs unchanged.
     */
    public void transform(InsnList instructions, String getCurrentSemanticsNodeName, String getCurrentSemanticsNodeDescription,
                             String getOuterSemanticsNodeDescriptor, String semanticsWithAdjustedBoundsDescriptor) {
        // Clear the stored configuration
        resetSemanticsConfiguration(instructions);

        // SemanticsNodeWithAdjustedBounds semNodeAdjBounds = getCurrentSemanticsNodes().get(id);
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instructions.add(new MethodInsnNode(INVOKESPECIAL,
                "androidx/compose/ui/platform/AndroidComposeViewAccessibilityDelegateCompat",
                getCurrentSemanticsNodeName,
                getCurrentSemanticsNodeDescription, false));

        // semantics get operation differs here based on the version
        instructions.add(new VarInsnNode(ILOAD, 1)); // node id argument
        // The stack here is the map, then the id; an override must leave exactly one Object,
        // either the entry or null.
        getSemanticsNodeWithAdjustedBounds(instructions);
        // cast to SemanticsNodeWithAdjustedBounds
        instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, semanticsWithAdjustedBoundsDescriptor));
        // semNodeAdjBounds = (SemanticsNodeWithAdjustedBounds)
        instructions.add(new VarInsnNode(ASTORE, LOCAL_SEM_NODE_ADJ_BOUNDS));

        // A missing id yields null, which CHECKCAST lets through, so this null test is what skips
        // the rest.
        instructions.add(new VarInsnNode(ALOAD, LOCAL_SEM_NODE_ADJ_BOUNDS));
        LabelNode ifLabel = new LabelNode();
           /*
           if(semNodeAdjBounds != null && semNodeAdjBounds.getSemanticsNode().getOuterSemanticsNode().getNode().getCoordinator() != null)
            */
        instructions.add(new JumpInsnNode(IFNULL, ifLabel));

        // semNodeAdjBounds.getSemanticsNode()....
        instructions.add(new VarInsnNode(ALOAD, LOCAL_SEM_NODE_ADJ_BOUNDS));
        // Load SemanticsNode onto stack
        instructions.add(new MethodInsnNode(INVOKEVIRTUAL, semanticsWithAdjustedBoundsDescriptor, "getSemanticsNode", "()Landroidx/compose/ui/semantics/SemanticsNode;", false));
        // Load OuterSemanticsNode onto stack and store it
        instructions.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/semantics/SemanticsNode", getOuterSemanticsNodeMethodName(), getOuterSemanticsNodeDescriptor, false));
        // Stored so that both the coordinator check and the configuration step can reload it.
        instructions.add(new VarInsnNode(ASTORE, LOCAL_SEMANTICS_NODE));

           /*
           semanticsNode.getNode().getCoordinator()
            */
        // if it is null, jump to ifLabel
        instructions.add(new VarInsnNode(ALOAD, LOCAL_SEMANTICS_NODE));
        loadNodeCoordinatorOntoStack(instructions);
        // A null coordinator skips the store, leaving the configuration cleared at the start.
        instructions.add(new JumpInsnNode(IFNULL, ifLabel));

        obtainAndStoreConfigurationInSemanticsManager(instructions, LOCAL_SEMANTICS_NODE);

        instructions.add(ifLabel);
    }

    protected void getSemanticsNodeWithAdjustedBounds(InsnList instructions) {
        // semanticsNodeWithAdjustedBounds = (SemanticsNodeWithAdjustedBounds) this.getCurrentSemanticsNodes().get(Integer.valueOf(id));
        instructions.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false));
        instructions.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;", true));
    }
}
