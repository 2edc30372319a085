package com.dynatrace.android.instrumentation.sensor.compose.transformation;

/**
 * Foundation 1.7 and later: same hook, with the callback of the 1.7 toggleable.
 */
public class ComposeToggleTransformation_1_7 extends ComposeToggleTransformation {

    @Override
    protected String getCallbackClass() {
        return "com/dynatrace/android/compose/ToggleableComposeCallback_1_7";
    }
}
