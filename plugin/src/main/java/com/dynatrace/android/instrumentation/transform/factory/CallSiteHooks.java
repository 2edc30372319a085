package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensorImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Sensors shared by the factories: call sites replaced by a static hook, or a static hook called
 * with the receiver (or receiver and argument) of a call, and listener methods wrapped by an
 * enter and an exit hook.
 */
public final class CallSiteHooks {

    public static final String CALLBACK = "com/dynatrace/android/callback/Callback";
    public static final String INSTRUMENTOR_API = "com/dynatrace/android/internal/api/InstrumentorApi";

    /**
     * Locals below this slot are left alone when a call's arguments are parked, so that the
     * parameters of the method (which the instructions may never load) are never overwritten.
     */
    private static final int MIN_FREE_LOCAL = 128;

    private CallSiteHooks() {
    }

    public static MethodInstruction hook(String owner, String name, String desc) {
        return MethodInstruction.createStaticMethodInstruction(owner, name, desc);
    }

    /**
     * Replaces an instance call by a static call that takes the receiver as its first argument.
     */
    public static InstructionSensor replace(String name, String desc, String hookOwner, String hookName, String hookDesc) {
        return new ReplaceInstructionSensor(MethodInstruction.createPublicMethodInstruction("", name, desc),
                hook(hookOwner, hookName, hookDesc));
    }

    /**
     * Calls the hook with the receiver and the single argument of the call, before the call
     * itself.
     */
    public static InstructionSensor withReceiverAndArgument(String name, String desc, MethodInstruction hook) {
        return new InstructionSensorImpl((owner, n, d) -> n.equals(name) && d.equals(desc), (instructions, node) -> {
            InsnList list = new InsnList();
            list.add(new InsnNode(Opcodes.DUP2));
            addCall(list, hook);
            instructions.insertBefore(node, list);
        });
    }

    /**
     * Calls the hook with the receiver of the call, before or after the call. The arguments of the
     * call are parked in fresh locals while the receiver is copied.
     */
    public static InstructionSensor withReceiver(String name, String desc, MethodInstruction hook, boolean after) {
        return new InstructionSensorImpl((owner, n, d) -> n.equals(name) && d.equals(desc), (instructions, node) -> {
            Type[] arguments = Type.getArgumentTypes(desc);
            int[] slots = new int[arguments.length];
            int next = freeLocal(instructions);
            for (int i = 0; i < arguments.length; i++) {
                slots[i] = next;
                next += arguments[i].getSize();
            }
            InsnList before = new InsnList();
            for (int i = arguments.length - 1; i >= 0; i--) {
                before.add(new VarInsnNode(arguments[i].getOpcode(Opcodes.ISTORE), slots[i]));
            }
            before.add(new InsnNode(Opcodes.DUP));
            if (!after) {
                addCall(before, hook);
            }
            for (int i = 0; i < arguments.length; i++) {
                before.add(new VarInsnNode(arguments[i].getOpcode(Opcodes.ILOAD), slots[i]));
            }
            instructions.insertBefore(node, before);
            if (after) {
                InsnList afterCall = new InsnList();
                // the receiver copy lies under the result of the call
                Type returnType = Type.getReturnType(desc);
                if (returnType.getSize() == 1) {
                    afterCall.add(new InsnNode(Opcodes.SWAP));
                } else if (returnType.getSize() == 2) {
                    afterCall.add(new InsnNode(Opcodes.DUP2_X1));
                    afterCall.add(new InsnNode(Opcodes.POP2));
                }
                addCall(afterCall, hook);
                instructions.insert(node, afterCall);
            }
        });
    }

    /**
     * Calls the hook and drops its result, if it has one.
     */
    private static void addCall(InsnList list, MethodInstruction hook) {
        list.add(Utils.generateMethodInstructionNode(hook));
        Type returnType = Type.getReturnType(hook.getDesc());
        if (returnType.getSize() == 1) {
            list.add(new InsnNode(Opcodes.POP));
        } else if (returnType.getSize() == 2) {
            list.add(new InsnNode(Opcodes.POP2));
        }
    }

    private static int freeLocal(InsnList instructions) {
        int free = MIN_FREE_LOCAL;
        for (AbstractInsnNode node : instructions) {
            if (node instanceof VarInsnNode) {
                free = Math.max(free, ((VarInsnNode) node).var + 2);
            } else if (node instanceof IincInsnNode) {
                free = Math.max(free, ((IincInsnNode) node).var + 1);
            }
        }
        return free;
    }

    /**
     * Calls enter with the given arguments at method start and exit before every return.
     */
    public static MethodTransformation enterExit(MethodInstruction enter, ParameterInstructionProvider arguments,
                                                 MethodInstruction exit) {
        MethodTransformation start = new StartMethodTransformation(enter, arguments);
        MethodTransformation end = new ExitMethodTransformation(exit, (instructions, index) -> { });
        return (methodNode, index) -> {
            start.transformMethod(methodNode, index);
            end.transformMethod(methodNode, index);
        };
    }

    /**
     * Loads the parameters at the given positions (0 = first parameter) of a method descriptor.
     */
    public static ParameterInstructionProvider parameters(String methodDesc, int... positions) {
        Type[] arguments = Type.getArgumentTypes(methodDesc);
        return (instructions, startParameterIndex) -> {
            for (int position : positions) {
                int slot = startParameterIndex;
                for (int i = 0; i < position; i++) {
                    slot += arguments[i].getSize();
                }
                instructions.add(new VarInsnNode(arguments[position].getOpcode(Opcodes.ILOAD), slot));
            }
        };
    }
}
