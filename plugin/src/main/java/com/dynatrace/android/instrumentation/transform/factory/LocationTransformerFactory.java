/*
 * Builds the location sub-transformer. One sensor group selects every class whose super types
 * include LocationListener. It rewrites that class's public onLocationChanged(Location) so that,
 * before the original body runs, the Location argument is passed to the static
 * Dynatrace.setGpsLocation hook. The hook's result is dropped, so the method's own code runs on an
 * unchanged stack. The sub-transformer uses method sensors only; its instruction sensor list is
 * empty.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Location monitoring: each location the app's LocationListeners receive is passed on to
 * Dynatrace.setGpsLocation(location) first.
 */
public class LocationTransformerFactory implements TransformerFactory {

    /**
     * Dotted name, because it is compared with the dotted entries of getSuperTypes() and not with
     * slash-form descriptors.
     */
    private static final String LOCATION_LISTENER = "android.location.LocationListener";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        sensors.add(new SensorGroupImpl<>(classInfo -> classInfo.getSuperTypes().contains(LOCATION_LISTENER),
                new MethodSensorImpl(new MethodInfo("onLocationChanged", "(Landroid/location/Location;)V",
                        Opcodes.ACC_PUBLIC, null, null),
                        (methodNode, index) -> TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
                            // index is the local slot of the method's first parameter, here the
                            // Location, so the hook gets the same object the listener received.
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, index));
                            instructions.add(Utils.generateMethodInstructionNode(CallSiteHooks.hook(
                                    "com/dynatrace/android/agent/Dynatrace", "setGpsLocation",
                                    "(Landroid/location/Location;)I")));
                            // The hook's descriptor ends in I, so the call leaves an int on the
                            // stack; POP removes it, so the operand stack is as the original
                            // method start expects.
                            instructions.add(new InsnNode(Opcodes.POP));
                        }))));
        // No instruction sensors: only the bodies of matching listener methods change, and no call
        // sites are rewritten.
        return new DefaultSubTransformer("LocationTransformer", new ArrayList<>(), sensors, classResolver);
    }
}
