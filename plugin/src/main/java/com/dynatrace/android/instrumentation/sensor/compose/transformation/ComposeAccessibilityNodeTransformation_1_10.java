/*
 * Reuses the whole ComposeAccessibilityNodeTransformation_1_9 injection, but calls the
 * outer-semantics-node and coordinator accessors by names ending in "$ui" rather than
 * "$ui_release".
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

public class ComposeAccessibilityNodeTransformation_1_10 extends ComposeAccessibilityNodeTransformation_1_9 {

    @Override
    protected String getOuterSemanticsNodeMethodName() {
        return "getOuterSemanticsNode$ui";
    }

    @Override
    protected String getCoordinatorMethodName() {
        return "getCoordinator$ui";
    }
}
