/*
 * Makes the configuration factory class's public static, no-argument boolean method
 * isUserInteractionEnabled return true. generateTransformer wraps one sensor group in a
 * DefaultSubTransformer. That group matches classes by exact name and holds a single method
 * sensor. mandatoryClasses reports the same class name, so one constant drives both the class
 * filter and the requirement list.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

public class UserInteractionTransformerFactory implements TransformerFactory {

    /**
     * Fully qualified dotted name, compared with equals against the class info name, so it must
     * match exactly.
     */
    private final static String CONFIGURATION_CLASS = "com.dynatrace.android.agent.conf.ConfigurationFactory";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        var sensorGroupList = new ArrayList<SensorGroup<MethodSensor>>();
        sensorGroupList.add(generateEnableUserInteractionSensor());

        // The transformer receives the single sensor group plus a new empty list as its second
        // argument.
        return new DefaultSubTransformer("UserInteractionTransformer", new ArrayList<>(), sensorGroupList, classResolver);
    }

    @Override
    public List<String> mandatoryClasses() {
        return List.of(CONFIGURATION_CLASS);
    }

    private SensorGroup<MethodSensor> generateEnableUserInteractionSensor() {
        // The descriptor ()Z and ACC_PUBLIC | ACC_STATIC describe the target: no parameters and a
        // boolean result.
        var methodInfo = new MethodInfo("isUserInteractionEnabled", "()Z", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, null, new ArrayList<>());
        return new SensorGroupImpl<MethodSensor>(
                otherClassInfo -> CONFIGURATION_CLASS.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(methodInfo, new UserInteractionTransformation())
                }
        );
    }

    private static class UserInteractionTransformation implements MethodTransformation {
        // Replaces the whole method body with "return true"
        @Override
        public void transformMethod(MethodNode methodNode, int startParameterIndex) {
            InsnList insnList = methodNode.instructions;
            // Clearing first leaves the two added instructions as the only code. ICONST_1 pushes
            // int 1, which the JVM treats as boolean true when IRETURN returns it.
            insnList.clear();
            insnList.add(new InsnNode(Opcodes.ICONST_1));
            insnList.add(new InsnNode(Opcodes.IRETURN));
        }
    }
}
