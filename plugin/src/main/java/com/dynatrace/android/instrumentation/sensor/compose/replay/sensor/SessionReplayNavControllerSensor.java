/*
 * Hooks two private final methods of the Navigation library's NavController, navigate and
 * popBackStackInternal, so that each calls a static navigation callback on the fixed compose
 * InstrumentorComposeApi class through a StartMethodTransformation. It takes no ClassResolver and
 * does no version lookup, so every target class, name and descriptor is a constant. getSensors
 * returns an immutable list of both sensors, navigate first.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ALOAD;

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

public class SessionReplayNavControllerSensor implements SensorGroup<MethodSensor> {

    private static final String NAV_CONTROLLER_SOURCE = "androidx.navigation.NavController";

    private static final String NAVIGATE_FUNCTION_NAME = "navigate";
    /**
     * Full JVM descriptor, including the Navigator$Extras inner class; only the overload with
     * exactly these four parameters is matched.
     */
    private static final String NAVIGATE_FUNCTION_DESCRIPTION = "(Landroidx/navigation/NavDestination;Landroid/os/Bundle;Landroidx/navigation/NavOptions;Landroidx/navigation/Navigator$Extras;)V";

    private static final String POP_BACKSTACK_FUNCTION_NAME = "popBackStackInternal";
    /**
     * Matched as popBackStackInternal(Navigator, NavBackStackEntry, boolean, Function1) returning
     * void; other overloads with the same name are not instrumented.
     */
    private static final String POP_BACKSTACK_FUNCTION_DESCRIPTION = "(Landroidx/navigation/Navigator;Landroidx/navigation/NavBackStackEntry;ZLkotlin/jvm/functions/Function1;)V";

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return NAV_CONTROLLER_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        return List.of(
                generateNavControllerNavigateSensor(),
                generateNavControllerPopBackStackSensor()
        );
    }

    private MethodSensor generateNavControllerNavigateSensor() {
        MethodInfo methodInfo = new MethodInfo(
                NAVIGATE_FUNCTION_NAME, NAVIGATE_FUNCTION_DESCRIPTION, ACC_PRIVATE | ACC_FINAL, null, new ArrayList<>()
        );
        // withCustomParameter emits the single given load, here ALOAD from local slot 0, as the
        // callback's only argument.
        ParameterInstructionProvider parameterInstructionProvider = ParameterInstructionProvider.withCustomParameter(ALOAD, 0);
        return new MethodSensorImpl(
                methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"),
                                "onNavControllerNavigate",
                                "(Landroidx/navigation/NavDestination;)V"
                        ),
                        parameterInstructionProvider)
        );
    }

    private MethodSensor generateNavControllerPopBackStackSensor() {
        MethodInfo methodInfo = new MethodInfo(
                POP_BACKSTACK_FUNCTION_NAME, POP_BACKSTACK_FUNCTION_DESCRIPTION, ACC_PRIVATE | ACC_FINAL, null, new ArrayList<>()
        );
        // Loads one reference with ALOAD from local slot 1 as the only argument to
        // onNavControllerPopBackStack; the slot has to follow the matched descriptor's parameter
        // layout.
        ParameterInstructionProvider parameterInstructionProvider = ParameterInstructionProvider.withCustomParameter(ALOAD, 1);
        return new MethodSensorImpl(
                methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"),
                                "onNavControllerPopBackStack",
                                "(Landroidx/navigation/NavBackStackEntry;)V"
                        ),
                        parameterInstructionProvider)
        );
    }
}
