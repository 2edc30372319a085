/*
 * At the start of the transformed method, replaces a non-null click function parameter with a
 * ClickableComposeCallback that wraps it together with the role and a click type string.
 * transformMethod only fixes the slot numbers. setInstructionsForClickListener emits the code and
 * is reused with other slots by subclasses.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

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

import static org.objectweb.asm.Opcodes.*;

public class ComposeClickTransformation implements MethodTransformation {

    /**
     * At method start, a non-null click function is replaced by a ClickableComposeCallback wrapping it:
     *      if (onClick != null) {
     *          onClick = new ClickableComposeCallback(onClick, role, "click", null);
     *      }
     */
    @SuppressWarnings("unchecked")
    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {

        // Slot 6 holds the click function and slot 5 the role in the targeted method.
        TransformerUtils.insertAtMethodStart(methodNode,
                instructions -> setInstructionsForClickListener(instructions, 6, CLICK, 5));
    }

    /**
     * Click type string passed to the callback constructor; public so subclasses can reuse it.
     */
    public static final String CLICK = "click";


    /**
     * Emits into and returns the same list. With slots 6 and 5 it emits ALOAD 6 and an IFNULL past
     * the block, then NEW, DUP, ALOAD 6, ALOAD 5, LDC "click", ACONST_NULL, the constructor call
     * and ASTORE 6. A null function is therefore left null, and the stack is empty at the label.
     */
    public InsnList setInstructionsForClickListener(InsnList instructions, int indexOfClickFunction, String clickType, int indexOfRole){

        instructions.add(new VarInsnNode(ALOAD,indexOfClickFunction));
        LabelNode ifLabel = new LabelNode();
        instructions.add(new JumpInsnNode(IFNULL, ifLabel));
        instructions.add(new TypeInsnNode(NEW, "com/dynatrace/android/compose/ClickableComposeCallback"));
        instructions.add(new InsnNode(DUP));
        instructions.add(new VarInsnNode(ALOAD,indexOfClickFunction)); // Load function argument
        instructions.add(new VarInsnNode(ALOAD,indexOfRole)); // Load role argument
        instructions.add(new LdcInsnNode(clickType)); // Load click type string
        instructions.add(new InsnNode(ACONST_NULL)); // Load null for the DefaultConstructorMarker
        instructions.add(new MethodInsnNode(INVOKESPECIAL,
                "com/dynatrace/android/compose/ClickableComposeCallback",
                "<init>",
                "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/semantics/Role;Ljava/lang/String;Lkotlin/jvm/internal/DefaultConstructorMarker;)V", false));

        instructions.add(new VarInsnNode(ASTORE,indexOfClickFunction)); // Store callback instance in the function variable
        instructions.add(ifLabel);

        return instructions;
    }

}
