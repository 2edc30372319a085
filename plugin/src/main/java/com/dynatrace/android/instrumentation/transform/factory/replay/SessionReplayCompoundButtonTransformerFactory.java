/*
 * Rewrites call sites of setOnCheckedChangeListener on CompoundButton and on RadioGroup so they go
 * to static hooks on the instrumentor API. Each hook descriptor is the original one with the
 * receiver added as the first parameter. The receiver and listener the app code already pushed
 * therefore match the hook's arguments in order. There is one group per resolved widget class.
 * Both hooks are named setOnCheckedChangedListener and are told apart only by their descriptors.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;

import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.INSTRUMENTOR_API;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.hook;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.replace;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.withReceiver;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.withReceiverAndArgument;

/**
 * Session Replay: the check listeners of compound buttons and radio groups are set through the replay interceptors, which wrap them.
 */
public class SessionReplayCompoundButtonTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> sensors = new ArrayList<>();
        // (OnCheckedChangeListener)V becomes (CompoundButton, OnCheckedChangeListener)V: the
        // button, already on the stack below the listener, becomes the hook's first argument.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("android.widget.CompoundButton"),
                replace("setOnCheckedChangeListener", "(Landroid/widget/CompoundButton$OnCheckedChangeListener;)V",
                        INSTRUMENTOR_API, "setOnCheckedChangedListener",
                        "(Landroid/widget/CompoundButton;Landroid/widget/CompoundButton$OnCheckedChangeListener;)V")));
        // RadioGroup has its own listener type, so it needs a separate hook overload and its own
        // group.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("android.widget.RadioGroup"),
                replace("setOnCheckedChangeListener", "(Landroid/widget/RadioGroup$OnCheckedChangeListener;)V",
                        INSTRUMENTOR_API, "setOnCheckedChangedListener",
                        "(Landroid/widget/RadioGroup;Landroid/widget/RadioGroup$OnCheckedChangeListener;)V")));
        // Instruction sensors only; widget classes and listener implementations themselves are not
        // changed.
        return new DefaultSubTransformer("SessionReplayCompoundButtonTransformerFactory", sensors, new ArrayList<>(), classResolver);
    }
}
