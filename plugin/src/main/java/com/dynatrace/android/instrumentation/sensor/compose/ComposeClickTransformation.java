/*
 * Wraps the click lambda held in slot 6 of the target method in a ClickableComposeCallback, built
 * with the role from slot 5 and the type string "click". The wrapper is written back into slot 6,
 * so later reads of that slot get it.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** This class is responsible for click and longClick callbacks for Jetpack Compose. */
public class ComposeClickTransformation implements MethodTransformation {

    /* constants */
    public static final String CLICK = "click";

    @Override
    public void transformMethod(MethodNode methodNode, int nextIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, insnList -> setInstructionsForClickListener(insnList, 6, CLICK));
    }

    /**
     * index is the slot holding the Function0, and callbackType is passed to the wrapper as a
     * string constant; the same list is returned after the instructions are appended.
     */
    public InsnList setInstructionsForClickListener(InsnList insnList, int index, String callbackType) {
        LabelNode skipClick = new LabelNode();

        // wrap the click function only if it is not null
        insnList.add(new VarInsnNode(ALOAD, index));

        // A null lambda jumps to skipClick, and slot index keeps its null.
        insnList.add(new JumpInsnNode(IFNULL, skipClick));
        insnList.add(new TypeInsnNode(NEW, "com/dynatrace/android/compose/ClickableComposeCallback"));
        insnList.add(new InsnNode(DUP));
        insnList.add(new VarInsnNode(ALOAD, index));
        insnList.add(new VarInsnNode(ALOAD, 5)); // role
        insnList.add(new LdcInsnNode(callbackType));
        // Fills the DefaultConstructorMarker parameter of the constructor descriptor.
        insnList.add(new InsnNode(ACONST_NULL));
        insnList.add(
            new MethodInsnNode(
                INVOKESPECIAL,
                "com/dynatrace/android/compose/ClickableComposeCallback",
                "<init>",
                "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/semantics/Role;Ljava/lang/String;Lkotlin/jvm/internal/DefaultConstructorMarker;)V",
                false
            )
        );
        // Overwrites the original lambda in its own slot.
        insnList.add(new VarInsnNode(ASTORE, index));
        insnList.add(skipClick);

        return insnList;
    }
}
