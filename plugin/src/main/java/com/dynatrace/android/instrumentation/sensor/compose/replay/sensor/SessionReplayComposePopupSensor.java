/*
 * Selects the Compose PopupLayout class for bytecode rewriting and supplies two method sensors for
 * it, one for show and one for dismiss. matchClass decides whether a class is handled, and
 * getSensors then yields the sensors to apply to that class's methods. Each sensor injects a
 * static callback at the start of its target method and passes the popup itself, loaded from slot
 * 0, as the View argument.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

public class SessionReplayComposePopupSensor implements SensorGroup<MethodSensor> {

    private static final String POPUP_LAYOUT_CLASS = "androidx.compose.ui.window.PopupLayout";
    private static final String SHOW_FUNCTION_NAME = "show";
    private static final String DISMISS_FUNCTION_NAME = "dismiss";
    /**
     * JVM descriptor shared by both targets: a method with no parameters that returns void.
     */
    private static final String FUNCTION_DESCRIPTION = "()V";

    @Override
    public boolean matchClass(ClassInfo source) {
        // Exact, case-sensitive match against the dotted class name, so no other class, including
        // subclasses, gets these sensors.
        return POPUP_LAYOUT_CLASS.equals(source.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        // List.of gives an immutable list, always two sensors in this order: show, then dismiss.
        return List.of(this.generatePopupShowSensor(), this.generatePopupDismissSensor());
    }

    private MethodSensor generatePopupShowSensor() {
        MethodInfo method = new MethodInfo(SHOW_FUNCTION_NAME, FUNCTION_DESCRIPTION, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL,
                null, new ArrayList<>());
        // The call is placed at method entry, before the original body runs; withThis pushes the
        // receiver to fill the callback's single View parameter.
        return new MethodSensorImpl(
                method,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"), "onComposePopupShow", "(Landroid/view/View;)V"),
                        ParameterInstructionProvider.withThis()
                )
        );
    }

    /**
     * Same shape as the show sensor, differing only in the target method and the callback name.
     */
    private MethodSensor generatePopupDismissSensor() {
        MethodInfo method = new MethodInfo(DISMISS_FUNCTION_NAME, FUNCTION_DESCRIPTION, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL,
                null, new ArrayList<>());
        return new MethodSensorImpl(
                method,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"), "onComposePopupDismiss", "(Landroid/view/View;)V"),
                        ParameterInstructionProvider.withThis()
                )
        );
    }
}
