/*
 * Makes each composed pager known: the static HorizontalPager or VerticalPager composable gets a
 * call at its start that passes its PagerState, the orientation text and the semantics flag to
 * onPagerComposed. The method is chosen by name through orientation, which subclasses override.
 * The state slot is found by type, so argument order does not matter.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.compose.ComposeTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Foundation 1.4 pager: each HorizontalPager/VerticalPager composition registers its PagerState
 * with PagerComposeCallback.onPagerComposed(state, orientation, useSemantics), so that a settled
 * page (see ComposePagerStateTransformation) can be reported as a page selection of that pager.
 */
public class ComposePagerTransformation implements ComposeTransformation {

    private static final String PAGER_CLASS = "androidx.compose.foundation.pager.PagerKt";
    private static final String PAGER_STATE = "Landroidx/compose/foundation/pager/PagerState;";
    static final String PAGER_CALLBACK = "com/dynatrace/android/compose/PagerComposeCallback";

    private final boolean useSemantics;

    public ComposePagerTransformation(boolean useSemantics) {
        this.useSemantics = useSemantics;
    }

    @Override
    public boolean exactClassForInstrumentation(String instrumentationClass) {
        return PAGER_CLASS.equals(instrumentationClass);
    }

    @Override
    public boolean transformMethod(MethodNode node) {
        // Rejects names that orientation does not know, the $default variants and instance
        // methods; the slot walk below assumes a static method, whose first argument is in slot 0.
        String orientation = orientation(node.name);
        if (orientation == null || node.name.endsWith("$default") || (node.access & Opcodes.ACC_STATIC) == 0) {
            return false;
        }
        int slot = 0;
        int stateSlot = -1;
        // Slots advance by type size, so a long or double takes two. For
        // (IJLandroidx/compose/foundation/pager/PagerState;)V the int is slot 0, the long slots 1
        // and 2, and the state slot 3.
        for (Type type : Type.getArgumentTypes(node.desc)) {
            if (PAGER_STATE.equals(type.getDescriptor())) {
                stateSlot = slot;
                break;
            }
            slot += type.getSize();
        }
        // A pager method without a PagerState argument is left as it is.
        if (stateSlot < 0) {
            return false;
        }
        int state = stateSlot;
        TransformerUtils.insertAtMethodStart(node, instructions -> {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, state));
            instructions.add(new LdcInsnNode(orientation));
            instructions.add(new InsnNode(useSemantics ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
            instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, PAGER_CALLBACK, "onPagerComposed",
                    "(Ljava/lang/Object;Ljava/lang/String;Z)V", false));
        });
        return true;
    }

    /**
     * "horizontal" or "vertical" for the pager composables of this version, else null.
     */
    protected String orientation(String methodName) {
        // The dash requires a mangled suffix, so a bare HorizontalPager name does not match here.
        if (methodName.startsWith("HorizontalPager-")) {
            return "horizontal";
        }
        if (methodName.startsWith("VerticalPager-")) {
            return "vertical";
        }
        return null;
    }
}
