package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.tree.MethodNode;

/**
 * Calls the callback before every return of the method (not when it ends with an exception), with
 * the arguments the provider pushes. The callback must return void.
 */
public class ExitMethodTransformation implements MethodTransformation {

    private final MethodInstruction callback;
    private final ParameterInstructionProvider parameterInstructionProvider;

    public ExitMethodTransformation(MethodInstruction callback, ParameterInstructionProvider parameterInstructionProvider) {
        this.callback = callback;
        this.parameterInstructionProvider = parameterInstructionProvider;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodExit(methodNode, instructions -> {
            parameterInstructionProvider.addParameterInstructions(instructions, startParameterIndex);
            instructions.add(Utils.generateMethodInstructionNode(callback));
        });
    }
}
