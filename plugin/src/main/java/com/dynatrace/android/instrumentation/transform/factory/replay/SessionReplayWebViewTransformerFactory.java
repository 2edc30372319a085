/*
 * Rewrites WebView call sites so the replay side sees every WebView the app uses. setWebViewClient
 * calls are replaced by a static instrumentor call that receives both the view and the client.
 * Each of the five content-loading calls gets a trackWebView hook that receives only the WebView:
 * the two loadUrl overloads, postUrl, loadData and loadDataWithBaseURL. All entries sit in one
 * sensor group keyed on the resolved WebView class.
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
 * Session Replay: the app's WebViews get the replay WebViewClient proxy, from setWebViewClient or, without one, when they load content.
 */
public class SessionReplayWebViewTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> sensors = new ArrayList<>();
        // Field descriptor spliced into the method descriptors below; for example, "(" + webView +
        // ")V" yields the one-argument trackWebView descriptor.
        String webView = "Landroid/webkit/WebView;";
        // The replacement target puts the WebView first, in the same order as the receiver and
        // client already on the stack, so no extra instructions are needed. Each load overload
        // needs its own entry with its exact descriptor, and all of them pass false as
        // withReceiver's flag.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("android.webkit.WebView"),
                replace("setWebViewClient", "(Landroid/webkit/WebViewClient;)V", INSTRUMENTOR_API, "setWebViewClient",
                        "(" + webView + "Landroid/webkit/WebViewClient;)V"),
                withReceiver("loadUrl", "(Ljava/lang/String;)V", hook(INSTRUMENTOR_API, "trackWebView", "(" + webView + ")V"), false),
                withReceiver("loadUrl", "(Ljava/lang/String;Ljava/util/Map;)V", hook(INSTRUMENTOR_API, "trackWebView", "(" + webView + ")V"), false),
                withReceiver("postUrl", "(Ljava/lang/String;[B)V", hook(INSTRUMENTOR_API, "trackWebView", "(" + webView + ")V"), false),
                withReceiver("loadData", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                        hook(INSTRUMENTOR_API, "trackWebView", "(" + webView + ")V"), false),
                withReceiver("loadDataWithBaseURL", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                        hook(INSTRUMENTOR_API, "trackWebView", "(" + webView + ")V"), false)));
        // The method-sensor list is empty.
        return new DefaultSubTransformer("SessionReplayWebViewTransformerFactory", sensors, new ArrayList<>(), classResolver);
    }
}
