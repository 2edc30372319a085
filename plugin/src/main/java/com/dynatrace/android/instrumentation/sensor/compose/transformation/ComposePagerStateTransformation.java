/*
 * Reports settled pages of a pager. The pager state's int-to-void settled page setter gets a
 * static call at its start that passes the state object and the new page to the pager callback.
 * This is the same state object that ComposePagerTransformation hands over when a pager is
 * composed.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.compose.ComposeTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * PagerState: each new settled page is reported with PagerComposeCallback.onPageSettled(state,
 * page) when the pager stores it.
 */
public class ComposePagerStateTransformation implements ComposeTransformation {

    private static final String PAGER_STATE_CLASS = "androidx.compose.foundation.pager.PagerState";
    private static final String SET_SETTLED_PAGE = "setSettledPageState";

    @Override
    public boolean exactClassForInstrumentation(String instrumentationClass) {
        return PAGER_STATE_CLASS.equals(instrumentationClass);
    }

    @Override
    public boolean transformMethod(MethodNode node) {
        // Any other method, including another overload with the same name, is left untouched, and
        // false tells the caller that nothing changed.
        if (!SET_SETTLED_PAGE.equals(node.name) || !"(I)V".equals(node.desc)) {
            return false;
        }
        TransformerUtils.insertAtMethodStart(node, instructions -> {
            // Slot 0 is the state and slot 1 the page; the static call consumes both.
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(new VarInsnNode(Opcodes.ILOAD, 1));
            instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ComposePagerTransformation.PAGER_CALLBACK,
                    "onPageSettled", "(Ljava/lang/Object;I)V", false));
        });
        return true;
    }
}
