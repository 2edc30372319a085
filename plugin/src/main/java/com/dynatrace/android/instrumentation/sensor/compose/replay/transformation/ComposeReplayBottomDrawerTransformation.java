/*
 * Rewrites a Compose Material bottom drawer method so that the lambda object it constructs is
 * wrapped in a WrappingBottomDrawerComposeCallback. The constructor picks the lambda class name
 * from the detected Material version and builds the callback name from the version package.
 * transformMethod then scans the instructions once: it puts NEW/DUP of the callback ahead of the
 * lambda's NEW, and the callback's constructor call right after the lambda's <init>. Each site
 * needs both insertions, because the first leaves two callback references on the stack that only
 * the second consumes.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterialVersion;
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

public class ComposeReplayBottomDrawerTransformation implements MethodTransformation {
    /**
     * Internal name of the synthetic class whose construction gets wrapped. It is resolved once
     * per instance, so every instruction is compared against the same name.
     */
    private final String instrumentedClass;
    private final String drawerCallback;

    public ComposeReplayBottomDrawerTransformation(final ClassResolver classResolver) {
        instrumentedClass = "androidx/compose/material/DrawerKt$" + getBottomDrawerVersion(classResolver);
        drawerCallback = ComposeMaterial.getVersionPackage(classResolver) + "/callback/WrappingBottomDrawerComposeCallback";
    }

    private String getBottomDrawerVersion(final ClassResolver classResolver) {
        final ComposeMaterialVersion version = ComposeMaterial.getVersion(classResolver);
        // Material V1_4 and V1_7 name the lambda BottomDrawer$1. Any other value falls through to
        // BottomDrawer$2.
        if (version == ComposeMaterialVersion.V1_4 || version == ComposeMaterialVersion.V1_7) {
            return "BottomDrawer$1";
        }
        return "BottomDrawer$2";
    }

    /**
     * In the method referenced by <code>node</code>, WrappingBottomDrawerComposeCallback is added.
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
                    && ((TypeInsnNode) next).desc.equals(instrumentedClass)) {
                // Add WrappingBottomDrawerComposeCallback creation
                addedInstructions.add(new TypeInsnNode(Opcodes.NEW, drawerCallback));
                // The stack now holds callback, callback. The original NEW and DUP of the lambda
                // follow, so after the lambda's constructor the stack is callback, callback,
                // lambda.
                addedInstructions.add(new InsnNode(Opcodes.DUP));
                instructions.insertBefore(next, addedInstructions);
            }
            if (next instanceof MethodInsnNode
                    && next.getOpcode() == Opcodes.INVOKESPECIAL
                    && ((MethodInsnNode) next).name.equals("<init>")
                    && ((MethodInsnNode) next).owner.equals(instrumentedClass)) {
                // Add WrappingBottomDrawerComposeCallback init
                addedInstructions.add(new VarInsnNode(Opcodes.ALOAD, 2));
                // The call consumes one callback, the lambda (as Function3) and the state. The
                // remaining callback takes the lambda's place, so code that used the lambda now
                // receives the wrapper.
                addedInstructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                        drawerCallback,
                        "<init>",
                        "(Lkotlin/jvm/functions/Function3;Landroidx/compose/material/BottomDrawerState;)V"));
                // The list is placed directly after the lambda's <init>. The inserted nodes name
                // the callback class, so neither check matches them as the loop continues.
                instructions.insert(next, addedInstructions);
            }
        }
    }
}
