/*
 * Supplies MeasurementPoint values through one capture method that implementors define.
 */
package com.dynatrace.android.lifecycle;

public interface TimingProvider {
    MeasurementPoint captureMeasurementPoint();
}
