package com.dynatrace.android.agent.data;

/**
 * Lifecycle states of an activity; lifecycle actions name their child events after them.
 */
public enum LcState {
	onActivityCreate,
	onActivityStart,
	onActivityResume,
	onActivityPostResume,
	onActivityPause,
	onActivityStop,
	onActivityDestroy
}
