package com.dynatrace.android.instrumentation.sensor.instruction;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;

/**
 * Rewrites method call sites. The sensor group it belongs to matches the owner class of the call;
 * the sensor itself matches the call.
 */
public interface InstructionSensor {

    /**
     * @param owner owner of the called method, in slash form
     * @param name  name of the called method
     * @param desc  descriptor of the called method
     */
    boolean matchInstruction(String owner, String name, String desc);

    /**
     * @param instructions the instructions of the method that holds the call
     * @param node         the matched call instruction
     */
    void transformInstruction(InsnList instructions, AbstractInsnNode node);
}
