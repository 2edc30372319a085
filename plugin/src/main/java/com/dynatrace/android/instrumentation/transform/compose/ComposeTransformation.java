package com.dynatrace.android.instrumentation.transform.compose;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * A transformation of one exactly named class (typically a Compose library class): it may change
 * the class as a whole (e.g. add a method) and then each of its methods.
 */
public interface ComposeTransformation {

    /**
     * @param instrumentationClass dotted name of the class being instrumented
     */
    boolean exactClassForInstrumentation(String instrumentationClass);

    /**
     * Runs once per matched class, before transformMethod.
     *
     * @return true if the class was changed
     */
    default boolean transformClass(ClassNode node) {
        return false;
    }

    /**
     * Runs for every method with code of the matched class (including methods added by
     * transformClass) that is not excluded.
     *
     * @return true if the method was changed
     */
    boolean transformMethod(MethodNode node);
}
