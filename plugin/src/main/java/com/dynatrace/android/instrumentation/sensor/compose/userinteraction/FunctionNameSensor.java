/*
 * Tags composable functions with their own name by passing their Modifier values through
 * DTFunctionNameModifier.wrap. The single sensor from getSensors changes only methods that carry
 * the Composable annotation. It first replaces the first Modifier parameter, if there is one, at
 * method entry, and then wraps every Modifier.Companion value the body loads. matchClass and
 * matchMethod limit this to packaged classes that are not ComposableSingletons holders, and to
 * named functions rather than lambdas or invoke methods. Both rewrites keep the operand stack
 * balanced and add no locals.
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

    /**
     * Dotted class name; each use converts it to the slash-separated internal form that bytecode
     * instructions expect.
     */
    public static final String FUNCTION_NAME_MODFIER = "com.dynatrace.agent.compose.userinteraction.sensor.DTFunctionNameModifier";

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        // A name with no dot means a class in the default package, which is never matched.
        String className = classInfo.getName();
        // Only classes inside a package, skipping generated ComposableSingletons classes
        return className.contains(".") && !className.contains("ComposableSingletons$");
    }

    @Override
    public List<MethodSensor> getSensors() {
        return List.of(
                generateFunctionNameSensor()
        );
    }

    private MethodSensor generateFunctionNameSensor() {

        return new MethodSensor() {
            @Override
            public void transformMethod(MethodNode methodNode, int startParameterIndex) {

                // Composable is looked for only among the invisible annotations; a method with no
                // such list is left untouched.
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

                // Resolve method arguments
                Type[] paramTypes = Type.getArgumentTypes(methodNode.desc);

                // find modifier param
                for (int i = 0; i < paramTypes.length; i++) {
                    Type type = paramTypes[i];
                    String className = type.getClassName();
                    if (className.equals("androidx.compose.ui.Modifier")) {
                        // Calculate index of the modifier variable
                        int modifierLocalIndex = startParameterIndex;
                        for (int j = 0; j < i; j++) {
                            modifierLocalIndex += paramTypes[j].getSize();
                        }

                        // Inserting before the first instruction with a real opcode places the
                        // code after any leading labels, line numbers and frames. If there is no
                        // such instruction, nothing is inserted.
                        final AbstractInsnNode previous = findFirstRealInstruction(methodNode.instructions);

                        if (previous != null) {
                            methodNode.instructions.insertBefore(previous, addIdModifierWithIndex(methodNode.name, modifierLocalIndex));
                        }
                        // Only the first Modifier parameter is rewritten.
                        break;
                    }
                }

                // Wrap every "Modifier.Companion" reference (GETSTATIC followed by CHECKCAST)
                List<AbstractInsnNode> insertionPoints = new ArrayList<>();
                for (AbstractInsnNode insnNode = methodNode.instructions.getFirst(); insnNode != null; insnNode = insnNode.getNext()) {
                    if (insnNode.getOpcode() == Opcodes.GETSTATIC && insnNode instanceof FieldInsnNode) {
                        // check Owner & Desc
                        if (((FieldInsnNode) insnNode).desc.equals("Landroidx/compose/ui/Modifier$Companion;") && ((FieldInsnNode) insnNode).owner.equals("androidx/compose/ui/Modifier") && ((FieldInsnNode) insnNode).name.equals("Companion")) {
                            // next should be CHECKCAST
                            AbstractInsnNode nextNode = insnNode.getNext();
                            if (nextNode != null) {
                                if (nextNode.getOpcode() == Opcodes.CHECKCAST) {
                                    // The call goes before the instruction that follows the
                                    // CHECKCAST, so wrap takes the cast Modifier from the stack
                                    // and leaves its result in the same place. A pair with nothing
                                    // after it is skipped.
                                    AbstractInsnNode insertionPoint = nextNode.getNext();
                                    if (insertionPoint != null) {
                                        insertionPoints.add(insertionPoint);
                                    }
                                }
                            }
                        }
                    }
                }

                // Insertion points are gathered first and used afterwards, so the scan above walks
                // only the original instructions.
                for (AbstractInsnNode insertionPoint : insertionPoints) {
                    methodNode.instructions.insertBefore(insertionPoint, addIdModifier(methodNode.name));
                }
            }

            @Override
            public boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isLambda) {
                // Lambda bodies, invoke methods and names containing $lambda are excluded.
                return !isLambda &&
                        !methodName.equals("invoke") &&
                        !methodName.contains("$lambda");
            }
        };
    }

    private AbstractInsnNode findFirstRealInstruction(InsnList instructions) {
        AbstractInsnNode insn = instructions.getFirst();
        while (insn != null) {
            // Labels, line numbers and frames report opcode -1, so an empty list or one holding
            // only those gives null.
            int opcode = insn.getOpcode();
            if (opcode >= 0) {
                return insn;
            }
            insn = insn.getNext();
        }
        return null;
    }

    /**
     * Expects a Modifier on the stack, pushes the function name, and replaces the Modifier with
     * what wrap returns, leaving the stack depth unchanged.
     */
    private InsnList addIdModifier(String functionName) {
        InsnList insnList = new InsnList();
        insnList.add(new LdcInsnNode(functionName));
        insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                Utils.dotToSlash(FUNCTION_NAME_MODFIER),
                "wrap", "(Landroidx/compose/ui/Modifier;Ljava/lang/String;)Landroidx/compose/ui/Modifier;", false));
        return insnList;
    }

    /**
     * Writes the wrapped value back into the parameter's own slot, so every later read sees the
     * wrapped Modifier. A null parameter stays null, and wrap is not called.
     */
    private InsnList addIdModifierWithIndex(String functionName, int index) {
        InsnList insnList = new InsnList();

        LabelNode skipInstrumentation = new LabelNode();

        // 1. Load the modifier parameter for a null check
        insnList.add(new VarInsnNode(Opcodes.ALOAD, index));

        // 2. Jump to skipInstrumentation if the modifier is null
        insnList.add(new JumpInsnNode(Opcodes.IFNULL, skipInstrumentation));

        // 3. Load the modifier again (it is not null in this branch)
        insnList.add(new VarInsnNode(Opcodes.ALOAD, index));

        // 4. Add the function name string
        insnList.add(new LdcInsnNode(functionName));

        // 5. Call the wrap method with the function name
        insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, Utils.dotToSlash(FUNCTION_NAME_MODFIER), "wrap", "(Landroidx/compose/ui/Modifier;Ljava/lang/String;)Landroidx/compose/ui/Modifier;", false));

        // 6. Store result back into the same local variable
        insnList.add(new VarInsnNode(Opcodes.ASTORE, index));

        // 7. skip point
        insnList.add(skipInstrumentation);

        return insnList;
    }
}
