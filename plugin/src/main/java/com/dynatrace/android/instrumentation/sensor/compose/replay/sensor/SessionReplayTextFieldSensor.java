package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeReplayBasicTextFieldFocusTransformation_1_12;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeReplayBasicTextFieldFocusTransformation_1_9;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeReplayBasicTextFieldTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeReplayBasicTextFieldTransformation_1_9;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeFoundation;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeFoundationVersion;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Reports the text typed into the BasicTextFields (and so into the Material text fields built on
 * them): each field gets a DTInputTextModifier, and its value callback (or, for the TextFieldState
 * form, its input transformation) is wrapped so that every change reaches the instrumentor API.
 * The TextFieldState form also reports its focus changes. From Compose UI 1.7 on, the callbacks
 * come from BasicTextFieldComposeCallbackGenerator; before, the lambda the field wraps its
 * onValueChange in is itself wrapped in a WrappingBasicTextFieldComposeCallback.
 */
public class SessionReplayTextFieldSensor implements SensorGroup<MethodSensor> {

    private static final String BASIC_TEXT_FIELD_SOURCE = "androidx.compose.foundation.text.BasicTextFieldKt";
    private static final String BASIC_TEXT_FIELD_OWNER = "androidx/compose/foundation/text/BasicTextFieldKt";
    private static final String BASIC_TEXT_FIELD_NAME = "BasicTextField";

    private static final String FUNCTION1 = "Lkotlin/jvm/functions/Function1;";
    private static final String MODIFIER = "Landroidx/compose/ui/Modifier;";
    private static final String INPUT_TRANSFORMATION = "Landroidx/compose/foundation/text/input/InputTransformation;";
    private static final String CODEPOINT_TRANSFORMATION = "Landroidx/compose/foundation/text/input/internal/CodepointTransformation;";

    private static final String STRING_FORM = "(Ljava/lang/String;" + FUNCTION1 + MODIFIER;
    private static final String VALUE_FORM = "(Landroidx/compose/ui/text/input/TextFieldValue;" + FUNCTION1 + MODIFIER;
    private static final String STATE_FORM = "(Landroidx/compose/foundation/text/input/TextFieldState;" + MODIFIER;

    /**
     * The parameters each generator method takes, in order, and the type of the one it replaces.
     */
    private static final List<String> VALUE_CALLBACK_PARAMETERS = List.of(FUNCTION1, MODIFIER);
    private static final List<String> STATE_CALLBACK_PARAMETERS = List.of(MODIFIER, INPUT_TRANSFORMATION);

    private final ClassResolver classResolver;
    private final boolean generatedCallbacks;
    private final MethodTransformation focusTransformation;

    public SessionReplayTextFieldSensor(ClassResolver classResolver) {
        this.classResolver = classResolver;
        generatedCallbacks = ComposeUi.getVersion(classResolver).isLaterOrEqual(ComposeUiVersion.V1_7);
        focusTransformation = ComposeFoundation.getVersion(classResolver).compareTo(ComposeFoundationVersion.V1_12) >= 0
                ? new ComposeReplayBasicTextFieldFocusTransformation_1_12(classResolver)
                : new ComposeReplayBasicTextFieldFocusTransformation_1_9(classResolver);
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return BASIC_TEXT_FIELD_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        List<MethodSensor> sensors = new ArrayList<>();
        if (generatedCallbacks) {
            sensors.add(textField(STRING_FORM, new ComposeReplayBasicTextFieldTransformation_1_9(classResolver,
                    "generateStringCallback", VALUE_CALLBACK_PARAMETERS, FUNCTION1)));
            sensors.add(textField(VALUE_FORM, new ComposeReplayBasicTextFieldTransformation_1_9(classResolver,
                    "generateTextFieldValueCallback", VALUE_CALLBACK_PARAMETERS, FUNCTION1)));
            // the public form only: it passes its modifier and transformation on to the internal
            // one (with a CodepointTransformation), which BasicSecureTextField calls as well
            MethodTransformation stateCallback = new ComposeReplayBasicTextFieldTransformation_1_9(classResolver,
                    "generateTextFieldStateCallback", STATE_CALLBACK_PARAMETERS, INPUT_TRANSFORMATION);
            sensors.add(textField(STATE_FORM, (methodNode, startParameterIndex) -> {
                if (!methodNode.desc.contains(CODEPOINT_TRANSFORMATION)) {
                    stateCallback.transformMethod(methodNode, startParameterIndex);
                }
            }));
            // only the form that collects the focus state gets a hook
            sensors.add(textField(STATE_FORM, focusTransformation));
        } else {
            MethodTransformation wrapValueLambda = (methodNode, startParameterIndex) -> {
                String lambda = valueLambda(classResolver, methodNode);
                if (lambda != null) {
                    new ComposeReplayBasicTextFieldTransformation(classResolver, lambda)
                            .transformMethod(methodNode, startParameterIndex);
                }
            };
            sensors.add(textField(STRING_FORM, wrapValueLambda));
            sensors.add(textField(VALUE_FORM, wrapValueLambda));
        }
        return sensors;
    }

    private static MethodSensor textField(String descriptionStart, MethodTransformation transformation) {
        return new MethodSensor() {
            @Override
            public boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isLambda) {
                return BASIC_TEXT_FIELD_NAME.equals(methodName) && desc.startsWith(descriptionStart);
            }

            @Override
            public void transformMethod(MethodNode methodNode, int startParameterIndex) {
                transformation.transformMethod(methodNode, startParameterIndex);
            }
        };
    }

    /**
     * The lambda class of the field that takes its onValueChange (the first Function1 lambda built
     * with a Function1), which is what the field hands on as its TextFieldValue callback. The older
     * overloads that only delegate (and restart) build none.
     */
    private static String valueLambda(ClassResolver classResolver, MethodNode methodNode) {
        for (AbstractInsnNode node : methodNode.instructions) {
            if (node instanceof MethodInsnNode && node.getOpcode() == Opcodes.INVOKESPECIAL
                    && ((MethodInsnNode) node).owner.startsWith(BASIC_TEXT_FIELD_OWNER + "$")
                    && "<init>".equals(((MethodInsnNode) node).name) && ((MethodInsnNode) node).desc.contains(FUNCTION1)
                    && classResolver.resolveClass(((MethodInsnNode) node).owner.replace('/', '.')).getInterfaces()
                    .contains("kotlin.jvm.functions.Function1")) {
                return ((MethodInsnNode) node).owner;
            }
        }
        return null;
    }
}
