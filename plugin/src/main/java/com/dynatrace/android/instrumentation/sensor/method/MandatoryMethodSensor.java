package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.MethodInfo;

/**
 * A method sensor whose method must exist in every matched class: LifecycleSubTransformer creates
 * the method from the method info when the class does not declare it (as a method that calls the
 * super class implementation), and then transforms it.
 */
public interface MandatoryMethodSensor extends MethodSensor {

    MethodInfo getMethodInfo();
}
