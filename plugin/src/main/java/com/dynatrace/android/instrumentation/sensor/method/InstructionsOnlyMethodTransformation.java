/*
 * Throws away a method's existing body and rebuilds it from whatever instructions the
 * ParameterInstructionProvider writes, passing the start parameter index on unchanged so the
 * provider can address the method's parameters.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.tree.MethodNode;

public class InstructionsOnlyMethodTransformation implements MethodTransformation {

    private final ParameterInstructionProvider paramInstrProvider;

    public InstructionsOnlyMethodTransformation(ParameterInstructionProvider paramInstrProvider) {
        this.paramInstrProvider = paramInstrProvider;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        methodNode.instructions.clear();
        paramInstrProvider.addParameterInstructions(methodNode.instructions, startParameterIndex);
    }
}
