/*
 * At method start, replaces the Function0 in local 6 with a WrappingSelectableComposeCallback
 * built from it, the Modifier in local 0 and the boolean in local 1. The callback class name is a
 * fixed compose17 path and is not resolved from the Compose version.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeSelectableTransformation_1_7 implements MethodTransformation {

    private static final String SELECTABLE_CALLBACK = "com/dynatrace/android/internal/api/compose17/callback/WrappingSelectableComposeCallback";

    @Override
    public void transformMethod(MethodNode mn, int maxStackIncrement) {
        TransformerUtils.insertAtMethodStart(mn, list -> {
            list.add(new TypeInsnNode(Opcodes.NEW, SELECTABLE_CALLBACK));
            list.add(new InsnNode(Opcodes.DUP));

            // Constructor arguments in descriptor order: the original Function0 from slot 6, then
            // the Modifier, then the boolean.
            list.add(new VarInsnNode(Opcodes.ALOAD, 6));
            list.add(new VarInsnNode(Opcodes.ALOAD, 0));
            list.add(new VarInsnNode(Opcodes.ILOAD, 1));
            list.add(new MethodInsnNode(
                    Opcodes.INVOKESPECIAL,
                    SELECTABLE_CALLBACK,
                    "<init>",
                    "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/Modifier;Z)V",
                    false
            ));
            // Overwrites slot 6, so the rest of the method uses the wrapper in place of the
            // original lambda.
            list.add(new VarInsnNode(Opcodes.ASTORE, 6));

        });
    }
}
