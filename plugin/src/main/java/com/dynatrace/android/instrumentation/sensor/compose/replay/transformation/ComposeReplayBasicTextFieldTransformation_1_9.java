/*
 * Modifies a composable method at the first Composer.endDefaults call. It wraps the method's
 * Modifier parameter in a DTInputTextModifier chain, then calls a static generator method on
 * BasicTextFieldComposeCallbackGenerator. The generator's name, the parameter type descriptors it
 * receives and its return descriptor come from the constructor. Each descriptor is mapped to a
 * local slot with Utils.getIndexOfParam and loaded, and the descriptors are also concatenated into
 * the call's signature. The call's result is stored back into the slot of the parameter whose type
 * equals the return descriptor. Without an endDefaults call the method is left untouched.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.replay.util.Utils;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeReplayBasicTextFieldTransformation_1_9 implements MethodTransformation {

    private final String basicTextFieldCallback;
    private final String composePackage;
    /**
     * Parameter type descriptors in call order; they form both the loaded arguments and the
     * generator's descriptor.
     */
    private final List<String> parametersList;
    private final String callbackFunctionName;
    /**
     * Serves both as the generator's return descriptor and as the type used to find the local slot
     * the result overwrites.
     */
    private final String returnValue;

    public ComposeReplayBasicTextFieldTransformation_1_9(ClassResolver classResolver, String callbackFunctionName, List<String> parametersList, String returnValue) {
        composePackage = ComposeUi.getVersionPackage(classResolver);
        this.parametersList = parametersList;
        this.returnValue = returnValue;
        basicTextFieldCallback = composePackage + "/callback/BasicTextFieldComposeCallbackGenerator";
        this.callbackFunctionName = callbackFunctionName;
    }

    @Override
    public void transformMethod(MethodNode mn, int maxStackIncrement) {
        InsnList instructions = mn.instructions;
        AbstractInsnNode insertNode = null;

        Iterator<AbstractInsnNode> iterator = instructions.iterator();
        while (iterator.hasNext()) {
            final AbstractInsnNode instruction = iterator.next();
            if (!(instruction instanceof MethodInsnNode)) {
                continue;
            }
            MethodInsnNode methodInsnNode = (MethodInsnNode) instruction;
            // Only the first matching call is used, because the loop breaks here.
            if ("endDefaults".equals(methodInsnNode.name) && "androidx/compose/runtime/Composer".equals(methodInsnNode.owner)) {
                insertNode = instruction;
                break;
            }
        }

        if (null != insertNode) {
            InsnList insnList = new InsnList();
            addCustomModifier(insnList, mn);
            final StringBuilder functionParams = new StringBuilder();
            // Each argument is loaded with ALOAD, so every listed type must be a reference. For
            // example, types "LA;" and "LB;" with returnValue "LB;" produce the descriptor
            // "(LA;LB;)LB;", and the result replaces B's local.
            for (String parameter : parametersList) {
                int paramIndex = Utils.getIndexOfParam(mn, parameter);
                insnList.add(new VarInsnNode(Opcodes.ALOAD, paramIndex));
                functionParams.append(parameter);
            }
            insnList.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                basicTextFieldCallback,
                callbackFunctionName,
                "(" + functionParams + ")" + returnValue
            ));
            insnList.add(new VarInsnNode(Opcodes.ASTORE, Utils.getIndexOfParam(mn, returnValue)));
            // The code goes after the instruction that follows endDefaults, not directly after
            // endDefaults itself.
            instructions.insert(insertNode.getNext(), insnList);
        }
    }

    /**
     * Replace the Modifier parameter of the composable function, so that it includes a custom modifier.
     *
     * @param list -> InsnList
     */
    private void addCustomModifier(InsnList list, MethodNode mn) {
        // Returns -1 when no parameter has the Modifier type, which the check below handles.
        int modifierPosition = Utils.getIndexOfParam(mn, "Landroidx/compose/ui/Modifier;");
        if (modifierPosition != -1) {
            LabelNode wrapLabel = new LabelNode();
            LabelNode endLabel = new LabelNode();
            list.add(new VarInsnNode(Opcodes.ALOAD, modifierPosition));
            // A non-null Modifier jumps straight to the wrapping step; a null one is first
            // replaced with a default.
            list.add(new JumpInsnNode(Opcodes.IFNONNULL, wrapLabel));

            // Modifier.Companion stands in for a null Modifier so that then() below has a
            // receiver; the cast makes the slot's type Modifier for the verifier.
            list.add(new FieldInsnNode(Opcodes.GETSTATIC, "androidx/compose/ui/Modifier", "Companion", "Landroidx/compose/ui/Modifier$Companion;"));
            list.add(new TypeInsnNode(Opcodes.CHECKCAST, "androidx/compose/ui/Modifier"));
            list.add(new VarInsnNode(Opcodes.ASTORE, modifierPosition));

            list.add(wrapLabel);
            list.add(new VarInsnNode(Opcodes.ALOAD, modifierPosition));
            list.add(new TypeInsnNode(Opcodes.NEW, composePackage + "/model/DTInputTextModifier"));
            list.add(new InsnNode(Opcodes.DUP));
            // Stores modifier.then(new DTInputTextModifier()) back into the same parameter slot,
            // so later code in the method sees the chained Modifier.
            list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, composePackage + "/model/DTInputTextModifier", "<init>", "()V", false));
            list.add(new MethodInsnNode(
                Opcodes.INVOKEINTERFACE,
                "androidx/compose/ui/Modifier",
                "then",
                "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;",
                true
            ));

            list.add(new VarInsnNode(Opcodes.ASTORE, modifierPosition));

            list.add(endLabel);
        } else {
            // Only the wrapping is skipped in this case; the generator call is still built and
            // inserted by the caller.
            System.out.println("ComposeReplayBasicTextFieldTransformation_1_9 - Modifier position not found");
        }
    }
}
