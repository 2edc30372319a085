package com.dynatrace.android.instrumentation.sensor.instruction;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;

/**
 * An instruction sensor made of a call matcher and a transformation.
 */
public class InstructionSensorImpl implements InstructionSensor {

    /**
     * Matches a call by owner (slash form), name and descriptor.
     */
    @FunctionalInterface
    public interface InstructionMatcher {
        boolean match(String owner, String name, String desc);
    }

    private final InstructionMatcher matcher;
    private final InstructionTransformation transformation;

    public InstructionSensorImpl(InstructionMatcher matcher, InstructionTransformation transformation) {
        this.matcher = matcher;
        this.transformation = transformation;
    }

    @Override
    public boolean matchInstruction(String owner, String name, String desc) {
        return matcher.match(owner, name, desc);
    }

    @Override
    public void transformInstruction(InsnList instructions, AbstractInsnNode node) {
        transformation.transform(instructions, node);
    }
}
