package com.dynatrace.android.lifecycle.event;

/**
 * The lifecycle steps of an activity that are timed.
 */
public enum ActivityEventType {
	ON_CREATE,
	ON_START,
	ON_RESUME
}
