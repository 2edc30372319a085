/*
 * Wraps a Checkbox lambda instance in a callback by rewriting the bytecode around its
 * construction. The constructor uses the material marker to choose both the lambda class to look
 * for and the callback class. transformMethod puts NEW and DUP of the callback before the lambda's
 * NEW, and a callback constructor call after the lambda's <init>. As a result, the callback takes
 * the lambda's place on the stack.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterialVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

public class ComposeCheckboxTransformation implements MethodTransformation {

    /**
     * Internal name matched against NEW operands and <init> owners.
     */
    private final String instrumentedClassInstruction;
    /**
     * Internal name of the wrapper class created around each match.
     */
    private final String checkBoxCallback;

    /**
     * Any marker other than V1_7 or V1_8 selects the $2$1 lambda and the toggleable wrapper; both
     * wrappers are constructed with the same descriptor.
     */
    public ComposeCheckboxTransformation(ComposeMaterialVersion materialVersion) {
        // 1.7 and 1.8 use the CheckBoxComposeCallback_1_7 callback, other versions the wrapping toggleable callback
        if (materialVersion == ComposeMaterialVersion.V1_7 || materialVersion == ComposeMaterialVersion.V1_8) {
            instrumentedClassInstruction = "androidx/compose/material/CheckboxKt$Checkbox$1$1";
            checkBoxCallback = "com/dynatrace/android/compose/CheckBoxComposeCallback_1_7";
        } else {
            instrumentedClassInstruction = "androidx/compose/material/CheckboxKt$Checkbox$2$1";
            checkBoxCallback = "com/dynatrace/android/compose/WrappingToggleableComposeCallback";
        }
    }

    /**
     * The instance of the instrumented class is wrapped in a new callback.
     * before:
     *   new CheckboxKt$Checkbox$...(...)
     * after:
     *   new <checkBoxCallback>(new CheckboxKt$Checkbox$...(...), onCheckedChange, checkedState)
     */
    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        InsnList instructions = methodNode.instructions;

        // insert before
        for (AbstractInsnNode insnNode : instructions) {
            // Built fresh for each node; at most one of the two tests below can match a given
            // node.
            InsnList newInstr = new InsnList();
            // NEW
            if (insnNode instanceof TypeInsnNode && insnNode.getOpcode() == Opcodes.NEW && ((TypeInsnNode) insnNode).desc.equals(instrumentedClassInstruction)) {
                newInstr.add(new TypeInsnNode(Opcodes.NEW, checkBoxCallback));
                newInstr.add(new InsnNode(Opcodes.DUP));
                instructions.insertBefore(insnNode, newInstr);
            }
            // Call to init (<init>)
            // insert right after to place on stack after NEW
            if (insnNode instanceof MethodInsnNode && insnNode.getOpcode() == Opcodes.INVOKESPECIAL && ((MethodInsnNode) insnNode).name.equals("<init>")
                    && (((MethodInsnNode) insnNode).owner.equals(instrumentedClassInstruction))) {
                // The stack before this is wrapper, wrapper, lambda. With these two arguments, the
                // wrapper <init> consumes everything but the first wrapper, which is left where
                // the lambda was.
                newInstr.add(new VarInsnNode(Opcodes.ALOAD, 1)); // Load onCheckedChange argument
                newInstr.add(new VarInsnNode(Opcodes.ILOAD, 0)); // Load checkedState argument
                // <init> constructor
                newInstr.add(new MethodInsnNode(INVOKESPECIAL, checkBoxCallback, "<init>",
                        "(Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;Z)V"));
                // The inserted nodes name the wrapper class, so even if the loop reaches them,
                // they never match either test.
                instructions.insert(insnNode, newInstr);
            }
        }
    }
}
