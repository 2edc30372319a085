/*
 * Creates a lifecycle sub-transformer with one mandatory method sensor. The sensor targets the
 * row/column measure policy class and replaces the body of its public no-argument toString method
 * with generated bytecode. That class is listed as mandatory, and it is resolved through the class
 * resolver when the sensor group is built.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.InstructionsOnlyMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Provides a toString method for the row/column measure policy that appends
 * the layout orientation to the default object description.
 */
public class ComposeUserInteractionNewMethodsFactory implements TransformerFactory {

    private static final String ROW_COLUMN_MEASURE_POLICY_SOURCE = "androidx.compose.foundation.layout.RowColumnImplKt$rowColumnMeasurePolicy$1";

    @Override
    public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateToStringSensor(classResolver));

        return new LifecycleSubTransformer(ComposeUserInteractionNewMethodsFactory.class.getSimpleName(), methodSensors);
    }

    @Override
    public List<String> mandatoryClasses() {
        return Collections.singletonList(ROW_COLUMN_MEASURE_POLICY_SOURCE);
    }

    private SensorGroup<MandatoryMethodSensor> generateToStringSensor(final ClassResolver classResolver) {
        // The sensor matches only this exact name, descriptor and public access, so the generated
        // body is written only into a toString of this shape.
        MethodInfo toString = new MethodInfo("toString", "()Ljava/lang/String;", Opcodes.ACC_PUBLIC, null, new ArrayList<>());

        // The index argument is unused; the body addresses locals by fixed slots: 0 holds this,
        // and 1, 2 and 3 hold the intermediate strings.
        ParameterInstructionProvider parameterProviderForDebugging = (methodInstructions, originalNodeVarIndex) -> {
            // Object.toString is called non-virtually, so the result is the default description
            // rather than a recursive call into this replaced method.
            methodInstructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            methodInstructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/lang/Object", "toString", "()Ljava/lang/String;", false));
            methodInstructions.add(new VarInsnNode(Opcodes.ASTORE,  1));

            methodInstructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // The owner and field name must match the compiled lambda class exactly, otherwise the
            // field lookup fails at run time.
            methodInstructions.add(new FieldInsnNode(Opcodes.GETFIELD, "androidx/compose/foundation/layout/RowColumnImplKt$rowColumnMeasurePolicy$1", "$orientation", "Landroidx/compose/foundation/layout/LayoutOrientation;"));
            methodInstructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "androidx/compose/foundation/layout/LayoutOrientation", "toString", "()Ljava/lang/String;", false));
            methodInstructions.add(new VarInsnNode(Opcodes.ASTORE, 2));

            // Builds the suffix " orientation = " plus the orientation's string, then appends it
            // to the default description stored in slot 1.
            methodInstructions.add(new LdcInsnNode(" orientation = "));
            methodInstructions.add(new VarInsnNode(Opcodes.ALOAD, 2));
            methodInstructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/String", "concat", "(Ljava/lang/String;)Ljava/lang/String;", false));
            methodInstructions.add(new VarInsnNode(Opcodes.ASTORE, 3));

            methodInstructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
            methodInstructions.add(new VarInsnNode(Opcodes.ALOAD, 3));
            methodInstructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/String", "concat", "(Ljava/lang/String;)Ljava/lang/String;", false));

            // Returns the string left on the stack by the last concat call.
            methodInstructions.add(new InsnNode(Opcodes.ARETURN));
        };

        return new SensorGroupImpl<>(classResolver.resolveClass(ROW_COLUMN_MEASURE_POLICY_SOURCE),
                new MandatoryMethodSensorImpl(toString, new InstructionsOnlyMethodTransformation(parameterProviderForDebugging)));
    }
}
