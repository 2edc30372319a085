/*
 * Adds nothing to MethodSensorImpl: its inherited getMethodInfo satisfies MandatoryMethodSensor,
 * and matching and transformation are delegated as there.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.MethodInfo;

public class MandatoryMethodSensorImpl extends MethodSensorImpl implements MandatoryMethodSensor {

    public MandatoryMethodSensorImpl(MethodInfo methodInfo, MethodTransformation transformation) {
        super(methodInfo, transformation);
    }
}
