package com.dynatrace.android.instrumentation.sensor.instruction;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;

/**
 * Changes the instructions around (or in place of) a matched call instruction.
 */
@FunctionalInterface
public interface InstructionTransformation {

    void transform(InsnList instructions, AbstractInsnNode node);
}
