/*
 * Wraps the Modifier argument of Compose Foundation's scrollingContainer so that a scroll modifier
 * is chained onto it before the function body runs. Two sensors are produced, one for the current
 * signature and one for the older composable signature. Both share the same rewrite. The prepended
 * bytecode takes the first parameter, appends a freshly constructed scroll modifier with
 * Modifier.then, and stores the combined chain into the slot given by startParameterIndex. The
 * modifier class sits in a package resolved from the ClassResolver when the sensor is built.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class SessionReplayScrollingContainerSensor implements SensorGroup<MethodSensor> {

    private static final String SCROLLING_CONTAINER_SOURCE =
            "androidx.compose.foundation.ScrollingContainerKt";
    private static final String SCROLLING_CONTAINER_FUNCTION_NAME = "scrollingContainer";
    /**
     * Ten parameters and no Composer; compared with the older form, a boolean and an
     * OverscrollEffect come before the BringIntoViewSpec, and the Modifier stays first.
     */
    private static final String SCROLLING_CONTAINER_DESCRIPTION =
            "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/gestures/ScrollableState;Landroidx/compose/foundation/gestures/Orientation;ZZLandroidx/compose/foundation/gestures/FlingBehavior;Landroidx/compose/foundation/interaction/MutableInteractionSource;ZLandroidx/compose/foundation/OverscrollEffect;Landroidx/compose/foundation/gestures/BringIntoViewSpec;)Landroidx/compose/ui/Modifier;";
    /**
     * The same function before Foundation 1.8: a composable without the overscroll parameters, so
     * the composer and the two ints the Compose compiler adds follow the BringIntoViewSpec.
     */
    private static final String SCROLLING_CONTAINER_DESCRIPTION_1_7 =
            "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/gestures/ScrollableState;Landroidx/compose/foundation/gestures/Orientation;ZZLandroidx/compose/foundation/gestures/FlingBehavior;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/gestures/BringIntoViewSpec;Landroidx/compose/runtime/Composer;II)Landroidx/compose/ui/Modifier;";

    /**
     * Internal, slash-separated name used as-is as the owner of NEW and INVOKESPECIAL, so the
     * resolved package must already be in slash form.
     */
    private final String scrollModifier;

    public SessionReplayScrollingContainerSensor(ClassResolver classResolver) {
        String composePackage = ComposeUi.getVersionPackage(classResolver);
        scrollModifier = composePackage + "/model/DTScrollModifier";
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return SCROLLING_CONTAINER_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        // The two sensors differ only in the descriptor they name, so either signature of the
        // function gets the same rewrite.
        return List.of(generateScrollableModifierSensor(SCROLLING_CONTAINER_DESCRIPTION),
                generateScrollableModifierSensor(SCROLLING_CONTAINER_DESCRIPTION_1_7));
    }

    private MethodSensor generateScrollableModifierSensor(String description) {
        MethodInfo methodInfo =
                new MethodInfo(
                        SCROLLING_CONTAINER_FUNCTION_NAME,
                        description,
                        Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL,
                        null,
                        new ArrayList<>());
        MethodTransformation scrollableModifierTransformation =
                ((methodNode, startParameterIndex) ->
                        TransformerUtils.insertAtMethodStart(
                                methodNode,
                                instructions -> {
                                    // load first param to stack and assign into returned modifier
                                    instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                                    // create new instance of the modifier class
                                    instructions.add(
                                            new TypeInsnNode(
                                                    Opcodes.NEW, scrollModifier));
                                    // INVOKESPECIAL <init> consumes one reference and returns
                                    // nothing, so DUP keeps a copy: the stack goes from [mod, new,
                                    // new] to [mod, new], and that copy is the argument passed to
                                    // then.
                                    instructions.add(new InsnNode(Opcodes.DUP));
                                    instructions.add(
                                            new MethodInsnNode(
                                                    Opcodes.INVOKESPECIAL,
                                                    scrollModifier,
                                                    "<init>",
                                                    "()V",
                                                    false));
                                    // execute "then" on param modifier passed into scrollingContainer
                                    instructions.add(
                                            new MethodInsnNode(
                                                    Opcodes.INVOKEINTERFACE,
                                                    "androidx/compose/ui/Modifier",
                                                    "then",
                                                    "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;",
                                                    true));
                                    // The result of then, mod.then(scroll), is stored back, so the
                                    // operand stack is empty before the original code runs.
                                    instructions.add(
                                            new VarInsnNode(
                                                    Opcodes.ASTORE,
                                                    startParameterIndex)); // modifier var
                                }));

        return new MethodSensorImpl(methodInfo, scrollableModifierTransformation);
    }
}
