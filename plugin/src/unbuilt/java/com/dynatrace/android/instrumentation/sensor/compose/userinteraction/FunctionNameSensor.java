/*
 * Tags Compose modifiers with the name of the method that builds them by rewriting methods
 * annotated @Composable. The single method sensor skips lambdas and methods named invoke. In each
 * remaining method it wraps the first Modifier parameter at method start, then tags the value
 * after each load of Modifier.Companion that is directly followed by a cast. Both rewrites combine
 * DTFunctionNameModifier.of(name) with the existing value through Modifier.then, using the JVM
 * method name as the tag. The private helpers build those instruction lists and find the start
 * position.
 */
package com.dynatrace.android.instrumentation.sensor.compose.userinteraction;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class FunctionNameSensor implements SensorGroup<MethodSensor> {

    public static final String FUNCTION_NAME_MODFIER = "com.dynatrace.agent.compose.userinteraction.sensor.DTFunctionNameModifier";

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        // Accepts any class whose name contains a dot, meaning any class in a named package; the
        // real filtering happens per method.
        return classInfo.getName().contains(".");
    }

    @Override
    public List<MethodSensor> getSensors() {
        return List.of(generateFunctionNameSensor());
    }

    private MethodSensor generateFunctionNameSensor() {
        return new MethodSensor() {
            @Override
            public void transformMethod(MethodNode methodNode, int startParameterIndex) {
                // A method with no class-retained (invisible) annotations cannot carry @Composable
                // and is left unchanged.
                if (methodNode.invisibleAnnotations == null) {
                    return;
                }

                boolean founded = false;
                for (AnnotationNode annotationNode : methodNode.invisibleAnnotations) {
                    if (annotationNode.desc.equals("Landroidx/compose/runtime/Composable;")) {
                        founded = true;
                        break;
                    }
                }

                if (!founded) {
                    return;
                }
                Type[] params = Type.getArgumentTypes(methodNode.desc);

                // Tag the first Modifier parameter at method start
                for (int i = 0; i < params.length; i++) {
                    Type type = params[i];
                    if (type.getClassName().equals("androidx.compose.ui.Modifier")) {
                        // The local slot is startParameterIndex plus the sizes of the earlier
                        // parameters, where long and double take two slots; for example, (int,
                        // long, Modifier) with startParameterIndex 1 gives 1 + 1 + 2 = 4.
                        int modifierLocalIndex = startParameterIndex;
                        for (int p = 0; p < i; p++) {
                            modifierLocalIndex += params[p].getSize();
                        }

                        // Labels, line numbers and frames have opcode -1 and are passed over, so
                        // the tag goes before the first executable instruction; an empty body
                        // yields null, and then no tag is added.
                        AbstractInsnNode insertPoint = findFirstRealInstruction(methodNode.instructions);
                        if (insertPoint != null) {
                            methodNode.instructions.insertBefore(insertPoint, addIdModifierWithIndex(methodNode.name, modifierLocalIndex));
                        }
                        // Only the first Modifier parameter is wrapped, even if there are several.
                        break;
                    }
                }

                // Tag every Modifier.Companion usage followed by a checkcast
                List<AbstractInsnNode> insertionPoints = new ArrayList<>();
                // Insertion points are only collected during this walk and inserted afterwards, so
                // the walk never visits code that it has just added.
                for (AbstractInsnNode insnNode = methodNode.instructions.getFirst(); insnNode != null; insnNode = insnNode.getNext()) {

                    if (insnNode.getOpcode() == Opcodes.GETSTATIC && insnNode instanceof FieldInsnNode) {
                        if (!((FieldInsnNode) insnNode).desc.equals("Landroidx/compose/ui/Modifier$Companion;")) {
                            continue;
                        }
                        if (!((FieldInsnNode) insnNode).owner.equals("androidx/compose/ui/Modifier")) {
                            continue;
                        }
                        if (!((FieldInsnNode) insnNode).name.equals("Companion")) {
                            continue;
                        }
                    } else {
                        continue;
                    }

                    AbstractInsnNode nextNode = insnNode.getNext();
                    // The tag goes after the cast, where the cast value sits on the stack; a cast
                    // that is the last node has no following node and is skipped.
                    if (nextNode == null || nextNode.getOpcode() != Opcodes.CHECKCAST) {
                        continue;
                    }
                    AbstractInsnNode insertPoint = nextNode.getNext();
                    if (insertPoint != null) {
                        insertionPoints.add(insertPoint);
                    }
                }

                for (AbstractInsnNode insertionPoint : insertionPoints) {
                    methodNode.instructions.insertBefore(insertionPoint, addIdModifier(methodNode.name));
                }
            }

            @Override
            public boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isLambda) {
                if (isLambda) {
                    return false;
                }

                // Lambdas and invoke methods are excluded so that only the named composable method
                // itself is rewritten.
                if (methodName.equals("invoke")) {
                    //add only to direct a composable function not for lambda
                    return false;
                }

                return true;
            }
        };
    }

    private AbstractInsnNode findFirstRealInstruction(InsnList instructions) {
        AbstractInsnNode insn = instructions.getFirst();
        while (insn != null) {
            if (insn.getOpcode() >= 0) {
                return insn;
            }
            insn = insn.getNext();
        }
        return null;
    }

    /**
     * Expects a Modifier on the operand stack and replaces it with
     * modifier.then(DTFunctionNameModifier.of(functionName)), so the code that follows uses the
     * tagged value.
     */
    private InsnList addIdModifier(String functionName) {
        InsnList insnList = new InsnList();
        insnList.add(new LdcInsnNode(functionName));
        insnList.add(new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            Utils.dotToSlash(FUNCTION_NAME_MODFIER),
            "of",
            "(Ljava/lang/String;)L" + Utils.dotToSlash(FUNCTION_NAME_MODFIER) + ";",
            false));
        insnList.add(new MethodInsnNode(
            Opcodes.INVOKEINTERFACE,
            "androidx/compose/ui/Modifier",
            "then",
                "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;",
            true));

        return insnList;
    }

    private InsnList addIdModifierWithIndex(String functionName, int index) {
        InsnList insnList = new InsnList();
        LabelNode skipInstrumentation = new LabelNode();

        insnList.add(new VarInsnNode(Opcodes.ALOAD, index));
        // A null Modifier argument jumps straight to the label and stays null, so then is never
        // called on null.
        insnList.add(new JumpInsnNode(Opcodes.IFNULL, skipInstrumentation));

        insnList.add(new VarInsnNode(Opcodes.ALOAD, index));
        insnList.add(new LdcInsnNode(functionName));
        insnList.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                Utils.dotToSlash(FUNCTION_NAME_MODFIER),
                "of",
                "(Ljava/lang/String;)L" + Utils.dotToSlash(FUNCTION_NAME_MODFIER) + ";",
                false));

        insnList.add(new MethodInsnNode(
                Opcodes.INVOKEINTERFACE,
                "androidx/compose/ui/Modifier",
                "then",
                "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;",
                true));

        // Storing back into the parameter slot makes the rest of the method use the tagged
        // Modifier; both paths reach the label with the stack as it was before.
        insnList.add(new VarInsnNode(Opcodes.ASTORE, index));

        insnList.add(skipInstrumentation);
        return insnList;
    }
}
