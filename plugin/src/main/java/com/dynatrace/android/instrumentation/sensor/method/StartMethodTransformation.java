package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.tree.MethodNode;

/**
 * Calls the callback at method entry (in a constructor: after the super constructor call), with
 * the arguments the provider pushes. The callback must return void.
 */
public class StartMethodTransformation implements MethodTransformation {

    private final MethodInstruction callback;
    private final ParameterInstructionProvider parameterInstructionProvider;

    public StartMethodTransformation(MethodInstruction callback, ParameterInstructionProvider parameterInstructionProvider) {
        this.callback = callback;
        this.parameterInstructionProvider = parameterInstructionProvider;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            parameterInstructionProvider.addParameterInstructions(instructions, startParameterIndex);
            instructions.add(Utils.generateMethodInstructionNode(callback));
        });
    }
}
