/*
 * Stand-in for the asmdex library (org.ow2.asmdex), which no registry serves: only the members the
 * DEX tools call, reading and writing real DEX files with dexlib2.
 */
package org.ow2.asmdex;

/**
 * Visits one class; calls are forwarded to {@link #cv} when it is set.
 */
public abstract class ClassVisitor {

    protected final int api;
    protected ClassVisitor cv;

    public ClassVisitor(int api) {
        this(api, null);
    }

    public ClassVisitor(int api, ClassVisitor cv) {
        this.api = api;
        this.cv = cv;
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String[] signature, String[] exceptions) {
        return cv != null ? cv.visitMethod(access, name, desc, signature, exceptions) : null;
    }

    public void visitEnd() {
        if (cv != null) {
            cv.visitEnd();
        }
    }
}
