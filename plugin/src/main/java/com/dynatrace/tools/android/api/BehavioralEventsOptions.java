/*
 * Read-only view of whether rage-tap detection is on for a configuration.
 */
package com.dynatrace.tools.android.api;

public interface BehavioralEventsOptions {

    boolean isDetectRageTaps();
}
