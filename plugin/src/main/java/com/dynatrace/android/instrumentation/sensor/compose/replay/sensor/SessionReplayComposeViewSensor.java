/*
 * Declares which methods of Compose's AndroidComposeView receive injected static calls into the
 * agent's instrumentor API classes, so that attach, detach, layout, measure and view-interop
 * events of the Compose tree reach the agent. The constructor asks ComposeUi, once, for the
 * resolved instrumentor API class name and the Compose UI version found through the ClassResolver,
 * and getSensors builds the sensor list from those two values. Each sensor pairs a MethodInfo
 * (name, descriptor, access flags) with a transformation that inserts an INVOKESTATIC. A
 * ParameterInstructionProvider pushes that call's arguments in the callee's order. Each generate*
 * helper builds one sensor, and the two get*Provider helpers build argument loads shared by those
 * sensors.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PROTECTED;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;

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

    /**
     * Exact fully qualified, dot-separated name compared in matchClass; it is also converted to
     * slash form to serve as the owner of the getRoot call in getRootProvider.
     */
    private static final String ANDROID_COMPOSE_VIEW_SOURCE = "androidx.compose.ui.platform.AndroidComposeView";

    private static final String ON_LAYOUT_CHANGE_FUNCTION_NAME = "onLayoutChange";
    private static final String ON_ATTACH_FUNCTION_NAME = "onAttach";
    private static final String ON_POST_ATTACH_FUNCTION_NAME = "onPostAttach";
    private static final String ON_DETACH_FUNCTION_NAME = "onDetach";

    /**
     * JVM descriptor of a method that takes one LayoutNode and returns void; shared by
     * onLayoutChange, onAttach, onPostAttach and onDetach, and also handed to withAllParameters so
     * the single LayoutNode is forwarded to callbacks declared with a LayoutInfo parameter.
     */
    private static final String COMMON_LAYOUT_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

    // add android view
    private static final String ADD_ANDROID_VIEW_FUNCTION_NAME = "addAndroidView";
    private static final String ADD_ANDROID_VIEW_DESCRIPTION = "(Landroidx/compose/ui/viewinterop/AndroidViewHolder;Landroidx/compose/ui/node/LayoutNode;)V";

    /**
     * Instrumentor API class name that ComposeUi picks for the Compose UI found on the classpath,
     * in dot form; each use converts it with Utils.dotToSlash.
     */
    private final String resolvedInstrumentorApi;
    /**
     * Compared with ComposeUiVersion constants in getSensors to choose the attach hook and the
     * onRequestMeasure variant.
     */
    private final ComposeUiVersion composeUiVersion;

    public SessionReplayComposeViewSensor(ClassResolver classResolver) {
        this.resolvedInstrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
        this.composeUiVersion = ComposeUi.getVersion(classResolver);
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        // Exact name match only, so subclasses and other classes with the same method names are
        // not instrumented by this group.
        return ANDROID_COMPOSE_VIEW_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        // A fresh list on each call, in the order added: four fixed sensors, then two attach
        // sensors, two detach sensors and one onRequestMeasure sensor, nine in every version
        // branch.
        List<MethodSensor> methodSensorList = new ArrayList<>();
        methodSensorList.add(generateOnAttachedToWindowSensor());
        methodSensorList.add(generateOnDetachedFromWindowSensor());
        methodSensorList.add(generateOnLayoutChangeSensor());
        methodSensorList.add(generateAddAndroidViewSensor());
        // From 1.8 on, onPostAttach is hooked instead of onAttach; for example V1_8 or any later
        // version takes this branch and V1_7 takes the else branch. In both branches the callback
        // is registered twice, once against the fixed compose InstrumentorComposeApi class and
        // once against the resolved class.
        if (this.composeUiVersion.isLaterOrEqual(ComposeUiVersion.V1_8)) {
            methodSensorList.add(generateOnPostAttachSensor("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"));
            methodSensorList.add(generateOnPostAttachSensor(this.resolvedInstrumentorApi));
        } else {
            methodSensorList.add(generateOnAttachSensor("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"));
            methodSensorList.add(generateOnAttachSensor(this.resolvedInstrumentorApi));
        }
        // Detach is registered against both API classes whatever the version.
        methodSensorList.add(generateOnDetachSensor("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"));
        methodSensorList.add(generateOnDetachSensor(this.resolvedInstrumentorApi));

        // onRequestMeasure functions
        if (this.composeUiVersion == ComposeUiVersion.V1_4) {
            methodSensorList.add(generateOnRequestMeasureSensor_1_4());
        } else if (this.composeUiVersion == ComposeUiVersion.V1_5 || this.composeUiVersion == ComposeUiVersion.V1_6) {
            methodSensorList.add(generateOnRequestMeasureSensor_Post_1_4("com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi"));
        } else {
            methodSensorList.add(generateOnRequestMeasureSensor_Post_1_4("com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi"));
        }

        return methodSensorList;
    }

    private MethodSensor generateOnLayoutChangeSensor() {
        MethodInfo methodInfo = new MethodInfo(ON_LAYOUT_CHANGE_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION, ACC_PUBLIC, null, new ArrayList<>());
        // Injects onLayoutChange(LayoutInfo) on the resolved API class and forwards the LayoutNode
        // argument where the callee declares LayoutInfo.
        return new MethodSensorImpl(
                methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(this.resolvedInstrumentorApi),
                                "onLayoutChange",
                                "(Landroidx/compose/ui/layout/LayoutInfo;)V"
                        ),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }

    private MethodSensor generateOnAttachSensor(String instrumentorApiName){
        MethodInfo methodInfo = new MethodInfo(ON_ATTACH_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION, ACC_PUBLIC, null, new ArrayList<>());
        return new MethodSensorImpl(
                methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(instrumentorApiName),
                                "onAttach",
                                "(Landroidx/compose/ui/layout/LayoutInfo;Landroid/view/View;)V"
                        ),
                        (instructions, startParameterIndex) -> {
                            // Pushes the LayoutNode parameter first and then this, the
                            // AndroidComposeView, to match the callee's (LayoutInfo, View) order;
                            // swapping the two loads would not match the descriptor.
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex));
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        }
                )
        );
    }

    private MethodSensor generateOnPostAttachSensor(String instrumentorApiName){
        MethodInfo methodInfo = new MethodInfo(ON_POST_ATTACH_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION, ACC_PUBLIC, null, new ArrayList<>());
        // Uses the same callback and argument loads as generateOnAttachSensor, wrapped in
        // ExitMethodTransformation instead of StartMethodTransformation; getSensors picks one of
        // the two by version, so a build never registers both.
        return new MethodSensorImpl(
                methodInfo,
                new ExitMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(instrumentorApiName),
                                "onAttach",
                                "(Landroidx/compose/ui/layout/LayoutInfo;Landroid/view/View;)V"
                        ),
                        (instructions, startParameterIndex) -> {
                            // Same argument order as the onAttach hook: the LayoutNode parameter,
                            // then this as the View.
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex));
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        }
                )
        );
    }

    private MethodSensor generateOnDetachSensor(String instrumentorApiName){
        MethodInfo methodInfo = new MethodInfo(ON_DETACH_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION, ACC_PUBLIC, null, new ArrayList<>());
        // Forwards only the LayoutNode parameter to onDetach(LayoutInfo).
        return new MethodSensorImpl(
                methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(instrumentorApiName),
                                "onDetach",
                                "(Landroidx/compose/ui/layout/LayoutInfo;)V"
                        ),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }

    private MethodSensor generateAddAndroidViewSensor(){
        // Matched with ACC_PUBLIC | ACC_FINAL, while the other AndroidComposeView hooks here use a
        // single access flag.
        MethodInfo methodInfo = new MethodInfo(
                ADD_ANDROID_VIEW_FUNCTION_NAME,
                ADD_ANDROID_VIEW_DESCRIPTION,
                ACC_PUBLIC | ACC_FINAL,
                null,
                new ArrayList<>()
        );
        // Always targets the fixed compose InstrumentorComposeApi class, not the resolved one;
        // getViewProvider turns the holder into its View before the call.
        return new MethodSensorImpl(
                methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"),
                                "onAddAndroidView",
                                "(Landroid/view/View;Landroidx/compose/ui/layout/LayoutInfo;)V"
                        ),
                        getViewProvider()
                )
        );
    }

    private MethodSensor generateOnAttachedToWindowSensor() {
        MethodInfo methodInfo = new MethodInfo(
                "onAttachedToWindow",
                "()V",
                ACC_PROTECTED,
                null,
                new ArrayList<>()
        );
        // Calls onAttachedToWindow(View, LayoutInfo) with this and the root LayoutNode; the hooked
        // method has no parameters, so the provider reads only local slot 0.
        return new MethodSensorImpl(
                methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"),
                                "onAttachedToWindow",
                                "(Landroid/view/View;Landroidx/compose/ui/layout/LayoutInfo;)V"
                        ),
                        getRootProvider()
                )
        );
    }

    private MethodSensor generateOnDetachedFromWindowSensor() {
        MethodInfo methodInfo = new MethodInfo(
                "onDetachedFromWindow",
                "()V",
                ACC_PROTECTED,
                null,
                new ArrayList<>()
        );

        // withThis supplies the only argument, because onDetachedFromWindow has no parameters and
        // the callee takes just the View.
        return new MethodSensorImpl(
                methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"),
                                "onDetachedFromWindow",
                                "(Landroid/view/View;)V"
                        ),
                        ParameterInstructionProvider.withThis()
                )
        );
    }

    /**
     * Leaves two values on the stack in callee order: this, consumed as the View, then
     * this.getRoot(), consumed as the LayoutInfo. The first ALOAD 0 stays as the first argument,
     * and the second is the receiver that getRoot consumes.
     */
    private ParameterInstructionProvider getRootProvider() {
        return (instructions, startParameterIndex) -> {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(
                    Utils.generateMethodInstructionNode(
                            MethodInstruction.createPublicMethodInstruction(
                                    Utils.dotToSlash(ANDROID_COMPOSE_VIEW_SOURCE),
                                    "getRoot",
                                    "()Landroidx/compose/ui/node/LayoutNode;"
                            )
                    )
            );
        };
    }

    /**
     * Builds (View, LayoutInfo) from addAndroidView's parameters: loads the AndroidViewHolder at
     * startParameterIndex, replaces it with holder.getView(), then loads the next slot, the
     * LayoutNode. The +1 holds because a reference takes one slot, so the stack ends as View,
     * LayoutNode.
     */
    private ParameterInstructionProvider getViewProvider(){
        return (instructions, startParameterIndex) -> {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex));
            instructions.add(
                    Utils.generateMethodInstructionNode(
                            MethodInstruction.createPublicMethodInstruction(
                                    Utils.dotToSlash("androidx.compose.ui.viewinterop.AndroidViewHolder"),
                                    "getView",
                                    "()Landroid/view/View;"
                            )
                    )
            );
            instructions.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex + 1));
        };
    }

    /**
     * Used only for Compose UI 1.4, whose onRequestMeasure carries two boolean flags; it calls the
     * compose14 API class, neither the resolved class nor the compose one.
     */
    private MethodSensor generateOnRequestMeasureSensor_1_4() {
        MethodInfo methodInfo = new MethodInfo(
                "onRequestMeasure",
                "(Landroidx/compose/ui/node/LayoutNode;ZZ)V",
                ACC_PUBLIC,
                null,
                new ArrayList<>()
        );

        // withAllParameters gets the one-parameter descriptor rather than (LayoutNode;ZZ)V, so the
        // argument loads are derived from a single LayoutNode parameter, matching the callee's
        // single LayoutInfo; the flags are not forwarded.
        return new MethodSensorImpl(
                methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash("com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi"),
                                "onRequestMeasure",
                                "(Landroidx/compose/ui/layout/LayoutInfo;)V"
                        ),
                        ParameterInstructionProvider.withAllParameters("(Landroidx/compose/ui/node/LayoutNode;)V")
                )
        );
    }

    /**
     * Shared by 1.5 and later versions; only the API class name varies, and getSensors passes it
     * in as compose15 or compose17.
     */
    private MethodSensor generateOnRequestMeasureSensor_Post_1_4(String instrumentorApiInterfaceName) {
        MethodInfo methodInfo = new MethodInfo(
                "onRequestMeasure",
                "(Landroidx/compose/ui/node/LayoutNode;ZZZ)V",
                ACC_PUBLIC,
                null,
                new ArrayList<>()
        );

        return new MethodSensorImpl(
                methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(instrumentorApiInterfaceName),
                                "onRequestMeasure",
                                "(Landroidx/compose/ui/layout/LayoutInfo;)V"
                        ),
                        ParameterInstructionProvider.withAllParameters("(Landroidx/compose/ui/node/LayoutNode;)V")
                )
        );
    }
}
