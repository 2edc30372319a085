package com.dynatrace.android.agent;

/**
 * Modifier that a RumEventDispatcher applies to the events it dispatches.
 */
public interface EventModifier {
}
