package com.dynatrace.android.instrumentation.util;

import com.dynatrace.android.instrumentation.MethodInstruction;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Helpers to build bytecode.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * "java.net.URL" to "java/net/URL", the internal name form used in bytecode.
     */
    public static String dotToSlash(String className) {
        return className.replace('.', '/');
    }

    public static MethodInsnNode generateMethodInstructionNode(MethodInstruction methodInstruction) {
        return new MethodInsnNode(methodInstruction.getOpcode(), methodInstruction.getOwner(),
                methodInstruction.getName(), methodInstruction.getDesc(), methodInstruction.isInterface());
    }

    /**
     * Replaces the body of an int getter with "return value".
     */
    public static void replaceGetterInstructions(InsnList instructions, int value) {
        instructions.clear();
        instructions.add(pushInt(value));
        instructions.add(new InsnNode(Opcodes.IRETURN));
    }

    /**
     * Replaces the body of a boolean getter with "return value".
     */
    public static void replaceGetterInstructions(InsnList instructions, boolean value) {
        instructions.clear();
        instructions.add(new InsnNode(value ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        instructions.add(new InsnNode(Opcodes.IRETURN));
    }

    /**
     * Replaces the body of a String[] getter with one that returns a new array holding the values
     * (null gives a null result).
     */
    public static void replaceGetterInstructions(InsnList instructions, String[] values) {
        instructions.clear();
        if (values == null) {
            instructions.add(new InsnNode(Opcodes.ACONST_NULL));
        } else {
            instructions.add(pushInt(values.length));
            instructions.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/String"));
            for (int i = 0; i < values.length; i++) {
                instructions.add(new InsnNode(Opcodes.DUP));
                instructions.add(pushInt(i));
                instructions.add(values[i] == null ? new InsnNode(Opcodes.ACONST_NULL) : new LdcInsnNode(values[i]));
                instructions.add(new InsnNode(Opcodes.AASTORE));
            }
        }
        instructions.add(new InsnNode(Opcodes.ARETURN));
    }

    /**
     * Replaces the body of an enum getter with "return EnumClass.CONSTANT".
     *
     * @param enumInternalName the enum class in slash form
     * @param constantName     name of the enum constant
     */
    public static void replaceEnumGetterInstructions(InsnList instructions, String enumInternalName, String constantName) {
        instructions.clear();
        instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, enumInternalName, constantName, "L" + enumInternalName + ";"));
        instructions.add(new InsnNode(Opcodes.ARETURN));
    }

    private static AbstractInsnNode pushInt(int value) {
        if (value >= -1 && value <= 5) {
            return new InsnNode(Opcodes.ICONST_0 + value);
        }
        if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            return new IntInsnNode(Opcodes.BIPUSH, value);
        }
        if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            return new IntInsnNode(Opcodes.SIPUSH, value);
        }
        return new LdcInsnNode(value);
    }
}
