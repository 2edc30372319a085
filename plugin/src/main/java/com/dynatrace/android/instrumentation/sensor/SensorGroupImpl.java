package com.dynatrace.android.instrumentation.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * A sensor group that matches classes either with a predicate, or as the given base class and all
 * its subtypes.
 */
public class SensorGroupImpl<T> implements SensorGroup<T> {

    private final Predicate<ClassInfo> classMatcher;
    private final List<T> sensors;

    public SensorGroupImpl(Predicate<ClassInfo> classMatcher, List<T> sensors) {
        this.classMatcher = classMatcher;
        this.sensors = sensors;
    }

    @SafeVarargs
    public SensorGroupImpl(Predicate<ClassInfo> classMatcher, T... sensors) {
        this(classMatcher, Arrays.asList(sensors));
    }

    /**
     * Matches the base class itself and every class that extends or implements it.
     */
    public SensorGroupImpl(ClassInfo baseClass, List<T> sensors) {
        this(classInfo -> classInfo.isSubtypeOf(baseClass), sensors);
    }

    @SafeVarargs
    public SensorGroupImpl(ClassInfo baseClass, T... sensors) {
        this(baseClass, Arrays.asList(sensors));
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return classMatcher.test(classInfo);
    }

    @Override
    public List<T> getSensors() {
        return sensors;
    }
}
