package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.ClassInfo;

/**
 * A method transformation together with the methods it applies to.
 */
public interface MethodSensor extends MethodTransformation {

    /**
     * @param classInfo  the class that declares the method
     * @param methodName method name
     * @param desc       method descriptor
     * @param isLambda   true for the synthetic methods that hold the body of a lambda (lambda$...)
     */
    boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isLambda);
}
