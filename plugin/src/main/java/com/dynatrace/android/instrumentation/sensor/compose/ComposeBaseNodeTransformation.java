/*
 * Shared bytecode builders for the Compose semantics transformations; each one appends
 * instructions to an InsnList that the caller supplies and inserts nothing itself. Subclasses
 * combine them in a fixed order: clear SemanticsManager's configuration, test a condition, then
 * build a merged SemanticsNode from a node stored in a local slot and hand its configuration to
 * the manager. The helpers differ in stack contract: two leave a value for a following jump, and
 * the other two are stack-neutral.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public abstract class ComposeBaseNodeTransformation implements MethodTransformation {

    /* called arguments */
    private static final int NUM_OF_INIT_LOCALS = 4;

    /**
     * 4 + 1 = 5; subclasses use it as scratch storage for a node read at run time.
     */
    public static final int FREE_LOCAL_SLOT = NUM_OF_INIT_LOCALS + 1;

    public void loadReleaseActionStateOntoStack(InsnList insnList) {
        insnList.add(new FieldInsnNode(GETSTATIC, "com/dynatrace/android/compose/SemanticsManager", "INSTANCE", "Lcom/dynatrace/android/compose/SemanticsManager;"));
        // Slot 1 of the transformed method is passed as a PointerEvent, and the resulting boolean
        // stays on the stack for the caller's IFEQ.
        insnList.add(new VarInsnNode(ALOAD, 1));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "com/dynatrace/android/compose/SemanticsManager", "isReleaseActionState", "(Landroidx/compose/ui/input/pointer/PointerEvent;)Z", false));
    }

    public void loadNodeCoordinatorOntoStack(InsnList insnList) {
        // Expects a SemanticsModifierNode on top of the stack and replaces it with that node's
        // coordinator, which may be null; callers follow with IFNULL.
        insnList.add(new MethodInsnNode(INVOKEINTERFACE, "androidx/compose/ui/node/SemanticsModifierNode", "getNode", "()Landroidx/compose/ui/Modifier$Node;", true));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/Modifier$Node", "getCoordinator$ui_release", "()Landroidx/compose/ui/node/NodeCoordinator;", false));
    }

    public void resetSemanticsConfiguration(InsnList insnList) {
        insnList.add(new FieldInsnNode(GETSTATIC, "com/dynatrace/android/compose/SemanticsManager", "INSTANCE", "Lcom/dynatrace/android/compose/SemanticsManager;"));
        // Passing null clears any configuration left from an earlier call; the sequence is
        // stack-neutral.
        insnList.add(new InsnNode(ACONST_NULL));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "com/dynatrace/android/compose/SemanticsManager", "setConfiguration", "(Landroidx/compose/ui/semantics/SemanticsConfiguration;)V", false));
    }

    public void obtainAndStoreConfigurationInSemanticsManager(InsnList insnList, int index) {
        // create instance of SemanticsNode with semanticsNode with mergeDescendants parameter as true
        // obtain configuration and save in manager
        // set configuration on semantics manager
        insnList.add(new FieldInsnNode(GETSTATIC, "com/dynatrace/android/compose/SemanticsManager", "INSTANCE", "Lcom/dynatrace/android/compose/SemanticsManager;"));

        insnList.add(new TypeInsnNode(NEW, "androidx/compose/ui/semantics/SemanticsNode"));
        insnList.add(new InsnNode(DUP));
        insnList.add(new VarInsnNode(ALOAD, index));
        insnList.add(new InsnNode(ICONST_1)); // mergeDescendants is 1/true
        insnList.add(new InsnNode(ACONST_NULL));
        // Mask 4 is binary 100, which sets bit 2 and marks the third constructor parameter as
        // defaulted, so the null pushed just before it is not used as the layoutNode.
        insnList.add(new InsnNode(ICONST_4)); // default-argument mask for the layoutNode parameter
        insnList.add(new InsnNode(ACONST_NULL));
        // Consumes the DUP copy and five arguments, leaving INSTANCE and the new SemanticsNode on
        // the stack.
        insnList.add(
            new MethodInsnNode(
                INVOKESPECIAL,
                "androidx/compose/ui/semantics/SemanticsNode",
                "<init>",
                "(Landroidx/compose/ui/node/SemanticsModifierNode;ZLandroidx/compose/ui/node/LayoutNode;ILkotlin/jvm/internal/DefaultConstructorMarker;)V",
                false
            )
        );
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "androidx/compose/ui/semantics/SemanticsNode", "getConfig", "()Landroidx/compose/ui/semantics/SemanticsConfiguration;", false));
        insnList.add(new MethodInsnNode(INVOKEVIRTUAL, "com/dynatrace/android/compose/SemanticsManager", "setConfiguration", "(Landroidx/compose/ui/semantics/SemanticsConfiguration;)V", false));
    }
}
