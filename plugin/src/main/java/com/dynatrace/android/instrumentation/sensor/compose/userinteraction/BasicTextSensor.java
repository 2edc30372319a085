/*
 * Attaches the text to each BasicText. matchClass accepts only BasicTextKt, and the single sensor
 * selects the BasicText composables whose first two arguments are a String or AnnotatedString
 * followed by a Modifier. At method start the Modifier argument is replaced by the result of
 * DTBasicTextModifier.wrap(modifier, text), so the remaining body uses the wrapped modifier.
 */
package com.dynatrace.android.instrumentation.sensor.compose.userinteraction;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.List;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Tags each BasicText with its text: the Modifier argument (slot 1) of the BasicText composables
 * is replaced by DTBasicTextModifier.wrap(modifier, text), so that a touched text node can be
 * named.
 */
public class BasicTextSensor implements SensorGroup<MethodSensor> {

    private static final String BASIC_TEXT_CLASS = "androidx.compose.foundation.text.BasicTextKt";
    /**
     * Dot form; dotToSlash turns it into the internal name that the call instruction needs.
     */
    public static final String BASIC_TEXT_MODIFIER = "com.dynatrace.agent.compose.userinteraction.sensor.DTBasicTextModifier";

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return BASIC_TEXT_CLASS.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        return List.of(new MethodSensor() {
            @Override
            public boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isLambda) {
                // $default variants are excluded; the descriptor prefix fixes the text and the
                // Modifier as the first two arguments.
                return methodName.startsWith("BasicText") && !methodName.endsWith("$default")
                        && (desc.startsWith("(Ljava/lang/String;Landroidx/compose/ui/Modifier;")
                        || desc.startsWith("(Landroidx/compose/ui/text/AnnotatedString;Landroidx/compose/ui/Modifier;"));
            }

            @Override
            public void transformMethod(MethodNode methodNode, int startParameterIndex) {
                TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
                    // The text is at the start slot and the Modifier right after it. The modifier
                    // is pushed first to match wrap's argument order, and the result overwrites
                    // the Modifier slot.
                    instructions.add(new VarInsnNode(ALOAD, startParameterIndex + 1));
                    instructions.add(new VarInsnNode(ALOAD, startParameterIndex));
                    instructions.add(new MethodInsnNode(INVOKESTATIC, Utils.dotToSlash(BASIC_TEXT_MODIFIER), "wrap",
                            "(Landroidx/compose/ui/Modifier;Ljava/lang/CharSequence;)Landroidx/compose/ui/Modifier;", false));
                    instructions.add(new VarInsnNode(ASTORE, startParameterIndex + 1));
                });
            }
        });
    }
}
