/*
 * On entry to a tri-state toggleable Compose function, wraps its Function0 argument in a callback
 * object that also receives the current ToggleableState. The constructor picks the callback class
 * name once, from the Compose foundation version. transformMethod inserts the wrapping code at the
 * start of the method, using the fixed local slots 1 and 6.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeFoundationVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeTriToggleTransformation implements MethodTransformation {

    private final String triToggleableComposeCallback;

    /**
     * V1_7 and V1_8 map to the _1_7 class; every other value maps to the plain name.
     */
    public ComposeTriToggleTransformation(ComposeFoundationVersion foundationVersion) {
        // 1.7 and 1.8 use the _1_7 callback
        if (foundationVersion == ComposeFoundationVersion.V1_7 || foundationVersion == ComposeFoundationVersion.V1_8) {
            triToggleableComposeCallback = "TriToggleableComposeCallback_1_7";
        } else {
            triToggleableComposeCallback = "TriToggleableComposeCallback";
        }
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        /*
         * Unless the Function0 in local 6 is already a ToggleableDataProvider, wrap it in a
         * callback that also receives the ToggleableState from local 1.
         */
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            // The INSTANCEOF test keeps the wrapping from being applied twice: if local 6 already
            // implements ToggleableDataProvider, IFNE jumps straight to the label.
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 6));
            instructions.add(new TypeInsnNode(Opcodes.INSTANCEOF, "com/dynatrace/android/compose/ToggleableDataProvider"));

            LabelNode labelNode = new LabelNode();
            instructions.add(new JumpInsnNode(Opcodes.IFNE, labelNode));
            // NEW and DUP give two references. INVOKESPECIAL consumes one of them with the two
            // arguments, and ASTORE writes the other over local 6, so later code calls the wrapper
            // instead of the original Function0.
            instructions.add(new TypeInsnNode(Opcodes.NEW, "com/dynatrace/android/compose/" + triToggleableComposeCallback));
            instructions.add(new InsnNode(Opcodes.DUP));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 6));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
            instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "com/dynatrace/android/compose/" + triToggleableComposeCallback, "<init>", "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/state/ToggleableState;)V", false));
            instructions.add(new VarInsnNode(Opcodes.ASTORE, 6));
            instructions.add(labelNode);
        });
    }
}
