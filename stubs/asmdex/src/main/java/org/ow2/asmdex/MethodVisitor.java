/*
 * Stand-in for the asmdex library (org.ow2.asmdex), which no registry serves: only the members the
 * DEX tools call, reading and writing real DEX files with dexlib2.
 */
package org.ow2.asmdex;

/**
 * Visits one method; calls are forwarded to {@link #mv} when it is set.
 */
public abstract class MethodVisitor {

    protected final int api;
    protected MethodVisitor mv;

    public MethodVisitor(int api) {
        this(api, null);
    }

    public MethodVisitor(int api, MethodVisitor mv) {
        this.api = api;
        this.mv = mv;
    }

    /**
     * A const-string (0x1a) or const-string/jumbo (0x1b) instruction.
     */
    public void visitStringInsn(int opcode, int destinationRegister, String string) {
        if (mv != null) {
            mv.visitStringInsn(opcode, destinationRegister, string);
        }
    }

    public void visitEnd() {
        if (mv != null) {
            mv.visitEnd();
        }
    }
}
