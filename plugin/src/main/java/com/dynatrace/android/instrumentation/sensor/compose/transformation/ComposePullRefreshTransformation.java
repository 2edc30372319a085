/*
 * Wraps the refresh function of rememberPullRefreshState at method start, reusing the click
 * wrapping of ComposeClickTransformation with the type refresh and no role.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * rememberPullRefreshState: the refresh function (slot 1) is wrapped in a ClickableComposeCallback
 * of type "refresh", without a role, at method start.
 */
public class ComposePullRefreshTransformation extends ComposeClickTransformation {

    public static final String REFRESH = "refresh";
    private static final int ON_REFRESH = 1;
    private static final int NO_ROLE = -1;

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            // NO_ROLE marks the role slot: each VarInsnNode the helper emits for slot -1 becomes
            // ACONST_NULL, so no nonexistent local is loaded.
            InsnList wrapping = setInstructionsForClickListener(new InsnList(), ON_REFRESH, REFRESH, NO_ROLE);
            // toArray takes a snapshot, so replacing nodes with set does not disturb the loop.
            for (AbstractInsnNode node : wrapping.toArray()) {
                if (node instanceof VarInsnNode && ((VarInsnNode) node).var == NO_ROLE) {
                    wrapping.set(node, new InsnNode(ACONST_NULL));
                }
            }
            instructions.add(wrapping);
        });
    }
}
