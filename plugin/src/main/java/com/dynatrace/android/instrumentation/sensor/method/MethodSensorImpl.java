/*
 * Pairs a MethodInfo with a MethodTransformation. matchMethod compares only name and descriptor,
 * and transformMethod passes the method and its start slot to the wrapped transformation
 * unchanged.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInfo;

import org.objectweb.asm.tree.MethodNode;

/**
 * Applies the transformation to the method with the name and descriptor of the method info.
 */
public class MethodSensorImpl implements MethodSensor {

    private final MethodInfo methodInfo;
    private final MethodTransformation transformation;

    public MethodSensorImpl(MethodInfo methodInfo, MethodTransformation transformation) {
        this.methodInfo = methodInfo;
        this.transformation = transformation;
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    @Override
    public boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isLambda) {
        // The class and the lambda flag are ignored, so a method with this name and descriptor
        // matches in any class the sensor group accepts.
        return methodInfo.matches(methodName, desc);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        transformation.transformMethod(methodNode, startParameterIndex);
    }
}
