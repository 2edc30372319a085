/*
 * Read-only view of which lifecycle sensors are on: application, activity, fragment.
 */
package com.dynatrace.tools.android.api;

public interface LifecycleSensors {

    boolean isApplication();

    boolean isActivity();

    boolean isFragment();
}
