/*
 * Builds the sub-transformer that makes Application.onCreate end with a call to the static
 * startReplayProcess hook on the instrumentor API, passing the application itself. It uses a
 * mandatory method sensor run by a LifecycleSubTransformer, so every class with Application among
 * its super types is matched. Unlike the lifecycle factory's predicate, this one does not leave
 * out the agent's own Application. That class is also returned as mandatory, so it is instrumented
 * even where the class filters would exclude it.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.INSTRUMENTOR_API;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.hook;

/**
 * Session Replay: Application.onCreate of every Application subclass (added where missing) ends by
 * starting the replay process, after the agent was started at its beginning.
 */
public class ServiceInitializationTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> sensors = new ArrayList<>();
        // No name exclusion: com.dynatrace.android.app.Application matches as well.
        sensors.add(new SensorGroupImpl<>(classInfo -> classInfo.getSuperTypes().contains("android.app.Application"),
                new MandatoryMethodSensorImpl(new MethodInfo("onCreate", "()V", Opcodes.ACC_PUBLIC, null, null),
                        new ExitMethodTransformation(hook(INSTRUMENTOR_API, "startReplayProcess", "(Landroid/app/Application;)V"),
                                ParameterInstructionProvider.withThis()))));
        // The lifecycle sub-transformer is given only the mandatory method sensors; no class
        // resolver or instruction sensors are involved.
        return new LifecycleSubTransformer("ServiceInitializationTransformer", sensors);
    }

    @Override
    public List<String> mandatoryClasses() {
        // Dotted class name, as mandatoryClasses expects. List.of returns an unmodifiable list.
        return List.of("com.dynatrace.android.app.Application");
    }
}
