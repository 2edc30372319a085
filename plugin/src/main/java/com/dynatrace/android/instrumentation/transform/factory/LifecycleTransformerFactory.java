package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * Starts the agent: Application.onCreate of every Application subclass (added where the class does
 * not override it) first calls Callback.onCreate(this). Activity lifecycle is tracked by the
 * agent itself once it runs. The agent's own Application, which the manifest names when the app
 * has none, calls Callback.onCreate itself and is left out.
 */
public class LifecycleTransformerFactory implements TransformerFactory {

    private static final String APPLICATION = "android.app.Application";
    private static final String AGENT_APPLICATION = "com.dynatrace.android.app.Application";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> sensors = new ArrayList<>();
        sensors.add(new SensorGroupImpl<>(classInfo -> classInfo.getSuperTypes().contains(APPLICATION)
                && !AGENT_APPLICATION.equals(classInfo.getName()),
                new MandatoryMethodSensorImpl(new MethodInfo("onCreate", "()V", Opcodes.ACC_PUBLIC, null, null),
                        new StartMethodTransformation(CallSiteHooks.hook(CallSiteHooks.CALLBACK, "onCreate",
                                "(Landroid/app/Application;)V"), ParameterInstructionProvider.withThis()))));
        return new LifecycleSubTransformer("LifecycleTransformer", sensors);
    }
}
