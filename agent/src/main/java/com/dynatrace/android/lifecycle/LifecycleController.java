package com.dynatrace.android.lifecycle;

import com.dynatrace.android.lifecycle.event.ActivityEventType;

/**
 * Receives the lifecycle steps of each lifecycle owner (activity) and turns them into actions.
 */
public interface LifecycleController {

	void createEvent(String lifecycleOwner, ActivityEventType eventType, long timestamp);

	void extendDuration(String lifecycleOwner, long timestamp);

	/**
	 * Closes the open action of the owner; does nothing when none is open.
	 */
	void closeAction(String lifecycleOwner);
}
