/*
 * Inserts a reporting hook into the method's bytecode right after the focus flag produced by
 * FocusInteractionKt.collectIsFocusedAsState is read through State.getValue. transformMethod finds
 * that spot with a one-step flag, and buildLocalBasedHook builds code that copies the value into
 * two new local slots. The hook then calls onTextFieldStateFocus on the instrumentor API class
 * with the text of the TextFieldState in local 0, the Modifier in local 1 and the focus boolean.
 * Only the first matching read is instrumented. The original value stays on the stack for the code
 * that follows.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.CHECKCAST;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.ILOAD;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static org.objectweb.asm.Opcodes.ISTORE;

/**
 * Internal transformer for getting the text field focus information
 */
public class ComposeReplayBasicTextFieldFocusTransformation_1_9 implements MethodTransformation {
    // FocusInteractionKt.collectIsFocusedAsState - static call that provides the focus state
    private static final String FOCUS_INTERACTION_KT_OWNER = "androidx/compose/foundation/interaction/FocusInteractionKt";
    private static final String COLLECT_IS_FOCUSED_NAME = "collectIsFocusedAsState";

    // State<T> getValue()
    private static final String STATE_OWNER = "androidx/compose/runtime/State";
    private static final String STATE_GET_VALUE_NAME = "getValue";
    private static final String STATE_GET_VALUE_DESC = "()Ljava/lang/Object;";

    // TextFieldState.getText()
    private static final String TEXT_FIELD_STATE_OWNER = "androidx/compose/foundation/text/input/TextFieldState";
    /**
     * Owner name for the hook call, resolved once per instance; it is used as an invoke owner, so
     * it must be in slash-separated internal form.
     */
    private final String instrumentorApi;

    public ComposeReplayBasicTextFieldFocusTransformation_1_9(ClassResolver classResolver) {
        this.instrumentorApi = Utils.dotToSlash(ComposeUi.getInstrumentorApi(classResolver));
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // Set only by the collectIsFocusedAsState call and cleared by any other method
        // instruction, so a match needs getValue to be the very next method call; field, load and
        // store instructions in between leave it set.
        boolean lastWasCollectIsFocusedAsState = false;

        for (AbstractInsnNode insnNode = methodNode.instructions.getFirst(); insnNode != null; insnNode = insnNode.getNext()) {

            if (insnNode instanceof MethodInsnNode) {
                MethodInsnNode min = (MethodInsnNode) insnNode;

                if (min.getOpcode() == INVOKESTATIC
                        && FOCUS_INTERACTION_KT_OWNER.equals(min.owner)
                        && COLLECT_IS_FOCUSED_NAME.equals(min.name)) {

                    lastWasCollectIsFocusedAsState = true;
                    // Skips the reset below so the flag carries over to the next method
                    // instruction.
                    continue;

                }

                // For example, INVOKESTATIC collectIsFocusedAsState, ASTORE, ALOAD,
                // INVOKEINTERFACE State.getValue matches. An INVOKEVIRTUAL between the two calls
                // would clear the flag and no hook would be added.
                if (lastWasCollectIsFocusedAsState
                        && min.getOpcode() == INVOKEINTERFACE
                        && STATE_OWNER.equals(min.owner)
                        && STATE_GET_VALUE_NAME.equals(min.name)
                        && STATE_GET_VALUE_DESC.equals(min.desc)) {

                    // Inserted after getValue so its Object result is on top of the stack when the
                    // hook starts.
                    methodNode.instructions.insert(insnNode, buildLocalBasedHook(methodNode));
                    // Stopping here limits instrumentation to the first match, and the loop never
                    // walks over the freshly inserted nodes.
                    return;
                }

                lastWasCollectIsFocusedAsState = false;
            }
        }
    }

    /**
     * The list has a net stack effect of zero: it leaves exactly the getValue result that was
     * there before it.
     */
    private InsnList buildLocalBasedHook(MethodNode methodNode) {

        InsnList hook = new InsnList();

        // objLoc = state.getValue() // Boolean
        int objLocal = methodNode.maxLocals;
        // New slots are taken from the current maxLocals. For example, maxLocals 5 gives objLocal
        // 5 and boolLocal 6, and leaves maxLocals at 7.
        methodNode.maxLocals += 1;

        // DUP keeps the original result on the stack for the instructions that follow the hook;
        // the copy goes into the new slot.
        hook.add(new InsnNode(DUP));
        hook.add(new VarInsnNode(ASTORE, objLocal));

        // boolLoc = (boolean) objLoc
        int boolLocal = methodNode.maxLocals;
        methodNode.maxLocals += 1;

        hook.add(new VarInsnNode(ALOAD, objLocal));
        hook.add(new TypeInsnNode(CHECKCAST, "java/lang/Boolean"));
        // The cast and unboxing require the state value to be a Boolean; a null value makes
        // booleanValue throw a NullPointerException.
        hook.add(new MethodInsnNode(INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false));
        hook.add(new VarInsnNode(ISTORE, boolLocal));

        // hook: onTextFieldStateFocus(text, modifier, boolLoc)
        // TextFieldState
        hook.add(new VarInsnNode(ALOAD, 0));
        // Assumes local 0 is a TextFieldState; its text is passed as a CharSequence.
        hook.add(new MethodInsnNode(INVOKEVIRTUAL, TEXT_FIELD_STATE_OWNER, "getText", "()Ljava/lang/CharSequence;", false));
        hook.add(new VarInsnNode(ALOAD, 1)); // Modifier
        hook.add(new VarInsnNode(ILOAD, boolLocal)); // Focus (boolean)
        // Consumes the three pushed arguments (CharSequence, Modifier, boolean) and returns void,
        // so only the duplicated getValue result remains.
        hook.add(new MethodInsnNode(INVOKESTATIC, this.instrumentorApi, "onTextFieldStateFocus", "(Ljava/lang/CharSequence;Landroidx/compose/ui/Modifier;Z)V", false));

        return hook;
    }
}
