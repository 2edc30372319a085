/*
 * Stand-in for the asmdex library (org.ow2.asmdex), which no registry serves: only the members the
 * DEX tools call, reading and writing real DEX files with dexlib2.
 */
package org.ow2.asmdex;

/**
 * Visits a DEX application; calls are forwarded to {@link #av} when it is set.
 */
public abstract class ApplicationVisitor {

    protected final int api;
    protected ApplicationVisitor av;

    public ApplicationVisitor(int api) {
        this(api, null);
    }

    public ApplicationVisitor(int api, ApplicationVisitor av) {
        this.api = api;
        this.av = av;
    }

    public void visit() {
        if (av != null) {
            av.visit();
        }
    }

    /**
     * @param name class type descriptor, e.g. {@code Lcom/x/A;}
     */
    public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
        return av != null ? av.visitClass(access, name, signature, superName, interfaces) : null;
    }

    public void visitEnd() {
        if (av != null) {
            av.visitEnd();
        }
    }
}
