/*
 * Hooks LegacyTextFieldState.setHasFocus(boolean) so that the text field's layout coordinates, its
 * untransformed text and the new focus flag are passed to onTextFieldStateFocus on the resolved
 * instrumentor API class. The constructor resolves that class once through ComposeUi. Each call to
 * getSensors builds the MethodInfo, a provider that assembles the three arguments, and a
 * StartMethodTransformation around them.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;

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

public class SessionReplayLegacyTextFieldStateSensor implements SensorGroup<MethodSensor> {

    private static final String TEXT_FIELD_STATE_SOURCE = "androidx.compose.foundation.text.LegacyTextFieldState";
    private static final String TEXT_FIELD_STATE_FUNCTION_NAME = "setHasFocus";
    private static final String TEXT_FIELD_STATE_DESCRIPTION = "(Z)V";

    /**
     * Dot-form class name from ComposeUi.getInstrumentorApi, converted to slash form when the call
     * is built.
     */
    private final String instrumentorApi;

    public SessionReplayLegacyTextFieldStateSensor(ClassResolver classResolver) {
        this.instrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return TEXT_FIELD_STATE_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        MethodInfo methodInfo = new MethodInfo(TEXT_FIELD_STATE_FUNCTION_NAME, TEXT_FIELD_STATE_DESCRIPTION, ACC_PUBLIC | ACC_FINAL, null, new ArrayList<>());
        // Stack after the provider runs: this.getLayoutCoordinates(), this.getUntransformedText(),
        // then the boolean, matching the callee's (LayoutCoordinates, AnnotatedString, Z)
        // descriptor. Both getters are invoked virtually on this at the injection point.
        ParameterInstructionProvider parameterInstructionProvider = (instructions, startParameterIndex) -> {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(
                    new MethodInsnNode(
                            Opcodes.INVOKEVIRTUAL, "androidx/compose/foundation/text/LegacyTextFieldState",
                            "getLayoutCoordinates", "()Landroidx/compose/ui/layout/LayoutCoordinates;", false
                    )
            );
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(
                    new MethodInsnNode(
                            Opcodes.INVOKEVIRTUAL, "androidx/compose/foundation/text/LegacyTextFieldState",
                            "getUntransformedText", "()Landroidx/compose/ui/text/AnnotatedString;", false
                    )
            );
            // Fixed slot 1 rather than startParameterIndex: in this instance method slot 0 holds
            // this and the single boolean parameter sits in slot 1; ILOAD is used because a
            // boolean is an int-category value.
            instructions.add(new VarInsnNode(Opcodes.ILOAD, 1));
        };

        MethodTransformation transformation = new MethodSensorImpl(
                methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(this.instrumentorApi),
                                "onTextFieldStateFocus",
                                "(Landroidx/compose/ui/layout/LayoutCoordinates;Landroidx/compose/ui/text/AnnotatedString;Z)V"
                        ),
                        parameterInstructionProvider)
        );
        // Returns an immutable one-element list.
        return Collections.singletonList(new MethodSensorImpl(methodInfo, transformation));
    }
}
