package com.dynatrace.android.instrumentation.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;

import java.util.List;

/**
 * Sensors that apply to the classes this group matches. For method sensors the matched class is
 * the class being instrumented; for instruction sensors it is the owner class of a call site.
 *
 * @param <T> MethodSensor, MandatoryMethodSensor or InstructionSensor
 */
public interface SensorGroup<T> {

    boolean matchClass(ClassInfo classInfo);

    List<T> getSensors();
}
