/*
 * Matches call sites on PopupWindow. The three showAsDropDown overloads and showAtLocation all
 * hook onPopupWindowShow, and dismiss() hooks onPopupWindowDismiss. Each callback receives only
 * the PopupWindow, since every hook shares one descriptor. As a result, the anchor views, offsets
 * and gravity of the show calls never reach the callback.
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
 * Session Replay: PopupWindows report when they are shown and dismissed.
 */
public class SessionReplayPopupWindowTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> sensors = new ArrayList<>();
        // A single descriptor serves every hook, with the popup as its only parameter.
        String popup = "(Landroid/widget/PopupWindow;)V";
        // Each show overload is its own entry with its exact descriptor, so an overload that is
        // not listed here is not hooked. For example, showAsDropDown(anchor, 0, 10) matches the
        // (View;II) entry.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("android.widget.PopupWindow"),
                withReceiver("showAsDropDown", "(Landroid/view/View;)V", hook(INSTRUMENTOR_API, "onPopupWindowShow", popup), true),
                withReceiver("showAsDropDown", "(Landroid/view/View;II)V", hook(INSTRUMENTOR_API, "onPopupWindowShow", popup), true),
                withReceiver("showAsDropDown", "(Landroid/view/View;III)V", hook(INSTRUMENTOR_API, "onPopupWindowShow", popup), true),
                withReceiver("showAtLocation", "(Landroid/view/View;III)V", hook(INSTRUMENTOR_API, "onPopupWindowShow", popup), true),
                withReceiver("dismiss", "()V", hook(INSTRUMENTOR_API, "onPopupWindowDismiss", popup), false)));
        // Only instruction sensors are set here, and the method-sensor list is empty.
        return new DefaultSubTransformer("SessionReplayPopupWindowTransformerFactory", sensors, new ArrayList<>(), classResolver);
    }
}
