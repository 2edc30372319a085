/*
 * Rewrites the agent's configuration class itself instead of any call site. In the class named by
 * CONFIGURATION_CLASS, the body of the public static isNewSecondaryServiceEnabled() is replaced so
 * that it returns true. The same class is also reported through mandatoryClasses().
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * Switches Session Replay to the new secondary service: the agent's
 * ConfigurationFactory.isNewSecondaryServiceEnabled() returns true.
 */
public class SessionReplayNewSecondaryServiceTransformerFactory implements TransformerFactory {

    /**
     * Dotted form, compared with equals against classInfo.getName(), so only this exact class
     * matches.
     */
    private static final String CONFIGURATION_CLASS = "com.dynatrace.android.agent.conf.ConfigurationFactory";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        // The replacement ignores the index argument. replaceGetterInstructions clears the
        // instruction list and adds ICONST_1 then IRETURN, so whatever the method did before is
        // dropped.
        sensors.add(new SensorGroupImpl<>(classInfo -> CONFIGURATION_CLASS.equals(classInfo.getName()),
                new MethodSensorImpl(new MethodInfo("isNewSecondaryServiceEnabled", "()Z",
                        Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, null, null),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, true))));
        return new DefaultSubTransformer("SessionReplayNewSecondaryServiceTransformer", new ArrayList<>(), sensors, classResolver);
    }

    @Override
    public List<String> mandatoryClasses() {
        // List.of returns an immutable list holding just this one class name.
        return List.of(CONFIGURATION_CLASS);
    }
}
