/*
 * Hooks focus changes of Compose's TextFieldState. At the start of setHasFocus, the instrumentor
 * API's static onTextFieldStateFocus receives the field's layout coordinates, its untransformed
 * text and the new focus flag. A StartMethodTransformation performs the call, and its parameter
 * provider pushes those three values in the callback's parameter order. The instrumentor class is
 * resolved from the ClassResolver in the constructor.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class SessionReplayTextFieldStateSensor implements SensorGroup<MethodSensor> {

    private static final String TEXT_FIELD_STATE_SOURCE =
            "androidx.compose.foundation.text.TextFieldState";
    private static final String TEXT_FIELD_STATE_FUNCTION_NAME = "setHasFocus";
    private static final String TEXT_FIELD_STATE_DESCRIPTION =
            "(Z)V";

    /**
     * Dotted class name; Utils.dotToSlash converts it before it becomes the owner of the static
     * call.
     */
    private final String instrumentorApi;

    public SessionReplayTextFieldStateSensor(ClassResolver classResolver) {
        instrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return TEXT_FIELD_STATE_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        MethodInfo methodInfo =
                new MethodInfo(
                        TEXT_FIELD_STATE_FUNCTION_NAME,
                        TEXT_FIELD_STATE_DESCRIPTION,
                        Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL,
                        null, new ArrayList<>());

         // public final void setHasFocus(boolean hasFocus) { ... }
        ParameterInstructionProvider getStartParameterInstructions = (instructions, newArgIndex) -> {
            // Slot 0 holds the TextFieldState receiver, because setHasFocus is an instance method;
            // this pushes the result of getLayoutCoordinates.
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(
                    new MethodInsnNode(
                            Opcodes.INVOKEVIRTUAL,
                            "androidx/compose/foundation/text/TextFieldState",
                            "getLayoutCoordinates",
                            "()Landroidx/compose/ui/layout/LayoutCoordinates;",
                            false
                    ));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(
                    new MethodInsnNode(
                            Opcodes.INVOKEVIRTUAL,
                            "androidx/compose/foundation/text/TextFieldState",
                            "getUntransformedText",
                            "()Landroidx/compose/ui/text/AnnotatedString;",
                            false
                    ));
            // Slot 1 is the boolean argument, the first parameter after the receiver, and ILOAD
            // reads it because the JVM holds booleans as ints. The stack is now [coordinates,
            // text, flag], matching the descriptor (LayoutCoordinates, AnnotatedString, Z).
            instructions.add(new VarInsnNode(Opcodes.ILOAD, 1));
        };
        // The StartMethodTransformation is wrapped in a MethodSensorImpl that serves here as the
        // MethodTransformation. The outer MethodSensorImpl below pairs it with the same
        // MethodInfo.
        MethodTransformation stateListenerTransformation =
                new MethodSensorImpl(methodInfo,
                        new StartMethodTransformation(
                                MethodInstruction.createStaticMethodInstruction(
                                        Utils.dotToSlash(instrumentorApi),
                                        "onTextFieldStateFocus",
                                        "(Landroidx/compose/ui/layout/LayoutCoordinates;Landroidx/compose/ui/text/AnnotatedString;Z)V"),
                                getStartParameterInstructions));
        MethodSensor methodSensor =
                new MethodSensorImpl(methodInfo, stateListenerTransformation);

        // Only the setHasFocus(boolean) signature is targeted, so the list holds exactly one
        // sensor.
        return Collections.singletonList(methodSensor);
    }
}
