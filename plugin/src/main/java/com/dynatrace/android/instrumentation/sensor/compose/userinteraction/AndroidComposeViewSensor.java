/*
 * Supplies method sensors for the Compose host view
 * androidx.compose.ui.platform.AndroidComposeView, so that layout-node attach and detach events
 * and the view leaving its window are reported to static methods of the agent's
 * UserInteractionsApi. matchClass selects the class by exact name, and getSensors builds a new
 * list on each call with one sensor per hooked method. Each sensor pairs a MethodInfo naming the
 * hooked method with a transformation that inserts a static call at method start or at exit, plus
 * a provider that pushes that call's arguments. onAttach, onDetach and onDetachedFromWindow are
 * hooked at entry, onPostAttach at exit.
 */
package com.dynatrace.android.instrumentation.sensor.compose.userinteraction;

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

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.VarInsnNode;

public class AndroidComposeViewSensor implements SensorGroup<MethodSensor> {
    /**
     * Compared with ClassInfo.getName() in dotted form, so only a class of exactly this name gets
     * these sensors.
     */
    private static final String ANDROID_COMPOSE_VIEW_SOURCE = "androidx.compose.ui.platform.AndroidComposeView";

    private static final String ON_ATTACH_FUNCTION_NAME = "onAttach";
    private static final String ON_ATTACH_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

    private static final String ON_POST_ATTACH_FUNCTION_NAME = "onPostAttach";
    private static final String ON_POST_ATTACH_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";


    private static final String ON_DETACH_FUNCTION_NAME = "onDetach";
    private static final String ON_DETACH_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

    private static final String ON_DETACHED_FROM_WINDOW_FUNCTION_NAME = "onDetachedFromWindow";
    private static final String ON_DETACHED_FROM_WINDOW_DESCRIPTION = "()V";

    public AndroidComposeViewSensor() {
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return ANDROID_COMPOSE_VIEW_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        // The list holds attach, post-attach, detach and detached-from-window sensors in that
        // order.
        List<MethodSensor> methodSensorList = new ArrayList<>();
        methodSensorList.add(generateOnAttachSensor());
        methodSensorList.add(generateOnPostAttachSensor());

        methodSensorList.add(generateOnDetachSensor());

        methodSensorList.add(generateOnDetachedFromWindowSensor());

        return methodSensorList;
    }

    private MethodSensor generateOnAttachSensor() {
        // Names the hook target as public void onAttach(LayoutNode) for MethodSensorImpl to match.
        MethodInfo methodInfo = new MethodInfo(ON_ATTACH_FUNCTION_NAME, ON_ATTACH_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());

        return new MethodSensorImpl(methodInfo, new StartMethodTransformation(
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi"),
                        "onAttach",
                        "(Landroidx/compose/ui/layout/LayoutInfo;Landroid/view/View;)V"
                ),
                (instructions, startParameterIndex) -> {
                    // Arguments are pushed in the order the static descriptor expects: the
                    // LayoutNode from startParameterIndex goes into the LayoutInfo position, then
                    // the receiver from slot 0 becomes the View argument.
                    instructions.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex));
                    instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                }
        ));
    }

    private MethodSensor generateOnPostAttachSensor() {
        MethodInfo methodInfo = new MethodInfo(ON_POST_ATTACH_FUNCTION_NAME, ON_POST_ATTACH_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());

        // This call is inserted at exit, after onPostAttach's own body has run, and targets the
        // same UserInteractionsApi.onAttach method with the same two arguments.
        return new MethodSensorImpl(methodInfo, new ExitMethodTransformation(
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi"),
                        ON_ATTACH_FUNCTION_NAME,
                        "(Landroidx/compose/ui/layout/LayoutInfo;Landroid/view/View;)V"
                ),
                (instructions, startParameterIndex) -> {
                    instructions.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex));
                    instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                }
        ));
    }

    private MethodSensor generateOnDetachSensor() {
        MethodInfo methodInfo = new MethodInfo(ON_DETACH_FUNCTION_NAME, ON_DETACH_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());

        // Inserted at entry, so the static call sees the node before onDetach's body runs; the
        // provider is given the hooked method's own descriptor, whose single LayoutNode parameter
        // lines up with the single LayoutInfo argument.
        return new MethodSensorImpl(methodInfo, new StartMethodTransformation(
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi"),
                        ON_DETACH_FUNCTION_NAME,
                        "(Landroidx/compose/ui/layout/LayoutInfo;)V"
                ),
                ParameterInstructionProvider.withAllParameters("(Landroidx/compose/ui/node/LayoutNode;)V")
        ));
    }

    private MethodSensor generateOnDetachedFromWindowSensor() {
        // Unlike the public LayoutNode hooks, onDetachedFromWindow is matched as protected; it has
        // no parameters, so only the receiver is passed, as the View argument.
        MethodInfo methodInfo = new MethodInfo(ON_DETACHED_FROM_WINDOW_FUNCTION_NAME, ON_DETACHED_FROM_WINDOW_DESCRIPTION, Opcodes.ACC_PROTECTED, null, new ArrayList<>());

        return new MethodSensorImpl(methodInfo, new StartMethodTransformation(
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi"),
                        ON_DETACHED_FROM_WINDOW_FUNCTION_NAME,
                        "(Landroid/view/View;)V"
                ),
                ParameterInstructionProvider.withThis()
        ));
    }

}
