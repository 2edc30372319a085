/*
 * Selects AndroidComposeView for rewriting and builds method sensors for window attach and detach,
 * layout node attach and detach, layout changes, interop view insertion and measure requests. The
 * constructor resolves the callback class name and the Compose UI version once through the
 * ClassResolver, and getSensors reads both to decide which target methods and descriptors to hook.
 * Each sensor pairs a MethodInfo target with a start or exit transformation whose
 * ParameterInstructionProvider pushes arguments in the exact order of the static callback's
 * descriptor. The attach and detach callbacks go to both a fixed common class and the resolved
 * class, so a hooked method calls both.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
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

public class SessionReplayComposeViewSensor implements SensorGroup<MethodSensor> {

    private static final String ANDROID_COMPOSE_VIEW_SOURCE = "androidx.compose.ui.platform.AndroidComposeView";
    private static final String ON_LAYOUT_CHANGE_FUNCTION_NAME = "onLayoutChange";
    private static final String ON_ATTACH_FUNCTION_NAME = "onAttach";
    private static final String ON_POST_ATTACH_FUNCTION_NAME = "onPostAttach";
    private static final String ON_DETACH_FUNCTION_NAME = "onDetach";
    private static final String COMMON_LAYOUT_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

    private static final String ADD_ANDROID_VIEW_FUNCTION_NAME = "addAndroidView";
    private static final String ADD_ANDROID_VIEW_DESCRIPTION = "(Landroidx/compose/ui/viewinterop/AndroidViewHolder;"
            + "Landroidx/compose/ui/node/LayoutNode;)V";
    /**
     * Dotted callback class name from ComposeUi; every use goes through Utils.dotToSlash before it
     * names a bytecode owner.
     */
    private final String resolvedInstrumentorApi;
    /**
     * Detected Compose UI version; it decides which method names and descriptors are expected in
     * the rewritten class.
     */
    private final ComposeUiVersion composeUiVersion;

    /**
     * Both lookups run once, here, and getSensors only reads the stored results, so it builds its
     * list without consulting the resolver again.
     */
    public SessionReplayComposeViewSensor(ClassResolver classResolver) {
        this.resolvedInstrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
        this.composeUiVersion = ComposeUi.getVersion(classResolver);
    }

    @Override
    public boolean matchClass(ClassInfo clazz) {
        return ANDROID_COMPOSE_VIEW_SOURCE.equals(clazz.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        // A mutable list is used because the number and kind of sensors depend on the version
        // branches below.
        List<MethodSensor> methodSensorList = new ArrayList<>();
        methodSensorList.add(this.generateOnAttachedToWindowSensor());
        methodSensorList.add(this.generateOnDetachedFromWindowSensor());
        methodSensorList.add(this.generateOnLayoutChangeSensor());
        methodSensorList.add(this.generateAddAndroidViewSensor());
        // From V1_8 the attach callback is hooked at the exit of onPostAttach; earlier versions
        // hook onAttach at its start instead.
        if (this.composeUiVersion.isLaterOrEqual(ComposeUiVersion.V1_8)) {
            methodSensorList.add(this.generateOnPostAttachSensor("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"));
            methodSensorList.add(this.generateOnPostAttachSensor(this.resolvedInstrumentorApi));
        } else {
            methodSensorList.add(this.generateOnAttachSensor("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"));
            methodSensorList.add(this.generateOnAttachSensor(this.resolvedInstrumentorApi));
        }

        methodSensorList.add(this.generateOnDetachSensor("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"));
        methodSensorList.add(this.generateOnDetachSensor(this.resolvedInstrumentorApi));

        // Worked cases: V1_4 hooks onRequestMeasure with two boolean parameters and calls the
        // compose14 class; V1_5 and V1_6 hook the three-boolean form with compose15; every other
        // version, whether earlier or later, falls through to the three-boolean form with
        // compose17.
        if (this.composeUiVersion == ComposeUiVersion.V1_4) {
            methodSensorList.add(this.generateOnRequestMeasureSensor_1_4());
        } else if (this.composeUiVersion == ComposeUiVersion.V1_5 || this.composeUiVersion == ComposeUiVersion.V1_6) {
            methodSensorList.add(this.generateOnRequestMeasureSensor_Post_1_4("com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi"));
        } else {
            methodSensorList.add(this.generateOnRequestMeasureSensor_Post_1_4("com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi"));
        }

        return methodSensorList;
    }

    /**
     * Passing the one-parameter descriptor pushes only the LayoutNode, which the callback receives
     * as its LayoutInfo parameter.
     */
    private MethodSensor generateOnLayoutChangeSensor() {

        MethodInfo method = new MethodInfo(ON_LAYOUT_CHANGE_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION,
                Opcodes.ACC_PUBLIC,
                null, new ArrayList<>());
        return new MethodSensorImpl(
                method,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(this.resolvedInstrumentorApi),
                                "onLayoutChange",
                                "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }

    /**
     * The custom provider pushes the first parameter, the LayoutNode, and then this from slot 0;
     * that order has to match the callback's (LayoutInfo, View) descriptor, or the arguments reach
     * the wrong parameters.
     */
    private MethodSensor generateOnAttachSensor(String instrumentorApi) {
        MethodInfo method = new MethodInfo(ON_ATTACH_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION, Opcodes.ACC_PUBLIC,
                null, new ArrayList<>());
        return new MethodSensorImpl(
                method,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(instrumentorApi),
                                "onAttach", "(Landroidx/compose/ui/layout/LayoutInfo;Landroid/view/View;)V"),
                        (instructionList, startParameterIndex) -> {
                            instructionList.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex));
                            instructionList.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        }
                )
        );
    }

    /**
     * The pushes match the onAttach sensor, but the exit transformation places the call at method
     * exit. The callback is still named onAttach, so the receiving side sees the same call on
     * every version.
     */
    private MethodSensor generateOnPostAttachSensor(String instrumentorApi) {
        MethodInfo method = new MethodInfo(ON_POST_ATTACH_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION, Opcodes.ACC_PUBLIC,
                null, new ArrayList<>());
        return new MethodSensorImpl(
                method,
                new ExitMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(instrumentorApi),
                                "onAttach", "(Landroidx/compose/ui/layout/LayoutInfo;Landroid/view/View;)V"),
                        (instructionList, startParameterIndex) -> {
                            instructionList.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex));
                            instructionList.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        }
                )
        );
    }

    /**
     * Injected at the start of onDetach, so the callback runs before the original body and
     * receives the LayoutNode being detached.
     */
    private MethodSensor generateOnDetachSensor(String instrumentorApi) {
        MethodInfo method = new MethodInfo(ON_DETACH_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION, Opcodes.ACC_PUBLIC,
                null, new ArrayList<>());
        return new MethodSensorImpl(
                method,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(instrumentorApi),
                                "onDetach", "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }

    /**
     * The target takes two parameters, but the callback wants the holder's wrapped View, not the
     * holder itself, so getViewProvider unwraps it before the call.
     */
    private MethodSensor generateAddAndroidViewSensor() {
        MethodInfo method = new MethodInfo(ADD_ANDROID_VIEW_FUNCTION_NAME, ADD_ANDROID_VIEW_DESCRIPTION,
                Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL,
                null, new ArrayList<>());
        return new MethodSensorImpl(
                method,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"),
                                "onAddAndroidView", "(Landroid/view/View;Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        this.getViewProvider()
                )
        );
    }

    /**
     * The target has no parameters, so getRootProvider derives both arguments from this: the view
     * and its root LayoutNode.
     */
    private MethodSensor generateOnAttachedToWindowSensor() {
        MethodInfo method = new MethodInfo("onAttachedToWindow", "()V", Opcodes.ACC_PROTECTED,
                null, new ArrayList<>());
        return new MethodSensorImpl(
                method,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"),
                                "onAttachedToWindow", "(Landroid/view/View;Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        this.getRootProvider()
                )
        );
    }

    /**
     * Only the receiver is forwarded, because onDetachedFromWindow takes no arguments.
     */
    private MethodSensor generateOnDetachedFromWindowSensor() {
        MethodInfo method = new MethodInfo("onDetachedFromWindow", "()V", Opcodes.ACC_PROTECTED,
                null, new ArrayList<>());
        return new MethodSensorImpl(
                method,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"),
                                "onDetachedFromWindow", "(Landroid/view/View;)V"),
                        ParameterInstructionProvider.withThis()
                )
        );
    }

    /**
     * The parameter index is ignored because the hooked method takes no parameters.
     */
    private ParameterInstructionProvider getRootProvider() {
        return (instructionList, ignored) -> {
            instructionList.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // The second copy of this is consumed as the receiver of getRoot, which leaves this
            // below the root, in the (View, LayoutInfo) order the callback expects.
            instructionList.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // stack: [this, this]
            instructionList.add(Utils.generateMethodInstructionNode(MethodInstruction.createPublicMethodInstruction(
                    Utils.dotToSlash(ANDROID_COMPOSE_VIEW_SOURCE),
                    "getRoot",
                    "()Landroidx/compose/ui/node/LayoutNode;")));
            // stack: [this, root]
        };
    }

    private ParameterInstructionProvider getViewProvider() {
        return (instructionList, startParameterIndex) -> {
            instructionList.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex)); // stack: [holder]
            instructionList.add(Utils.generateMethodInstructionNode(MethodInstruction.createPublicMethodInstruction(
                    Utils.dotToSlash("androidx.compose.ui.viewinterop.AndroidViewHolder"),
                    "getView",
                    "()Landroid/view/View;")));
            // A reference parameter takes one local slot, so the LayoutNode sits right after the
            // holder. For example, with startParameterIndex 1 the holder is read from slot 1 and
            // the node from slot 2, which leaves the stack as [view, node].
            instructionList.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex + 1));
        };
    }

    /**
     * The target descriptor includes the two boolean flags, but the one-parameter descriptor given
     * to withAllParameters pushes only the LayoutNode, so the flags never reach the callback.
     */
    private MethodSensor generateOnRequestMeasureSensor_1_4() {
        MethodInfo method = new MethodInfo("onRequestMeasure",
                "(Landroidx/compose/ui/node/LayoutNode;ZZ)V",
                Opcodes.ACC_PUBLIC,
                null, new ArrayList<>());
        return new MethodSensorImpl(
                method,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash("com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi"),
                                "onRequestMeasure",
                                "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }

    /**
     * The three-boolean form is used for every version after 1.4; the api argument picks which
     * versioned callback class, compose15 or compose17, receives the call, and the flags are again
     * left out.
     */
    private MethodSensor generateOnRequestMeasureSensor_Post_1_4(String api) {
        MethodInfo method = new MethodInfo("onRequestMeasure",
                "(Landroidx/compose/ui/node/LayoutNode;ZZZ)V",
                Opcodes.ACC_PUBLIC,
                null, new ArrayList<>());
        return new MethodSensorImpl(
                method,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(api),
                                "onRequestMeasure",
                                "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }
}
