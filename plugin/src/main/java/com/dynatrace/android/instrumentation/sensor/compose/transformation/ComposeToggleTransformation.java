/*
 * Wraps the toggleable's value change function at method start so that the callback also receives
 * the current value. getCallbackClass picks the wrapper class, and ComposeToggleTransformation_1_7
 * overrides it. The check for ToggleableDataProvider keeps a function that already provides the
 * data from being wrapped again.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * toggleable-O2vRcR0: at method start the value change function (slot 6) is wrapped, unless it
 * already is a ToggleableDataProvider, in a callback that also gets the current value (slot 1).
 */
public class ComposeToggleTransformation implements MethodTransformation {

    protected String getCallbackClass() {
        return "com/dynatrace/android/compose/ToggleableComposeCallback";
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            // INSTANCEOF pushes 1 for a ToggleableDataProvider and 0 otherwise, null included.
            // IFNE therefore skips to the label only for an existing provider, and a null function
            // is wrapped.
            instructions.add(new VarInsnNode(ALOAD, 6));
            instructions.add(new TypeInsnNode(INSTANCEOF, "com/dynatrace/android/compose/ToggleableDataProvider"));
            LabelNode labelNode = new LabelNode();
            instructions.add(new JumpInsnNode(IFNE, labelNode));
            instructions.add(new TypeInsnNode(NEW, getCallbackClass()));
            instructions.add(new InsnNode(DUP));
            instructions.add(new VarInsnNode(ALOAD, 6));
            // Slot 1 holds the boolean current value, loaded with ILOAD and passed as Z.
            instructions.add(new VarInsnNode(ILOAD, 1));
            instructions.add(new MethodInsnNode(INVOKESPECIAL, getCallbackClass(), "<init>",
                    "(Lkotlin/jvm/functions/Function1;Z)V", false));
            instructions.add(new VarInsnNode(ASTORE, 6));
            instructions.add(labelNode);
        });
    }
}
