package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.util.Utils;

/**
 * Replaces a call by another call with the same stack effect, e.g. an instance call by a static
 * call that takes the receiver as its first argument. The call is matched by the name and
 * descriptor of the original; its owner is matched by the sensor group.
 */
public class ReplaceInstructionSensor extends InstructionSensorImpl {

    public ReplaceInstructionSensor(MethodInstruction original, MethodInstruction replacement) {
        super((owner, name, desc) -> name.equals(original.getName()) && desc.equals(original.getDesc()),
                (instructions, node) -> instructions.set(node, Utils.generateMethodInstructionNode(replacement)));
    }
}
