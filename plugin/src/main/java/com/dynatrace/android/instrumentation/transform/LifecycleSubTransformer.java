/*
 * Matches each group of mandatory method sensors against a class that is not an interface, then
 * gives each sensor's target method to that sensor. The class's own method is looked up by name
 * and descriptor, or synthesized and appended when it is missing. An existing method without code,
 * or one the exclusion manager rejects, is skipped, but a synthesized method is never checked for
 * exclusion. Detached references are removed after every single sensor run. The result is true as
 * soon as any sensor has transformed a method.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Applies mandatory method sensors to the classes (not interfaces) their groups match. A method
 * the class does not declare is added first: an instance method that calls the super class
 * implementation with the same arguments and returns its result (a static one returns the
 * default value of its return type). So a lifecycle callback such as Activity.onCreate can be
 * hooked in every subclass, whether it overrides the callback or not.
 */
public class LifecycleSubTransformer implements SubTransformer {

    /**
     * Groups are visited in list order, and each sensor names its one target method through
     * getMethodInfo.
     */
    private final List<SensorGroup<MandatoryMethodSensor>> methodSensors;

    /**
     * The name argument is ignored, and the list is kept by reference.
     */
    public LifecycleSubTransformer(String name, List<SensorGroup<MandatoryMethodSensor>> methodSensors) {
        this.methodSensors = methodSensors;
    }

    @Override
    public boolean transform(ClassNode classNode, ClassInfo classInfo, ExclusionManager exclusionManager) {
        // Interfaces are returned unchanged: nothing is synthesized into them, and their declared
        // methods are not transformed either.
        if ((classNode.access & Opcodes.ACC_INTERFACE) != 0) {
            return false;
        }
        boolean changed = false;
        for (SensorGroup<MandatoryMethodSensor> group : methodSensors) {
            if (!group.matchClass(classInfo)) {
                continue;
            }
            for (MandatoryMethodSensor sensor : group.getSensors()) {
                MethodInfo methodInfo = sensor.getMethodInfo();
                // Takes the first method in declaration order that methodInfo.matches accepts, or
                // null if there is none.
                MethodNode methodNode = findMethod(classNode, methodInfo);
                if (methodNode == null) {
                    methodNode = createSuperCall(classNode, methodInfo);
                    // Appending makes the new method visible to findMethod, so a later sensor that
                    // targets the same method transforms this method again instead of creating a
                    // second one.
                    classNode.methods.add(methodNode);
                } else if (methodNode.instructions.size() == 0
                        || exclusionManager.isMethodExcluded(classInfo.getName(), methodNode.name, methodNode.desc)) {
                    // A method that is declared abstract or native (no instructions), or that is
                    // excluded, is left alone; only a freshly created method skips these checks.
                    continue;
                }
                // The parameter start slot is 0 for a static method and 1 otherwise, because slot
                // 0 holds this.
                sensor.transformMethod(methodNode, DefaultSubTransformer.startParameterIndex(methodNode.access));
                TransformerUtils.removeDetachedReferences(methodNode);
                changed = true;
            }
        }
        return changed;
    }

    private static MethodNode findMethod(ClassNode classNode, MethodInfo methodInfo) {
        for (MethodNode methodNode : classNode.methods) {
            if (methodInfo.matches(methodNode.name, methodNode.desc)) {
                return methodNode;
            }
        }
        return null;
    }

    private static MethodNode createSuperCall(ClassNode classNode, MethodInfo methodInfo) {
        // The new method has a body, so the abstract and native flags are cleared while the other
        // flags are kept; for example, public abstract becomes public.
        int access = methodInfo.getAccess() & ~(Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE);
        MethodNode methodNode = new MethodNode(Opcodes.ASM9, access, methodInfo.getName(), methodInfo.getDesc(),
                methodInfo.getSignature(), methodInfo.getExceptions().toArray(new String[0]));
        Type returnType = Type.getReturnType(methodInfo.getDesc());
        int slots = 0;
        if ((access & Opcodes.ACC_STATIC) == 0) {
            methodNode.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            slots = 1;
            for (Type argument : Type.getArgumentTypes(methodInfo.getDesc())) {
                // Each argument is loaded with the opcode for its type from the next slot. For the
                // descriptor (Landroid/os/Bundle;J)V this gives ALOAD 0, ALOAD 1, LLOAD 2, and
                // slots ends at 4.
                methodNode.instructions.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slots));
                slots += argument.getSize();
            }
            // INVOKESPECIAL on the direct super class is resolved by the JVM upward through the
            // hierarchy if that class does not declare the method itself.
            methodNode.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, classNode.superName,
                    methodInfo.getName(), methodInfo.getDesc(), false));
        } else {
            slots = Type.getArgumentsAndReturnSizes(methodInfo.getDesc()) >> 2;
            pushDefaultValue(methodNode, returnType);
        }
        // The opcode is adapted to the return type: VOID gives RETURN, J gives LRETURN, and an
        // object gives ARETURN.
        methodNode.instructions.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
        methodNode.maxLocals = slots;
        // The stack peaks either with this and all arguments loaded, or with the result; ()J has
        // slots 1 but needs 2.
        methodNode.maxStack = Math.max(slots, returnType.getSize());
        return methodNode;
    }

    private static void pushDefaultValue(MethodNode methodNode, Type type) {
        // VOID pushes nothing, to match RETURN. Every remaining sort (boolean, byte, char, short,
        // int) takes one int slot, so ICONST_0 covers all of them, and the double 0.0 is pushed as
        // a constant.
        switch (type.getSort()) {
            case Type.VOID:
                break;
            case Type.OBJECT:
            case Type.ARRAY:
                methodNode.instructions.add(new InsnNode(Opcodes.ACONST_NULL));
                break;
            case Type.LONG:
                methodNode.instructions.add(new InsnNode(Opcodes.LCONST_0));
                break;
            case Type.FLOAT:
                methodNode.instructions.add(new InsnNode(Opcodes.FCONST_0));
                break;
            case Type.DOUBLE:
                methodNode.instructions.add(new LdcInsnNode(0d));
                break;
            default:
                methodNode.instructions.add(new InsnNode(Opcodes.ICONST_0));
        }
    }
}
