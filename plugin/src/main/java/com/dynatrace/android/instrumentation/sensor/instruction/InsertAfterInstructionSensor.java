/*
 * Builds an instruction sensor that selects method-call instructions by name, or by name and
 * descriptor, and places factory-built bytecode after each one selected. Each constructor turns
 * its arguments into a predicate over owner, name and descriptor, which goes to the superclass
 * with the transformation from convert; the owner is never checked.
 */
package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import java.lang.reflect.Method;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;

public class InsertAfterInstructionSensor extends InstructionSensorImpl {

    public InsertAfterInstructionSensor(String methodName, TransformerUtils.InstructionFactory insnFactory) {
        // Matches every overload with this name, whatever its descriptor.
        super((owner,name,desc) -> name.equals(methodName), convert(insnFactory));
    }

    public InsertAfterInstructionSensor(String methodName, String methodDesc, TransformerUtils.InstructionFactory insnFactory) {
        super((owner,name,desc) -> name.equals(methodName) && desc.equals(methodDesc), convert(insnFactory));
    }

    public InsertAfterInstructionSensor(Method method, TransformerUtils.InstructionFactory insnFactory) {
        // Type.getType(Method) gives the JVM descriptor, so a method taking an int and returning
        // String yields "(I)Ljava/lang/String;".
        this(method.getName(), Type.getType(method).getDescriptor(), insnFactory);
    }

    public InsertAfterInstructionSensor(MethodInstruction methodInstruction, TransformerUtils.InstructionFactory insnFactory) {
        this(methodInstruction.getName(), methodInstruction.getDesc(), insnFactory);
    }

    // Inserts the instructions built by the factory right after the matched method call
    private static InstructionTransformation convert(TransformerUtils.InstructionFactory insnFactory) {
        return (instructions, node) -> {
            // A new list is built for each match because ASM's InsnList.insert moves the nodes out
            // of the source list, so a reused list would be empty after the first insertion.
            InsnList insnList = new InsnList();
            insnFactory.create(insnList);
            instructions.insert(node, insnList);
        };
    }

}
