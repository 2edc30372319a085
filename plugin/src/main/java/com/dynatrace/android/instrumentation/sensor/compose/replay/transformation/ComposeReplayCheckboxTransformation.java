/*
 * Rewrites a Compose Material checkbox method so that the lambda it builds is wrapped in a
 * WrappingCheckboxComposeCallback. The callback also receives an extended modifier and the boolean
 * in local 0. A NEW/DUP of the callback goes before the lambda's NEW. After the lambda's <init>,
 * local 2 is replaced by itself chained with a DTCompoundModifier, and the callback constructor
 * then takes the lambda, that modifier and local 0. The lambda class name and the package prefix
 * both come from the detected Material version at construction.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterialVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import java.util.Iterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeReplayCheckboxTransformation implements MethodTransformation {
    private final String instrumentedClassInstruction;
    private final String checkboxCallback;
    /**
     * Version-specific package prefix shared by the callback name and the DTCompoundModifier name
     * built in addCustomModifier.
     */
    private final String composePackage;

    public ComposeReplayCheckboxTransformation(final ClassResolver classResolver) {
        final String composePackage = ComposeMaterial.getVersionPackage(classResolver);
        instrumentedClassInstruction = getInstrumentedClassInstruction(classResolver);
        checkboxCallback = composePackage + "/callback/WrappingCheckboxComposeCallback";
        this.composePackage = composePackage;
    }

    private String getInstrumentedClassInstruction(final ClassResolver classResolver) {
        final ComposeMaterialVersion version = ComposeMaterial.getVersion(classResolver);
        // V1_7 uses CheckboxKt$Checkbox$1$1; every other version uses CheckboxKt$Checkbox$2$1.
        return version == ComposeMaterialVersion.V1_7 ? "androidx/compose/material/CheckboxKt$Checkbox$1$1" : "androidx/compose/material/CheckboxKt$Checkbox$2$1";
    }

    /**
     * In the method referenced by <code>node</code>, WrappingCheckboxComposeCallback is added.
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
                    && ((TypeInsnNode) next).desc.equals(instrumentedClassInstruction)) {
                // Add WrappingCheckboxComposeCallback creation
                addedInstructions.add(new TypeInsnNode(Opcodes.NEW, checkboxCallback));
                addedInstructions.add(new InsnNode(Opcodes.DUP));
                instructions.insertBefore(next, addedInstructions);
            }
            if (next instanceof MethodInsnNode
                    && next.getOpcode() == Opcodes.INVOKESPECIAL
                    && ((MethodInsnNode) next).name.equals("<init>")
                    && ((MethodInsnNode) next).owner.equals(instrumentedClassInstruction)) {
                // Add WrappingCheckboxComposeCallback init
                addCustomModifier(addedInstructions);
                // Reloads local 2, which addCustomModifier has just overwritten, so the callback
                // gets the extended modifier. Any later read of local 2 in the method also sees
                // the extended value.
                addedInstructions.add(new VarInsnNode(Opcodes.ALOAD, 2));
                // Local 0 is passed as the boolean that ends the descriptor.
                addedInstructions.add(new VarInsnNode(Opcodes.ILOAD, 0));
                // The stack before this call is callback, callback, lambda, Modifier, int. The
                // call consumes everything but the first callback, which is left where the lambda
                // was.
                addedInstructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                        checkboxCallback,
                        "<init>",
                        "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/Modifier;Z)V"));
                instructions.insert(next, addedInstructions);
            }
        }
    }

    /**
     * Emits code equal to local2 = local2.then(new DTCompoundModifier(1,
     * CheckboxKt.CheckAnimationDuration)). The operand stack ends as it started, so the sequence
     * can sit between the lambda's <init> and the callback's arguments.
     */
    private void addCustomModifier(InsnList list) {
        list.add(new VarInsnNode(Opcodes.ALOAD, 2));
        final String DTCompoundModifier = composePackage + "/model/DTCompoundModifier";
        list.add(new TypeInsnNode(Opcodes.NEW, DTCompoundModifier));
        list.add(new InsnNode(Opcodes.DUP));
        list.add(new LdcInsnNode(1));
        list.add(new FieldInsnNode(Opcodes.GETSTATIC,
                "androidx/compose/material/CheckboxKt",
                "CheckAnimationDuration",
                "I"));
        list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                DTCompoundModifier,
                "<init>",
                "(II)V",
                false));
        list.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
                "androidx/compose/ui/Modifier",
                "then",
                "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;",
                true));
        // Storing back into local 2 is what makes the extended modifier visible to the ALOAD that
        // transformMethod adds next.
        list.add(new VarInsnNode(Opcodes.ASTORE, 2));
    }
}
