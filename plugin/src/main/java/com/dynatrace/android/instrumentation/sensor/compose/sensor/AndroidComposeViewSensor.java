/*
 * Selects the Compose AndroidComposeView class for instrumentation and supplies three method
 * sensors that inject static callback calls into its layout-node lifecycle methods. The onAttach
 * and onDetach sensors act on method entry, while the onPostAttach sensor acts on method exit and
 * calls the same onAttach callback as the onAttach sensor. Each sensor forwards the hooked
 * method's single LayoutNode parameter to a callback whose descriptor takes a LayoutInfo. The
 * class holds only constants, so sensors are rebuilt on every request.
 */
package com.dynatrace.android.instrumentation.sensor.compose.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.List;

public class AndroidComposeViewSensor implements SensorGroup<MethodSensor> {

    /**
     * Compared exactly with the dotted name from ClassInfo, so only this one class matches, not
     * its subclasses.
     */
    private static final String ANDROID_COMPOSE_VIEW_SOURCE = "androidx.compose.ui.platform.AndroidComposeView";

    private static final String ON_ATTACH_FUNCTION_NAME = "onAttach";
    /**
     * JVM method descriptor with one LayoutNode parameter and void return; it both identifies the
     * target method and tells withAllParameters which arguments to load.
     */
    private static final String ON_ATTACH_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

    private static final String ON_POST_ATTACH_FUNCTION_NAME = "onPostAttach";
    private static final String ON_POST_ATTACH_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

    private static final String ON_DETACH_FUNCTION_NAME = "onDetach";
    private static final String ON_DETACH_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return ANDROID_COMPOSE_VIEW_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        // A new list is built on each call, ordered attach, post-attach, detach.
        List<MethodSensor> methodSensorList = new ArrayList<>();
        methodSensorList.add(generateOnAttachSensor());
        methodSensorList.add(generateOnPostAttachSensor());
        methodSensorList.add(generateOnDetachSensor());
        return methodSensorList;
    }

    private MethodSensor generateOnAttachSensor() {
        // Targets the method by name, descriptor and the public access flag.
        MethodInfo methodInfo = new MethodInfo(ON_ATTACH_FUNCTION_NAME, ON_ATTACH_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());

        // On method Enter
        StartMethodTransformation enterTransformation = new StartMethodTransformation(
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.android.compose.userinteraction.UserInteractionsApi"),
                        "onAttach",
                        "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                ParameterInstructionProvider.withAllParameters(ON_ATTACH_DESCRIPTION)
        );

        return new MethodSensorImpl(methodInfo, enterTransformation);

    }

    private MethodSensor generateOnPostAttachSensor() {
        MethodInfo methodInfo = new MethodInfo(ON_POST_ATTACH_FUNCTION_NAME, ON_POST_ATTACH_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());

        // On method Exit
        ExitMethodTransformation exitTransformation = new ExitMethodTransformation(
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.android.compose.userinteraction.UserInteractionsApi"),
                        "onAttach",
                        "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                ParameterInstructionProvider.withAllParameters(ON_POST_ATTACH_DESCRIPTION)
        );

        return new MethodSensorImpl(methodInfo, exitTransformation);

    }

    private MethodSensor generateOnDetachSensor() {
        MethodInfo methodInfo = new MethodInfo(ON_DETACH_FUNCTION_NAME, ON_DETACH_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());

        // On method Enter
        StartMethodTransformation enterTransformation = new StartMethodTransformation(
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.android.compose.userinteraction.UserInteractionsApi"),
                        "onDetach",
                        "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                ParameterInstructionProvider.withAllParameters(ON_DETACH_DESCRIPTION)
        );

        return new MethodSensorImpl(methodInfo, enterTransformation);
    }
}
