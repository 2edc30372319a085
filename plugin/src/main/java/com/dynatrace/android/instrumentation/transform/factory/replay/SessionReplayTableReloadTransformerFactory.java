/*
 * Hooks adapter assignments at their call sites. AbsListView.setAdapter(ListAdapter) calls report
 * to the instrumentor API. RecyclerView.setAdapter calls report to the RecyclerView callback class
 * shared with the scroll factory. Through withReceiverAndArgument, both hooks receive the view and
 * the new adapter. The scroll factory's group matches the same RecyclerView.setAdapter call as
 * well and adds its own hook.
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
 * Session Replay: a new adapter of a list view or RecyclerView is reported as a table reload.
 */
public class SessionReplayTableReloadTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> sensors = new ArrayList<>();
        // The hook's first parameter is typed View rather than AbsListView, which accepts the list
        // view receiver as a supertype.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("android.widget.AbsListView"),
                withReceiverAndArgument("setAdapter", "(Landroid/widget/ListAdapter;)V",
                        hook(INSTRUMENTOR_API, "setAdapter", "(Landroid/view/View;Landroid/widget/ListAdapter;)V"))));
        // Uses the package-visible constant from SessionReplayScrollTransformerFactory, so both
        // factories call the same callback class.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("androidx.recyclerview.widget.RecyclerView"),
                withReceiverAndArgument("setAdapter", "(Landroidx/recyclerview/widget/RecyclerView$Adapter;)V",
                        hook(SessionReplayScrollTransformerFactory.RECYCLER_VIEW_CALLBACK, "setAdapter",
                                "(Landroidx/recyclerview/widget/RecyclerView;Landroidx/recyclerview/widget/RecyclerView$Adapter;)V"))));
        // Instruction sensors only; the method-sensor list is empty.
        return new DefaultSubTransformer("SessionReplayTableReloadTransformerFactory", sensors, new ArrayList<>(), classResolver);
    }
}
