/*
 * Builds a lifecycle sub-transformer with two mandatory method sensors, one for each agent
 * modifier class. Each sensor clears the body of that class's update method and writes a new one.
 * The descriptor the sensor matches and the instructions it writes are both chosen from the
 * Compose UI version read through the class resolver, so the match and the generated return agree:
 * version 1.4 loads and returns the node argument, while later versions return void. Both modifier
 * classes are also declared mandatory.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.sensor.method.InstructionsOnlyMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Replaces the update method of the Dynatrace Compose modifiers so that it returns
 * the given node unchanged.
 */
public class ComposeUserInteractionModifiersFactory implements TransformerFactory {

    private static final String BASIC_TEXT_MODIFIER_SOURCE = "com.dynatrace.agent.compose.userinteraction.sensor.DTBasicTextModifier";
    private static final String FUNCTION_NAME_MODIFIER_SOURCE = "com.dynatrace.agent.compose.userinteraction.sensor.DTFunctionNameModifier";

    private static final String UPDATE_NAME = "update";
    /**
     * Takes one Modifier$Node and returns a Modifier$Node (Compose UI 1.4) or nothing (from 1.5 on);
     * the name and descriptor must match the target method exactly or the mandatory sensor finds
     * nothing.
     */
    private static final String UPDATE_DESC = "(Landroidx/compose/ui/Modifier$Node;)Landroidx/compose/ui/Modifier$Node;";
    /**
     * Used for every Compose UI version other than 1.4, including unknown ones, because updateDesc
     * only tests for 1.4.
     */
    private static final String UPDATE_DESC_1_5 = "(Landroidx/compose/ui/Modifier$Node;)V";

    @Override
    public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateBasicTextModifierSensor(classResolver));
        methodSensors.add(generateFunctionNameModifierSensor(classResolver));

        return new LifecycleSubTransformer(ComposeUserInteractionModifiersFactory.class.getSimpleName(), methodSensors);
    }

    @Override
    public List<String> mandatoryClasses() {
        return Arrays.asList(BASIC_TEXT_MODIFIER_SOURCE, FUNCTION_NAME_MODIFIER_SOURCE);
    }

    private SensorGroup<MandatoryMethodSensor> generateBasicTextModifierSensor(final ClassResolver classResolver) {
        // The version is read here to pick the descriptor and read again in returnNode when the
        // body is written; both reads must see the same version for the written return to fit the
        // matched descriptor.
        MethodInfo updateMethodInfo = new MethodInfo(UPDATE_NAME, updateDesc(classResolver), Opcodes.ACC_PUBLIC, null, new ArrayList<>());

        // The second lambda argument is the start parameter index handed over by
        // InstructionsOnlyMethodTransformation, and returnNode uses it directly as the local slot
        // that ALOAD reads for version 1.4.
        ParameterInstructionProvider parameterProviderForDebugging = (methodInstructions, originalNodeVarIndex) -> {
            returnNode(classResolver, methodInstructions, originalNodeVarIndex);
        };

        return new SensorGroupImpl<>(classResolver.resolveClass(BASIC_TEXT_MODIFIER_SOURCE),
                new MandatoryMethodSensorImpl(updateMethodInfo, new InstructionsOnlyMethodTransformation(parameterProviderForDebugging)));
    }

    /**
     * Built the same way as the basic text sensor; only the target class differs.
     */
    private SensorGroup<MandatoryMethodSensor> generateFunctionNameModifierSensor(final ClassResolver classResolver) {
        MethodInfo updateMethodInfo = new MethodInfo(UPDATE_NAME, updateDesc(classResolver), Opcodes.ACC_PUBLIC, null, new ArrayList<>());

        ParameterInstructionProvider parameterProviderForDebugging = (methodInstructions, originalNodeVarIndex) -> {
            returnNode(classResolver, methodInstructions, originalNodeVarIndex);
        };

        return new SensorGroupImpl<>(classResolver.resolveClass(FUNCTION_NAME_MODIFIER_SOURCE),
                new MandatoryMethodSensorImpl(updateMethodInfo, new InstructionsOnlyMethodTransformation(parameterProviderForDebugging)));
    }

    private static String updateDesc(ClassResolver classResolver) {
        return ComposeUi.getVersion(classResolver) == ComposeUiVersion.V1_4 ? UPDATE_DESC : UPDATE_DESC_1_5;
    }

    /**
     * Writes the complete new body into a list that was just cleared. For 1.4 it pushes the
     * incoming node and returns it, matching the Modifier$Node return type. For later versions a
     * bare RETURN fits the void descriptor.
     */
    private static void returnNode(ClassResolver classResolver, InsnList methodInstructions, int originalNodeVarIndex) {
        if (ComposeUi.getVersion(classResolver) == ComposeUiVersion.V1_4) {
            methodInstructions.add(new VarInsnNode(Opcodes.ALOAD, originalNodeVarIndex));
            methodInstructions.add(new InsnNode(Opcodes.ARETURN));
        } else {
            methodInstructions.add(new InsnNode(Opcodes.RETURN));
        }
    }
}
