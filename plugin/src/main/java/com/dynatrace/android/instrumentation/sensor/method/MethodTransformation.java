package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;

/**
 * Changes the code of one method. Extends Opcodes so that implementations can use the opcodes
 * without qualification.
 */
@FunctionalInterface
public interface MethodTransformation extends Opcodes {

    /**
     * @param methodNode          the method, changed in place
     * @param startParameterIndex local variable slot of the first parameter: 1 for instance
     *                            methods (slot 0 holds this), 0 for static methods
     */
    void transformMethod(MethodNode methodNode, int startParameterIndex);
}
