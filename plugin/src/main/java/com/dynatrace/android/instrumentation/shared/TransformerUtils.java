package com.dynatrace.android.instrumentation.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableAnnotationNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Helpers to insert code into methods.
 */
public final class TransformerUtils {

    /**
     * Adds instructions to a new list. It is called once per insertion point, because an
     * instruction node can belong to only one list.
     */
    @FunctionalInterface
    public interface InstructionFactory {
        void create(InsnList instructions);
    }

    private TransformerUtils() {
    }

    /**
     * Inserts the instructions at method entry. In a constructor they go after the call of the super
     * (or other own) constructor, since this cannot be used before it.
     */
    public static void insertAtMethodStart(MethodNode methodNode, InstructionFactory factory) {
        InsnList insnList = new InsnList();
        factory.create(insnList);
        AbstractInsnNode constructorCall = "<init>".equals(methodNode.name) ? findThisInitialization(methodNode) : null;
        if (constructorCall != null) {
            methodNode.instructions.insert(constructorCall, insnList);
        } else {
            methodNode.instructions.insert(insnList);
        }
    }

    /**
     * Inserts a fresh copy of the instructions before every return instruction.
     */
    public static void insertAtMethodExit(MethodNode methodNode, InstructionFactory factory) {
        List<AbstractInsnNode> returns = new ArrayList<>();
        for (AbstractInsnNode node : methodNode.instructions) {
            if (isReturnInstruction(node)) {
                returns.add(node);
            }
        }
        for (AbstractInsnNode node : returns) {
            InsnList insnList = new InsnList();
            factory.create(insnList);
            methodNode.instructions.insertBefore(node, insnList);
        }
    }

    /**
     * IRETURN, LRETURN, FRETURN, DRETURN, ARETURN or RETURN.
     */
    public static boolean isReturnInstruction(AbstractInsnNode node) {
        int opcode = node.getOpcode();
        return opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN;
    }

    /**
     * Finds the call in a constructor that initializes this (super(...) or this(...)): the first
     * INVOKESPECIAL of a constructor that does not belong to an object created with NEW before it.
     * Returns null when there is none (not a constructor).
     */
    public static AbstractInsnNode findThisInitialization(MethodNode methodNode) {
        if (!"<init>".equals(methodNode.name)) {
            return null;
        }
        int pendingNew = 0;
        for (AbstractInsnNode node : methodNode.instructions) {
            if (node.getOpcode() == Opcodes.NEW) {
                pendingNew++;
            } else if (node.getOpcode() == Opcodes.INVOKESPECIAL && "<init>".equals(((MethodInsnNode) node).name)) {
                if (pendingNew == 0) {
                    return node;
                }
                pendingNew--;
            }
        }
        return null;
    }

    /**
     * Drops the debug information, try-catch blocks and local variable annotations that refer to
     * labels no longer in the method, e.g. after a transformation replaced the whole body. Without
     * this, the method could not be written.
     */
    public static void removeDetachedReferences(MethodNode methodNode) {
        Set<AbstractInsnNode> present = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractInsnNode node : methodNode.instructions) {
            present.add(node);
        }
        if (methodNode.tryCatchBlocks != null) {
            methodNode.tryCatchBlocks.removeIf(block -> !present.contains(block.start)
                    || !present.contains(block.end) || !present.contains(block.handler));
        }
        if (methodNode.localVariables != null) {
            methodNode.localVariables.removeIf(variable -> !present.contains(variable.start) || !present.contains(variable.end));
        }
        removeDetachedAnnotations(methodNode.visibleLocalVariableAnnotations, present);
        removeDetachedAnnotations(methodNode.invisibleLocalVariableAnnotations, present);
    }

    private static void removeDetachedAnnotations(List<LocalVariableAnnotationNode> annotations,
                                                  Set<AbstractInsnNode> present) {
        if (annotations != null) {
            annotations.removeIf(annotation -> !allPresent(annotation.start, present) || !allPresent(annotation.end, present));
        }
    }

    private static boolean allPresent(List<LabelNode> labels, Set<AbstractInsnNode> present) {
        return labels.stream().allMatch(present::contains);
    }
}
