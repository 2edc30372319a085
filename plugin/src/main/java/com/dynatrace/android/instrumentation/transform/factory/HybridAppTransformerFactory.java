/*
 * Builds a DefaultSubTransformer with one instruction sensor group for the resolved WebView class,
 * holding five sensors for the page loading calls. Each sensor parks the call's arguments in fresh
 * locals and duplicates the WebView receiver. It then calls instrumentWebView and drops its
 * boolean result, and finally reloads the arguments for the original call.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Hybrid apps: before a WebView loads content, Dynatrace.instrumentWebView(webView) sets up the
 * agent's JavaScript bridge and cookies in it.
 */
public class HybridAppTransformerFactory implements TransformerFactory {

    private static final String WEB_VIEW = "android.webkit.WebView";
    /**
     * The hook returns Z, so addCall follows it with a single POP.
     */
    private static final MethodInstruction INSTRUMENT_WEB_VIEW = CallSiteHooks.hook(
            "com/dynatrace/android/agent/Dynatrace", "instrumentWebView", "(Landroid/webkit/WebView;)Z");

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        // Each sensor compares only name and descriptor, while the group decides the owner. The
        // descriptors are all different, so a call matches at most one sensor.
        instructionSensors.add(new SensorGroupImpl<>(classResolver.resolveClass(WEB_VIEW),
                beforeLoad("loadUrl", "(Ljava/lang/String;)V"),
                beforeLoad("loadUrl", "(Ljava/lang/String;Ljava/util/Map;)V"),
                beforeLoad("postUrl", "(Ljava/lang/String;[B)V"),
                beforeLoad("loadData", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
                beforeLoad("loadDataWithBaseURL",
                        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")));
        return new DefaultSubTransformer("HybridAppTransformer", instructionSensors, new ArrayList<>(), classResolver);
    }

    private static InstructionSensor beforeLoad(String name, String desc) {
        // after is false, so the hook runs before the load call and the WebView is set up before
        // any content is loaded.
        return CallSiteHooks.withReceiver(name, desc, INSTRUMENT_WEB_VIEW, false);
    }
}
