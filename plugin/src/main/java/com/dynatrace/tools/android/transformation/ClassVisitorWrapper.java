package com.dynatrace.tools.android.transformation;

import com.dynatrace.android.instrumentation.Instrumentor;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.tree.ClassNode;

/**
 * Collects the visited class into a ClassNode, lets the instrumentor change it and then replays
 * the result into the next visitor.
 */
public class ClassVisitorWrapper extends ClassVisitor {

    private final ClassVisitor next;
    private final Instrumentor instrumentor;

    public ClassVisitorWrapper(int api, ClassVisitor next, Instrumentor instrumentor) {
        super(api, new ClassNode(api));
        this.next = next;
        this.instrumentor = instrumentor;
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
        ClassNode classNode = (ClassNode) cv;
        instrumentor.transform(classNode);
        classNode.accept(next);
    }
}
