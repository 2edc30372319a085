/*
 * Read-only view of lifecycle monitoring: its switch and sensor flags.
 */
package com.dynatrace.tools.android.api;

public interface LifecycleOptions {

    boolean isEnabled();

    LifecycleSensors getSensors();
}
