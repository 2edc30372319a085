/*
 * Wraps each construction of ToggleableKt$toggleable$4$1 in the target method inside a
 * WrappingToggleableComposeCallback. A new wrapper and a duplicate of it are pushed before the
 * original NEW. After the original constructor call, local 0 (a Modifier) and the int in local 1
 * (a boolean) are loaded and the wrapper's constructor is called. The result is that one wrapper
 * holding the original object replaces it on the stack. The wrapper constructor takes a Function0
 * first, so the wrapped class must fit Function0.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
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

public class ComposeToggleableTransformation implements MethodTransformation {

    private static final String INSTRUMENTED_CLASS_INSTRUCTION = "androidx/compose/foundation/selection/ToggleableKt$toggleable$4$1";

    private final String toggleableCallback;

    public ComposeToggleableTransformation(ClassResolver classResolver) {
        String composePackage = ComposeUi.getVersionPackage(classResolver);
        toggleableCallback =  composePackage + "/callback/WrappingToggleableComposeCallback";
    }

    @Override
    public void transformMethod(MethodNode mn, int maxStackIncrement) {
        InsnList list;
        InsnList instructions = mn.instructions;
        Iterator<AbstractInsnNode> iterator = instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode instruction = iterator.next();
            list = new InsnList();
            if (instruction instanceof TypeInsnNode && instruction.getOpcode() == Opcodes.NEW &&
                ((TypeInsnNode) instruction).desc.equals(INSTRUMENTED_CLASS_INSTRUCTION)
            ) {
                list.add(new TypeInsnNode(Opcodes.NEW, toggleableCallback));
                list.add(new InsnNode(Opcodes.DUP));
                // The stack becomes [W, W] before the original NEW, which keeps the wrapper
                // beneath the object being built.
                instructions.insertBefore(instruction, list);
            }
            if (
                instruction instanceof MethodInsnNode &&
                    instruction.getOpcode() == Opcodes.INVOKESPECIAL &&
                    ((MethodInsnNode)instruction).name.equals("<init>") &&
                    ((MethodInsnNode)instruction).owner.equals(INSTRUMENTED_CLASS_INSTRUCTION)
            ) {

                // Stack [W, W, X] plus the Modifier from local 0 and the boolean from local 1. The
                // (Function0, Modifier, boolean) constructor consumes all but one W.
                list.add(new VarInsnNode(Opcodes.ALOAD, 0));
                list.add(new VarInsnNode(Opcodes.ILOAD, 1));
                list.add(new MethodInsnNode(
                    Opcodes.INVOKESPECIAL,
                    toggleableCallback,
                    "<init>",
                    "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/Modifier;Z)V"
                ));

                // Placed after the original constructor, because X must be initialized before it
                // can be passed on.
                instructions.insert(instruction, list);
            }
        }
    }

}
