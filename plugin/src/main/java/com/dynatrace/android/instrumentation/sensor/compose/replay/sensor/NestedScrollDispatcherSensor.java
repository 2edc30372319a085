package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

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
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Reports the nested scrolling of Compose scroll containers to the instrumentor API: every post
 * scroll with the offset left unconsumed (0 while the content scrolls, other values on
 * overscroll), and every post fling (the gesture has ended).
 */
public class NestedScrollDispatcherSensor implements SensorGroup<MethodSensor> {

    private static final String NESTED_SCROLL_DISPATCHER_SOURCE =
            "androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher";
    /**
     * dispatchPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset,
     * the inline classes compiled to longs and an int, the name mangled by them.
     */
    private static final String POST_SCROLL_NAME = "dispatchPostScroll-DzOQY0M";
    private static final String POST_SCROLL_DESCRIPTION = "(JJI)J";
    /**
     * The suspending dispatchPostFling(consumed: Velocity, available: Velocity): Velocity.
     */
    private static final String POST_FLING_NAME = "dispatchPostFling-RZ2iAVY";
    private static final String POST_FLING_DESCRIPTION = "(JJLkotlin/coroutines/Continuation;)Ljava/lang/Object;";

    private final String instrumentorApi;

    public NestedScrollDispatcherSensor(ClassResolver classResolver) {
        instrumentorApi = Utils.dotToSlash(ComposeUi.getInstrumentorApi(classResolver));
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return NESTED_SCROLL_DISPATCHER_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        // The first long (two slots) is the consumed offset, so the available one starts two
        // slots after the first parameter.
        ParameterInstructionProvider available =
                (instructions, startParameterIndex) -> instructions.add(new VarInsnNode(Opcodes.LLOAD, startParameterIndex + 2));
        MethodSensor postScroll = new MethodSensorImpl(
                new MethodInfo(POST_SCROLL_NAME, POST_SCROLL_DESCRIPTION, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>()),
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(instrumentorApi, "onPostScroll", "(J)V"), available));
        MethodSensor postFling = new MethodSensorImpl(
                new MethodInfo(POST_FLING_NAME, POST_FLING_DESCRIPTION, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>()),
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(instrumentorApi, "onPostFling", "()V"),
                        (instructions, startParameterIndex) -> {
                        }));
        return List.of(postScroll, postFling);
    }
}
