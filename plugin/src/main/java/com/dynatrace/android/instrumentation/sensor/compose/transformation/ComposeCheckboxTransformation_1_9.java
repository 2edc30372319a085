/*
 * Wraps the Function0 produced by an invokedynamic "invoke" in CheckBoxComposeCallback_1_7. The
 * wrapper's NEW and DUP go right after the ISTORE into slot 19, and its constructor call goes
 * right after the invokedynamic, so the wrapper replaces the Function0 on the stack. This relies
 * on that store coming before the invokedynamic.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

public class ComposeCheckboxTransformation_1_9 implements MethodTransformation {

    /**
     * The Function0 created by the invokedynamic "invoke" call is wrapped in a new callback.
     * before:
     *   onValueChange = <invokedynamic invoke(onCheckedChange, checked)>
     * after:
     *   onValueChange = new CheckBoxComposeCallback_1_7(<invokedynamic invoke(onCheckedChange, checked)>, onCheckedChange, checked);
     */
    @SuppressWarnings("unchecked")
    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        InsnList instructions = methodNode.instructions;

        // insert before
        for (AbstractInsnNode insnNode : instructions) {
            InsnList newInstr = new InsnList();
            String checkBoxCallback = "com/dynatrace/android/compose/CheckBoxComposeCallback_1_7";

            // both the store opcode and the variable index are matched
            if (insnNode instanceof VarInsnNode
                    && insnNode.getOpcode() == Opcodes.ISTORE
                    && ((VarInsnNode) insnNode).var == 19) {
                // Inserted after the store so the wrapper references sit beneath the Function0
                // that the invokedynamic pushes later.
                newInstr.add(new TypeInsnNode(Opcodes.NEW, checkBoxCallback)); // CheckBoxComposeCallback_1_7
                newInstr.add(new InsnNode(Opcodes.DUP));
                instructions.insert(insnNode, newInstr);
            }

            if (insnNode instanceof InvokeDynamicInsnNode
                    && ((InvokeDynamicInsnNode) insnNode).name.equals("invoke")
                    && ((InvokeDynamicInsnNode) insnNode).desc.equals("(Lkotlin/jvm/functions/Function1;Z)Lkotlin/jvm/functions/Function0;")) {
                // The stack is wrapper, wrapper, Function0. These two arguments complete the
                // (Function0, Function1, boolean) descriptor, and <init> leaves one wrapper.
                newInstr.add(new VarInsnNode(Opcodes.ALOAD, 1)); // Load onCheckedChange argument
                newInstr.add(new VarInsnNode(Opcodes.ILOAD, 0)); // Load checkedState argument
                // <init> constructor
                newInstr.add(new MethodInsnNode(INVOKESPECIAL, checkBoxCallback, "<init>",
                        "(Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;Z)V"));
                // The inserted nodes are neither an ISTORE nor an invokedynamic, so the loop never
                // matches them.
                instructions.insert(insnNode, newInstr);
            }
        }
    }
}
