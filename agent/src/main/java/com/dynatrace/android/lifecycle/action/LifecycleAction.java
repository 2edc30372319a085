package com.dynatrace.android.lifecycle.action;

import com.dynatrace.android.lifecycle.MeasurementPoint;
import com.dynatrace.android.lifecycle.event.LifecycleEvent;

/**
 * An action that collects lifecycle events up to its end point.
 */
public interface LifecycleAction {

	void addEvent(LifecycleEvent entry);

	void setEndPoint(MeasurementPoint endPoint);
}
