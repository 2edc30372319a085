/*
 * Rewrites a method so that each Modifier.Companion value that is read with GETSTATIC and stored
 * straight into a local is first chained with a DTCompoundRadioModifier through Modifier.then.
 * transformMethod scans neighbouring instruction pairs by index, and addCustomModifier builds the
 * inserted sequence. That sequence takes the Companion reference and leaves the combined Modifier
 * for the original ASTORE. The modifier's package comes from the detected Compose UI version.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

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

/**
 * In the method referenced by <code>node</code>, Modifier.Companion
 * is extended with DTCompoundRadioModifier before it is stored.
 */
public class ComposeReplayRadioButtonTransformation implements MethodTransformation {
    private final String composePackage;

    public ComposeReplayRadioButtonTransformation(final ClassResolver classResolver) {
        composePackage = ComposeUi.getVersionPackage(classResolver);
    }

    @Override
    public void transformMethod(final MethodNode node, final int addedLocals) {
        final InsnList instructions = node.instructions;
        int i = 0;
        // The loop stops one short of the end because each step also reads the following
        // instruction, so lists with fewer than two instructions are left unchanged. size() is
        // read on every pass, so the bound includes nodes inserted earlier.
        while (i < instructions.size() - 1) {
            final AbstractInsnNode insNode = instructions.get(i);
            final AbstractInsnNode nextInsNode = instructions.get(i + 1);
            if (isGetStaticModifierCompanionNode(insNode)
                    && isStoreNode(nextInsNode)) {
                final InsnList addedInstructions = new InsnList();
                addCustomModifier(addedInstructions);
                // After the insertion, the Companion read is followed by NEW rather than ASTORE,
                // so the same pair cannot match twice. None of the inserted nodes passes the
                // Companion check, so the index walk simply moves past them.
                instructions.insert(insNode, addedInstructions);
            }
            i++;
        }
    }

    private boolean isGetStaticModifierCompanionNode(final AbstractInsnNode node) {
        return node instanceof FieldInsnNode
                && node.getOpcode() == Opcodes.GETSTATIC
                && ((FieldInsnNode) node).owner.equals("androidx/compose/ui/Modifier")
                && ((FieldInsnNode) node).name.equals("Companion");
    }

    private boolean isStoreNode(final AbstractInsnNode node) {
        return node instanceof VarInsnNode
                && node.getOpcode() == Opcodes.ASTORE;
    }

    /**
     * Emits new DTCompoundRadioModifier(3, RadioButtonKt.RadioAnimationDuration), then calls then
     * on the Companion reference already on the stack. The net stack effect is one Modifier in and
     * one Modifier out.
     */
    private void addCustomModifier(final InsnList addedInstructions) {
        final String DTCompoundRadioModifier = composePackage + "/model/DTCompoundRadioModifier";
        addedInstructions.add(new TypeInsnNode(Opcodes.NEW, DTCompoundRadioModifier));
        addedInstructions.add(new InsnNode(Opcodes.DUP));
        addedInstructions.add(new LdcInsnNode(3));
        addedInstructions.add(new FieldInsnNode(Opcodes.GETSTATIC,
                "androidx/compose/material/RadioButtonKt",
                "RadioAnimationDuration",
                "I"));
        addedInstructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                DTCompoundRadioModifier,
                "<init>",
                "(II)V",
                false));
        addedInstructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
                "androidx/compose/ui/Modifier",
                "then",
                "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;",
                true));
    }
}
