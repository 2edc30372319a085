/*
 * Supplies bytecode fragments shared by the Compose transformations, all built around the
 * SemanticsManager.INSTANCE singleton. The fragments clear its stored SemanticsConfiguration, fill
 * it from a newly constructed SemanticsNode, ask whether a pointer event is a release, and clear
 * it again at method exit when the event is the final release. Most fragments only append to a
 * given InsnList, so callers decide where they go; the exit hook places itself through
 * TransformerUtils.insertAtMethodExit. Fragments that read locals expect the transformed method to
 * hold the pointer event in slot 1 and the pointer event pass in slot 2.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

public abstract class ComposeBaseNodeTransformation implements MethodTransformation {

    /**
     * FREE_LOCAL_SLOT is 5, the first slot after this count.
     */
    private static final int NUM_OF_INIT_LOCALS = 4;
    public static final int FREE_LOCAL_SLOT = NUM_OF_INIT_LOCALS + 1;

    /**
     * Loads onto the stack the result of SemanticsManager.INSTANCE.isReleaseActionState(pointerEvent).
     */
    public void loadReleaseActionStateOntoStack(InsnList instructions) {
        // The receiver is pushed first; the boolean result is left on the stack for the caller to
        // test.
        instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, "com/dynatrace/android/compose/SemanticsManager", "INSTANCE", "Lcom/dynatrace/android/compose/SemanticsManager;"));
        instructions.add(new VarInsnNode(ALOAD, 1)); // reference to pointerEvent

        // Check if the current event is a release action state
        instructions.add(new MethodInsnNode(INVOKEVIRTUAL,
                "com/dynatrace/android/compose/SemanticsManager",
                "isReleaseActionState",
                "(Landroidx/compose/ui/input/pointer/PointerEvent;)Z", false));
    }

    /**
     * Overridden where the coordinator accessor has a different suffix; read by
     * loadNodeCoordinatorOntoStack each time it emits code.
     */
    protected String getCoordinatorMethodName() {
        return "getCoordinator$ui_release";
    }

    /**
     *  semanticsNode.getNode().getCoordinator()
     */
    public void loadNodeCoordinatorOntoStack(InsnList instructions) {
        // the semantics node is expected on the stack

        instructions.add(new MethodInsnNode(INVOKEINTERFACE, "androidx/compose/ui/node/SemanticsModifierNode", "getNode", "()Landroidx/compose/ui/Modifier$Node;", true));
        // Replaces the node on the stack with its NodeCoordinator, which callers test against
        // null.
        instructions.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/Modifier$Node", getCoordinatorMethodName(), "()Landroidx/compose/ui/node/NodeCoordinator;", false));
    }

    /**
     * Leaves the stack unchanged, since the INSTANCE and null it pushes are both consumed by
     * setConfiguration(null).
     */
    public void resetSemanticsConfiguration(InsnList instructions) {
        instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, "com/dynatrace/android/compose/SemanticsManager", "INSTANCE", "Lcom/dynatrace/android/compose/SemanticsManager;"));
        instructions.add(new InsnNode(ACONST_NULL));
        instructions.add(new MethodInsnNode(INVOKEVIRTUAL,
                "com/dynatrace/android/compose/SemanticsManager",
                "setConfiguration",
                "(Landroidx/compose/ui/semantics/SemanticsConfiguration;)V", false));
    }

    /**
     * Adds a check via TransformerUtils.insertAtMethodExit that calls isFinalReleaseActionState
     * with slots 1 and 2. The configuration is cleared only when that call returns true.
     */
    public void resetSemanticsConfigurationOnFinalEvent(MethodNode methodNode) {
        TransformerUtils.insertAtMethodExit(methodNode, instructions -> {
            final int pointerEvent = 1;
            final int pointerEventPass = 2;
            instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, "com/dynatrace/android/compose/SemanticsManager", "INSTANCE", "Lcom/dynatrace/android/compose/SemanticsManager;"));
            instructions.add(new VarInsnNode(ALOAD, pointerEvent)); // pointer event
            instructions.add(new VarInsnNode(ALOAD, pointerEventPass)); // pointer event pass

            // Reset the configuration only if this is the final release action state
            instructions.add(new MethodInsnNode(INVOKEVIRTUAL,
                    "com/dynatrace/android/compose/SemanticsManager",
                    "isFinalReleaseActionState",
                    "(Landroidx/compose/ui/input/pointer/PointerEvent;Landroidx/compose/ui/input/pointer/PointerEventPass;)Z", false));
            LabelNode ifLabel = new LabelNode();
            // IFEQ jumps past the reset when the call returns false (0), so a non-final event
            // keeps the stored configuration.
            instructions.add(new JumpInsnNode(IFEQ, ifLabel));
            resetSemanticsConfiguration(instructions);
            instructions.add(ifLabel);
        });
    }

    /**
     * Builds SemanticsNode through its synthetic Kotlin default-argument constructor, whose
     * descriptor ends in an int and a DefaultConstructorMarker. The node comes from freeLocalSlot
     * and the LayoutNode argument is passed as null.
     */
    public void obtainAndStoreConfigurationInSemanticsManager(InsnList instructions, int freeLocalSlot) {
        /*
            SemanticsManager.INSTANCE
                            .setConfiguration(new SemanticsNode(semanticsNode, true, null, 4, null).getConfig());
         */

        instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, "com/dynatrace/android/compose/SemanticsManager", "INSTANCE", "Lcom/dynatrace/android/compose/SemanticsManager;"));
        // NEW plus DUP keep one reference for the constructor call and one for getConfig.
        instructions.add(new TypeInsnNode(Opcodes.NEW, "androidx/compose/ui/semantics/SemanticsNode"));
        instructions.add(new InsnNode(Opcodes.DUP));
        instructions.add(new VarInsnNode(Opcodes.ALOAD, freeLocalSlot));

        // Pushes the remaining constructor arguments in descriptor order: true, a null LayoutNode,
        // the int 4 and a null marker.
        instructions.add(new InsnNode(ICONST_1));
        instructions.add(new InsnNode(ACONST_NULL));
        instructions.add(new InsnNode(ICONST_4));
        instructions.add(new InsnNode(ACONST_NULL));
        instructions.add(new MethodInsnNode(INVOKESPECIAL,
                "androidx/compose/ui/semantics/SemanticsNode",
                "<init>",
                "(Landroidx/compose/ui/node/SemanticsModifierNode;ZLandroidx/compose/ui/node/LayoutNode;ILkotlin/jvm/internal/DefaultConstructorMarker;)V", false));

        instructions.add(new MethodInsnNode(INVOKEVIRTUAL,
                "androidx/compose/ui/semantics/SemanticsNode",
                "getConfig",
                "()Landroidx/compose/ui/semantics/SemanticsConfiguration;", false));

        // The INSTANCE pushed at the start is the receiver here, beneath the configuration.
        instructions.add(new MethodInsnNode(INVOKEVIRTUAL,
                "com/dynatrace/android/compose/SemanticsManager",
                "setConfiguration",
                "(Landroidx/compose/ui/semantics/SemanticsConfiguration;)V", false));
    }
}
