/*
 * Wraps every construction of a given class in the target method inside a
 * WrappingBasicTextFieldComposeCallback. Before each NEW of that class it pushes a new wrapper and
 * a duplicate of it. After the class's constructor call it rewrites the Modifier in local 2 by
 * chaining a DTInputTextModifier onto it. It then calls the wrapper's constructor with the
 * just-built object and that Modifier, so the wrapper takes the object's place on the stack.
 * Callback and modifier names are built from the Compose version package returned by ComposeUi.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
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

public class ComposeReplayBasicTextFieldTransformation implements MethodTransformation {

    private final String basicTextFieldCallback;
    /**
     * Internal name of the class whose NEW and constructor call are matched.
     */
    private final String instrumentedClassInstruction;
    private final String composePackage;

    public ComposeReplayBasicTextFieldTransformation(ClassResolver classResolver, String instrumentedClass) {
        composePackage = ComposeUi.getVersionPackage(classResolver);
        basicTextFieldCallback = composePackage + "/callback/WrappingBasicTextFieldComposeCallback";
        instrumentedClassInstruction = instrumentedClass;
    }

    @Override
    public void transformMethod(MethodNode mn, int maxStackIncrement) {
        InsnList list;
        InsnList instructions = mn.instructions;
        Iterator<AbstractInsnNode> iterator = instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode instruction = iterator.next();
            // A fresh list is needed for each match, because an InsnList's nodes are moved into
            // the method when it is inserted.
            list = new InsnList();
            if (instruction instanceof TypeInsnNode && instruction.getOpcode() == Opcodes.NEW &&
                ((TypeInsnNode) instruction).desc.equals(instrumentedClassInstruction)
            ) {
                list.add(new TypeInsnNode(Opcodes.NEW, basicTextFieldCallback));
                list.add(new InsnNode(Opcodes.DUP));
                // Goes before the original NEW so the wrapper's two copies sit beneath the object
                // being built.
                instructions.insertBefore(instruction, list);
            }
            if (
                instruction instanceof MethodInsnNode &&
                    instruction.getOpcode() == Opcodes.INVOKESPECIAL &&
                    ((MethodInsnNode)instruction).name.equals("<init>") &&
                    ((MethodInsnNode)instruction).owner.equals(instrumentedClassInstruction)
            ) {
                // Stack trace: [W, W] after the inserted NEW/DUP, then [W, W, X] after X.<init>.
                // The modifier steps push and store back, leaving [W, W, X]. ALOAD 2 gives [W, W,
                // X, M], and the wrapper's constructor leaves [W]. X must therefore fit Function1.
                addCustomModifier(list);
                list.add(new VarInsnNode(Opcodes.ALOAD, 2));
                list.add(new MethodInsnNode(
                    Opcodes.INVOKESPECIAL,
                    basicTextFieldCallback,
                    "<init>",
                    "(Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;)V"
                ));

                // Inserted after the constructor call, because the wrapper can only take X once X
                // is initialized.
                instructions.insert(instruction, list);
            }
        }
    }

    /**
     * Replaces local 2 with local2.then(new DTInputTextModifier()); the stack is unchanged
     * afterwards. Assumes slot 2 holds a Modifier.
     */
    private void addCustomModifier(InsnList list) {
        list.add(new VarInsnNode(Opcodes.ALOAD, 2));
        list.add(new TypeInsnNode(Opcodes.NEW, composePackage + "/model/DTInputTextModifier"));
        list.add(new InsnNode(Opcodes.DUP));
        list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, composePackage + "/model/DTInputTextModifier", "<init>", "()V", false));
        list.add(new MethodInsnNode(
            Opcodes.INVOKEINTERFACE,
            "androidx/compose/ui/Modifier",
            "then",
            "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;",
            true
        ));
        list.add(new VarInsnNode(Opcodes.ASTORE, 2));
    }
    
}
