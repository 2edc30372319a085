/*
 * Adds one method sensor to the material3 NavigationDrawerKt class so that a compiled
 * ModalNavigationDrawer lambda reports its DrawerState argument. The constructor resolves the
 * instrumentor API class name once, matchClass picks the class by its dotted name, and getSensors
 * builds a sensor that pairs the target method's name, descriptor and access flags with a
 * StartMethodTransformation calling a static callback on that API.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * Reports the DrawerState of a material3 ModalNavigationDrawer from inside one of its compiled
 * lambdas.
 */
public class SessionReplayNavigationDrawerSensorV4 implements SensorGroup<MethodSensor> {

    private static final String NAVIGATION_DRAWER_SOURCE =
            "androidx.compose.material3.NavigationDrawerKt";
    /**
     * Used with the descriptor below to build the MethodInfo for the target, so both have to
     * describe the same compiled lambda.
     */
    private static final String MODAL_NAVIGATION_DRAWER_FUNCTION_NAME =
            "ModalNavigationDrawer_FHprtrg$lambda$25";
    /**
     * The parameter order fixes the local slots, so DrawerState must stay the third parameter for
     * the slot 2 read below to load it.
     */
    private static final String MODAL_NAVIGATION_DRAWER_DESCRIPTION =
            "(Lkotlin/jvm/functions/Function2;Landroidx/compose/ui/Modifier;Landroidx/compose/material3/DrawerState;ZJLkotlin/jvm/functions/Function2;IILandroidx/compose/runtime/Composer;I)Lkotlin/Unit;";
    private final String instrumentorApi;

    public SessionReplayNavigationDrawerSensorV4(ClassResolver classResolver) {
        // Stored in dotted form and turned into an internal name with dotToSlash where the
        // callback instruction is built.
        instrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        // The constant is the receiver of equals, so a null class name yields false instead of an
        // exception.
        return NAVIGATION_DRAWER_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        MethodSensor modalNavigationDrawerSensor = getModalNavigationDrawerSensor();
        // List.of returns an immutable list holding just this one sensor.
        return List.of(modalNavigationDrawerSensor);
    }

    private MethodSensor getModalNavigationDrawerSensor() {
        // Private static, so there is no this. Function2 sits in slot 0, Modifier in 1,
        // DrawerState in 2 and the boolean in 3, while the long takes slots 4 and 5.
        MethodInfo methodInfo =
                new MethodInfo(
                        MODAL_NAVIGATION_DRAWER_FUNCTION_NAME,
                        MODAL_NAVIGATION_DRAWER_DESCRIPTION,
                        Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL,
                        null,
                        new ArrayList<>());
        // The callback takes exactly one DrawerState, matching the single value the provider
        // pushes.
        MethodInstruction drawerStateGetMethod =
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(
                                instrumentorApi),
                        "onNavigationDrawerStateChangeV4",
                        "(Landroidx/compose/material3/DrawerState;)V");
        // passes the DrawerState argument (local 2) to the callback
        ParameterInstructionProvider parameterInstructionProvider = ParameterInstructionProvider.withCustomParameter(Opcodes.ALOAD, 2);
        // The target description and the transformation stay together, so the callback is only
        // wired into the method that MethodInfo describes.
        return new MethodSensorImpl(
                        methodInfo,
                        new StartMethodTransformation(
                                drawerStateGetMethod, parameterInstructionProvider));
    }
}
