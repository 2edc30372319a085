package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.VarInsnNode;

import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.INSTRUMENTOR_API;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.hook;

/**
 * Session Replay: the view of every app fragment (AndroidX or platform) is handed to the replay
 * tracking when it is created. The fragments of the AndroidX libraries themselves are left out,
 * since the app fragments that extend them are hooked already.
 */
public class SessionReplayFragmentTransformerFactory implements TransformerFactory {

    private static final String ON_VIEW_CREATED_DESC = "(Landroid/view/View;Landroid/os/Bundle;)V";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> sensors = new ArrayList<>();
        sensors.add(new SensorGroupImpl<>(classInfo -> !classInfo.getName().startsWith("androidx.")
                && (classInfo.getSuperTypes().contains("androidx.fragment.app.Fragment")
                || classInfo.getSuperTypes().contains("android.app.Fragment")),
                new MandatoryMethodSensorImpl(new MethodInfo("onViewCreated", ON_VIEW_CREATED_DESC, Opcodes.ACC_PUBLIC, null, null),
                        new StartMethodTransformation(hook(INSTRUMENTOR_API, "fragmentViewCreated",
                                "(Ljava/lang/Object;Landroid/view/View;Landroid/os/Bundle;)V"), (instructions, index) -> {
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, index));
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, index + 1));
                        }))));
        return new LifecycleSubTransformer("SessionReplayFragmentTransformer", sensors);
    }
}
