package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Applies instruction sensors and method sensors to every method with code that is not excluded.
 * <ul>
 * <li>Instruction sensors rewrite call sites: an instruction sensor group is matched against the
 * owner class of each method call, then the first sensor of the first matching group that matches
 * the call transforms it. Calls of a super class implementation (INVOKESPECIAL other than a
 * constructor) and the super/this constructor call of a constructor are never offered.</li>
 * <li>Method sensors of the groups that match the class transform the methods they match. They run
 * after the call sites were rewritten, so the code they add is not rewritten again.</li>
 * </ul>
 */
public class DefaultSubTransformer implements SubTransformer {

    private final List<SensorGroup<InstructionSensor>> instructionSensors;
    private final List<SensorGroup<MethodSensor>> methodSensors;
    private final ClassResolver classResolver;
    private final Map<String, ClassInfo> owners = new HashMap<>();

    public DefaultSubTransformer(String name, List<SensorGroup<InstructionSensor>> instructionSensors,
                                 List<SensorGroup<MethodSensor>> methodSensors, ClassResolver classResolver) {
        this.instructionSensors = instructionSensors;
        this.methodSensors = methodSensors;
        this.classResolver = classResolver;
    }

    @Override
    public boolean transform(ClassNode classNode, ClassInfo classInfo, ExclusionManager exclusionManager) {
        List<SensorGroup<MethodSensor>> matchingGroups = methodSensors.stream()
                .filter(group -> group.matchClass(classInfo))
                .collect(Collectors.toList());
        boolean changed = false;
        for (MethodNode methodNode : new ArrayList<>(classNode.methods)) {
            if (methodNode.instructions.size() == 0
                    || exclusionManager.isMethodExcluded(classInfo.getName(), methodNode.name, methodNode.desc)) {
                continue;
            }
            if (!instructionSensors.isEmpty()) {
                changed |= transformCallSites(methodNode);
            }
            changed |= applyMethodSensors(classInfo, methodNode, matchingGroups);
        }
        return changed;
    }

    private boolean transformCallSites(MethodNode methodNode) {
        boolean changed = false;
        AbstractInsnNode thisInitialization = TransformerUtils.findThisInitialization(methodNode);
        for (AbstractInsnNode node : methodNode.instructions.toArray()) {
            if (!(node instanceof MethodInsnNode) || node == thisInitialization) {
                continue;
            }
            MethodInsnNode call = (MethodInsnNode) node;
            if (call.getOpcode() == Opcodes.INVOKESPECIAL && !"<init>".equals(call.name)) {
                continue;
            }
            changed |= transformCallSite(methodNode, call);
        }
        return changed;
    }

    private boolean transformCallSite(MethodNode methodNode, MethodInsnNode call) {
        ClassInfo owner = resolveOwner(call.owner);
        for (SensorGroup<InstructionSensor> group : instructionSensors) {
            if (!group.matchClass(owner)) {
                continue;
            }
            for (InstructionSensor sensor : group.getSensors()) {
                if (sensor.matchInstruction(call.owner, call.name, call.desc)) {
                    sensor.transformInstruction(methodNode.instructions, call);
                    return true;
                }
            }
        }
        return false;
    }

    private ClassInfo resolveOwner(String internalName) {
        return owners.computeIfAbsent(internalName,
                owner -> classResolver.resolveClass(Type.getObjectType(owner).getClassName()));
    }

    private static boolean applyMethodSensors(ClassInfo classInfo, MethodNode methodNode,
                                              List<SensorGroup<MethodSensor>> groups) {
        boolean changed = false;
        boolean isLambda = methodNode.name.startsWith("lambda$");
        for (SensorGroup<MethodSensor> group : groups) {
            for (MethodSensor sensor : group.getSensors()) {
                if (sensor.matchMethod(classInfo, methodNode.name, methodNode.desc, isLambda)) {
                    sensor.transformMethod(methodNode, startParameterIndex(methodNode.access));
                    TransformerUtils.removeDetachedReferences(methodNode);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Slot of the first parameter: 0 for static methods, 1 otherwise (slot 0 holds this).
     */
    static int startParameterIndex(int access) {
        return (access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
    }
}
