package com.dynatrace.android.instrumentation;

import org.objectweb.asm.Opcodes;

/**
 * A method call as it stands in bytecode: invoke opcode, owner (slash form), name and descriptor.
 * It is used both to recognize call sites and to emit calls (see Utils.generateMethodInstructionNode).
 */
public class MethodInstruction {

    private final int opcode;
    private final String owner;
    private final String name;
    private final String desc;
    private final boolean isInterface;

    public MethodInstruction(int opcode, String owner, String name, String desc, boolean isInterface) {
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.desc = desc;
        this.isInterface = isInterface;
    }

    /**
     * An INVOKESTATIC call on a class.
     */
    public static MethodInstruction createStaticMethodInstruction(String owner, String name, String desc) {
        return new MethodInstruction(Opcodes.INVOKESTATIC, owner, name, desc, false);
    }

    /**
     * An INVOKEVIRTUAL call of a public instance method of a class.
     */
    public static MethodInstruction createPublicMethodInstruction(String owner, String name, String desc) {
        return new MethodInstruction(Opcodes.INVOKEVIRTUAL, owner, name, desc, false);
    }

    public int getOpcode() {
        return opcode;
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isInterface() {
        return isInterface;
    }

    @Override
    public String toString() {
        return owner + "." + name + desc;
    }
}
