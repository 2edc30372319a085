/*
 * Builds a sub-transformer aimed at one public static boolean method, isFullSessionEnabled, in the
 * agent's configuration class, whose instructions are handed to Utils.replaceGetterInstructions
 * with the value true. generateTransformer wraps a single sensor group in a DefaultSubTransformer
 * named "FullSessionReplayTransformer". mandatoryClasses reports the same class name that the
 * group's class filter compares against, so both rely on CONFIGURATION_CLASS.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;

public class FullSessionReplayTransformerFactory implements TransformerFactory {

    /**
     * Dotted, fully qualified name; it is both the mandatory class and the exact-match filter
     * target, so a change here moves both together.
     */
    private static final String CONFIGURATION_CLASS = "com.dynatrace.android.agent.conf.ConfigurationFactory";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        // The list holds exactly one sensor group, the one for the session replay getter.
        sensors.add(generateEnableFullSessionReplaySensor());
        return new DefaultSubTransformer("FullSessionReplayTransformer", new ArrayList<>(), sensors, classResolver);
    }

    @Override
    public List<String> mandatoryClasses() {
        return List.of(CONFIGURATION_CLASS);
    }

    private SensorGroup<MethodSensor> generateEnableFullSessionReplaySensor() {
        // The method is matched by name, by descriptor "()Z" (no arguments, returns boolean) and
        // by public static access flags.
        MethodInfo methodInfo = new MethodInfo(
                "isFullSessionEnabled",
                "()Z",
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                null,
                new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> CONFIGURATION_CLASS.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(methodInfo, new FullSessionReplayTransformation())});
    }

    private static class FullSessionReplayTransformation implements MethodTransformation {

        @Override
        public void transformMethod(MethodNode methodNode, int parameterIndex) {
            InsnList instructions = methodNode.instructions;
            // The value true is passed along with the method's own instruction list, so the
            // rewrite happens on this MethodNode in place.
            Utils.replaceGetterInstructions(instructions, true);
        }
    }
}
