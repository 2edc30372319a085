/*
 * Reports a compiled BasicTextField's focus state to the instrumentor API each time its focus
 * helper returns. transformMethod scans the instructions for the first static call to the helper
 * with the exact owner, name and descriptor. buildHook then splices a sequence in right after that
 * call. The helper's boolean result stays on the operand stack for the original code, and a copy
 * goes to onTextFieldStateFocus with two null arguments.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeReplayBasicTextFieldFocusTransformation_1_12 implements MethodTransformation {

    private static final String BASIC_TEXT_FIELD_KT_OWNER = "androidx/compose/foundation/text/BasicTextFieldKt";
    private static final String IS_FOCUSED_HELPER_NAME = "BasicTextField$lambda$11$0$0$0";
    private static final String IS_FOCUSED_HELPER_DESC = "(Landroidx/compose/runtime/State;)Z";

    /**
     * Slash-separated internal name of the instrumentor API class, resolved once per instance from
     * the classpath.
     */
    private final String instrumentorApi;

    public ComposeReplayBasicTextFieldFocusTransformation_1_12(ClassResolver classResolver) {
        this.instrumentorApi = Utils.dotToSlash(ComposeUi.getInstrumentorApi(classResolver));
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        for (AbstractInsnNode insnNode = methodNode.instructions.getFirst(); insnNode != null; insnNode = insnNode.getNext()) {
            if (!(insnNode instanceof MethodInsnNode methodInsn)) {
                continue;
            }

            // All three must match; the helper takes a State and returns a boolean, which the hook
            // reads off the stack.
            if (methodInsn.getOpcode() == Opcodes.INVOKESTATIC
                    && BASIC_TEXT_FIELD_KT_OWNER.equals(methodInsn.owner)
                    && IS_FOCUSED_HELPER_NAME.equals(methodInsn.name)
                    && IS_FOCUSED_HELPER_DESC.equals(methodInsn.desc)) {
                methodNode.instructions.insert(insnNode, buildHook(methodNode));
                // Only the first matching call site is hooked; later ones are left unchanged.
                return;
            }
        }
    }

    private InsnList buildHook(MethodNode methodNode) {
        InsnList hook = new InsnList();
        // Claims a fresh local slot past all existing ones; maxLocals is raised so the frame can
        // hold the ISTORE below.
        int boolLocal = methodNode.maxLocals;
        methodNode.maxLocals++;

        // DUP keeps one copy of the helper's result for the code that follows; the other copy goes
        // into the new local, because it must be pushed again after the two null arguments.
        hook.add(new InsnNode(Opcodes.DUP));
        hook.add(new VarInsnNode(Opcodes.ISTORE, boolLocal));
        hook.add(new InsnNode(Opcodes.ACONST_NULL)); // CharSequence value
        hook.add(new InsnNode(Opcodes.ACONST_NULL)); // Modifier modifier
        hook.add(new VarInsnNode(Opcodes.ILOAD, boolLocal)); // boolean isFocused
        hook.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                instrumentorApi,
                "onTextFieldStateFocus",
                "(Ljava/lang/CharSequence;Landroidx/compose/ui/Modifier;Z)V",
                false
        ));
        return hook;
    }
}
