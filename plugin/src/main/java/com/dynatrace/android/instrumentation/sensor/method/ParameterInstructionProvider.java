package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Pushes the arguments of an injected call.
 */
@FunctionalInterface
public interface ParameterInstructionProvider {

    /**
     * @param instructions        the list to add the instructions to
     * @param startParameterIndex local variable slot of the method's first parameter
     */
    void addParameterInstructions(InsnList instructions, int startParameterIndex);

    /**
     * Loads the parameters of the given method descriptor in order, from the first parameter
     * slot on. A shorter descriptor than the method's own loads only the leading parameters.
     */
    static ParameterInstructionProvider withAllParameters(String methodDesc) {
        return (instructions, startParameterIndex) -> {
            int slot = startParameterIndex;
            for (Type type : Type.getArgumentTypes(methodDesc)) {
                instructions.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), slot));
                slot += type.getSize();
            }
        };
    }

    /**
     * Loads this.
     */
    static ParameterInstructionProvider withThis() {
        return (instructions, startParameterIndex) -> instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
    }

    /**
     * Loads the local at slot startParameterIndex + index with the given load opcode (e.g. ALOAD).
     */
    static ParameterInstructionProvider withCustomParameter(int loadOpcode, int index) {
        return (instructions, startParameterIndex) ->
                instructions.add(new VarInsnNode(loadOpcode, startParameterIndex + index));
    }
}
