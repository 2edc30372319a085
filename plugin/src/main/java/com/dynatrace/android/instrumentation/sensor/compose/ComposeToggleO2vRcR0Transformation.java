/*
 * Rewrites a method's bytecode so that each object built from ToggleableKt$toggleable$4$1 is
 * passed into a new WrappingToggleableComposeCallback, and the wrapper takes its place on the
 * operand stack. One pass over the instruction list makes both edits. At each matching NEW it puts
 * the wrapper's NEW and DUP in front. After each matching constructor call it loads two locals and
 * calls the wrapper's constructor. The edits only balance the stack if every NEW of the class is
 * followed by its own constructor call.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import java.util.Iterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeToggleO2vRcR0Transformation implements MethodTransformation {

    /**
     * Internal name of the class whose NEW instructions and constructor calls are matched.
     */
    private static final String INSTRUMENTED_CLASS_INSTRUCTION = "androidx/compose/foundation/selection/ToggleableKt$toggleable$4$1";

    /**
     * Internal name of the wrapper. It must have a constructor matching the descriptor used below.
     */
    private static final String TOGGLEABLE_CALLBACK = "com/dynatrace/android/compose/WrappingToggleableComposeCallback";

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {

        InsnList instructionList = methodNode.instructions;

        Iterator<AbstractInsnNode> instructionIterator = instructionList.iterator();
        while (instructionIterator.hasNext()) {
            AbstractInsnNode instruction = instructionIterator.next();

            if (instruction instanceof TypeInsnNode && instruction.getOpcode() == Opcodes.NEW && ((TypeInsnNode) instruction).desc.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {
                //insert NEW and DUP for the WrappingToggleableComposeCallback before the original NEW instruction
                InsnList replacementInstructionList = new InsnList();
                TypeInsnNode newInteractiveComposeCallbackInstruction = new TypeInsnNode(Opcodes.NEW, TOGGLEABLE_CALLBACK);
                replacementInstructionList.add(newInteractiveComposeCallbackInstruction);

                InsnNode duplicateInstruction = new InsnNode(Opcodes.DUP);
                replacementInstructionList.add(duplicateInstruction);

                // Putting the pair before the original NEW leaves the two wrapper references
                // beneath the original object. After the original constructor runs, the stack
                // holds wrapper, wrapper, original.
                instructionList.insertBefore(instruction, replacementInstructionList);
            }

            if (instruction instanceof MethodInsnNode && instruction.getOpcode() == Opcodes.INVOKESPECIAL && ((MethodInsnNode) instruction).name.equals("<init>") && ((MethodInsnNode) instruction).owner.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {
                //add second constructor call to create a WrappingToggleableComposeCallback.
                // This one has three parameters (the original callback, local variable 6 and the boolean parameter)
                InsnList replacementInstructionList = new InsnList();

                // Slot 6 is a fixed index, so the method must keep a Function1 there at this
                // point.
                VarInsnNode contextInstruction = new VarInsnNode(Opcodes.ALOAD, 6);
                replacementInstructionList.add(contextInstruction);

                // Slot 1 is read as an int, which matches the Z in the wrapper's descriptor.
                VarInsnNode booleanInstruction = new VarInsnNode(Opcodes.ILOAD, 1);
                replacementInstructionList.add(booleanInstruction);

                MethodInsnNode constructorInstruction = new MethodInsnNode(Opcodes.INVOKESPECIAL, TOGGLEABLE_CALLBACK,
                        "<init>", "(Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;Z)V", false);
                replacementInstructionList.add(constructorInstruction);

                // Stack trace: wrapper, wrapper, original, slot 6, flag. The wrapper's constructor
                // consumes the last four and leaves one wrapper reference where the original
                // stood. The inserted nodes never match either check, because their type is the
                // wrapper class.
                instructionList.insert(instruction, replacementInstructionList);
            }

        }
    }
}
