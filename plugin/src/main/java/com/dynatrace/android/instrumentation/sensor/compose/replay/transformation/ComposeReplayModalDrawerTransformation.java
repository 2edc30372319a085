/*
 * Rewrites a Compose Material modal drawer method so that the DrawerKt$ModalDrawer$1 object it
 * constructs is wrapped in a WrappingModalDrawerComposeCallback. transformMethod walks the
 * instructions once. It adds NEW/DUP of the callback before the lambda's NEW. After the lambda's
 * <init>, it loads local 2 and calls the callback's constructor, which leaves the wrapper on the
 * stack in place of the lambda. Only the callback's package depends on the Material version.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import java.util.Iterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeReplayModalDrawerTransformation implements MethodTransformation {

    /**
     * Unlike the bottom drawer's, this lambda name does not vary with the Material version.
     */
    private static final String INSTRUMENTED_CLASS_INSTRUCTION = "androidx/compose/material/DrawerKt$ModalDrawer$1";
    private final String modalDrawerCallback;

    public ComposeReplayModalDrawerTransformation(final ClassResolver classResolver) {
        modalDrawerCallback = ComposeMaterial.getVersionPackage(classResolver) + "/callback/WrappingModalDrawerComposeCallback";
    }

    /**
     * In the method referenced by <code>node</code>, WrappingModalDrawerComposeCallback is added.
     *
     * @param node        The {@link MethodNode} to instrument.
     * @param addedLocals Unused.
     */
    @Override
    public void transformMethod(final MethodNode node, final int addedLocals) {
        final InsnList instructions = node.instructions;
        final Iterator<AbstractInsnNode> iterator = instructions.iterator();
        while (iterator.hasNext()) {
            final AbstractInsnNode next = iterator.next();
            final InsnList addedInstructions = new InsnList();
            if (next instanceof TypeInsnNode
                    && next.getOpcode() == Opcodes.NEW
                    && ((TypeInsnNode) next).desc.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {
                // Add WrappingModalDrawerComposeCallback creation
                addedInstructions.add(new TypeInsnNode(Opcodes.NEW, modalDrawerCallback));
                // Leaves callback, callback on the stack beneath the lambda's own NEW/DUP, ready
                // for the constructor call inserted after the lambda's <init>.
                addedInstructions.add(new InsnNode(Opcodes.DUP));
                instructions.insertBefore(next, addedInstructions);
            }
            if (next instanceof MethodInsnNode
                    && next.getOpcode() == Opcodes.INVOKESPECIAL
                    && ((MethodInsnNode) next).name.equals("<init>")
                    && ((MethodInsnNode) next).owner.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {
                // Add WrappingModalDrawerComposeCallback init
                addedInstructions.add(new VarInsnNode(Opcodes.ALOAD, 2));
                // Consumes one callback, the constructed lambda (as Function3) and the state. The
                // other callback remains as the value the method goes on to use.
                addedInstructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                        modalDrawerCallback,
                        "<init>",
                        "(Lkotlin/jvm/functions/Function3;Landroidx/compose/material/DrawerState;)V"));
                instructions.insert(next, addedInstructions);
            }
        }
    }
}
