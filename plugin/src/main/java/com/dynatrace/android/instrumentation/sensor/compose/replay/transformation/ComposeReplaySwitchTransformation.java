/*
 * Rewrites a method so that each Modifier.Companion value that is read with GETSTATIC and stored
 * directly into a local is first chained with a DTCompoundModifier built from the constants 2 and
 * 100. Neighbouring instruction pairs are checked by index. On a match, the sequence from
 * addCustomModifier goes right after the read, turning Companion into Companion.then(modifier)
 * before the store. The modifier's package comes from the detected Compose UI version.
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
 * is extended with DTCompoundModifier before it is stored.
 */
public class ComposeReplaySwitchTransformation implements MethodTransformation {
    private final String composePackage;

    public ComposeReplaySwitchTransformation(final ClassResolver classResolver) {
        composePackage = ComposeUi.getVersionPackage(classResolver);
    }

    @Override
    public void transformMethod(final MethodNode node, final int addedLocals) {
        final InsnList instructions = node.instructions;
        int i = 0;
        // Each step reads instructions i and i + 1, hence the bound. size() is re-evaluated after
        // insertions, and an empty or one-instruction method is left as is.
        while (i < instructions.size() - 1) {
            final AbstractInsnNode insNode = instructions.get(i);
            final AbstractInsnNode nextInsNode = instructions.get(i + 1);
            if (isGetStaticModifierCompanionNode(insNode)
                    && isStoreNode(nextInsNode)) {
                final InsnList addedInstructions = new InsnList();
                addCustomModifier(addedInstructions);
                // Inserting between the read and the store stops the same pair from matching
                // again. The inserted nodes never satisfy the Companion check.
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
     * The Companion reference is on the stack when this sequence starts. NEW, DUP and the two int
     * constants feed the (II)V constructor. then consumes Companion plus the new modifier, leaving
     * the Modifier that the original ASTORE stores.
     */
    private void addCustomModifier(final InsnList addedInstructions) {
        final String DTCompoundModifier = composePackage + "/model/DTCompoundModifier";
        addedInstructions.add(new TypeInsnNode(Opcodes.NEW, DTCompoundModifier));
        addedInstructions.add(new InsnNode(Opcodes.DUP));
        // Unlike the checkbox and radio sequences, both constructor arguments here are literals
        // rather than a static field read.
        addedInstructions.add(new LdcInsnNode(2));
        addedInstructions.add(new LdcInsnNode(100));
        addedInstructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                DTCompoundModifier,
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
