/*
 * Adds a prologue to the method that replaces the value in local slot 6 with a
 * TriToggleableO2vRcR0ComposeCallback, built from that value and the value in slot 1, so the rest
 * of the method uses the wrapper.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeTriToggleO2vRcR0Transformation implements MethodTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {

        // wrap local variable 6 in a TriToggleableO2vRcR0ComposeCallback unless it already is a ToggleableDataProvider
        TransformerUtils.insertAtMethodStart(methodNode, instructionList -> {
            instructionList.add(new VarInsnNode(Opcodes.ALOAD, 6));
            instructionList.add(new TypeInsnNode(Opcodes.INSTANCEOF, "com/dynatrace/android/compose/ToggleableDataProvider"));
            LabelNode labelNode = new LabelNode();
            // INSTANCEOF pushes 1 for a ToggleableDataProvider and 0 otherwise, including for
            // null, so a null in slot 6 is wrapped too. IFNE on 1 jumps past the wrapping to the
            // label.
            instructionList.add(new JumpInsnNode(Opcodes.IFNE, labelNode));
            instructionList.add(new TypeInsnNode(Opcodes.NEW, "com/dynatrace/android/compose/TriToggleableO2vRcR0ComposeCallback"));
            instructionList.add(new InsnNode(Opcodes.DUP));
            instructionList.add(new VarInsnNode(Opcodes.ALOAD, 6));
            instructionList.add(new VarInsnNode(Opcodes.ALOAD, 1));
            instructionList.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "com/dynatrace/android/compose/TriToggleableO2vRcR0ComposeCallback", "<init>", "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/state/ToggleableState;)V", false));
            // NEW, DUP and the constructor leave one reference, which overwrites slot 6. Slot 1
            // must hold a ToggleableState for the descriptor to verify.
            instructionList.add(new VarInsnNode(Opcodes.ASTORE, 6));
            instructionList.add(labelNode);
        });
    }
}
