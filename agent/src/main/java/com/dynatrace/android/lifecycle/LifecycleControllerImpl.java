/*
 * Tracks lifecycle steps per owner string in a map of open entries, and every public method is
 * synchronized on the controller. createEvent opens an entry on an owner's first event and appends
 * each step to both its lifecycle action and its display action. extendDuration moves the end
 * point of an open entry. closeAction removes the entry and leaves its display action, so a later
 * event for the same owner starts a new entry.
 */
package com.dynatrace.android.lifecycle;

import com.dynatrace.android.agent.EventType;
import com.dynatrace.android.agent.LcAction;
import com.dynatrace.android.agent.data.LcState;
import com.dynatrace.android.agent.util.Utility;
import com.dynatrace.android.lifecycle.action.ActivityLifecycleAction;
import com.dynatrace.android.lifecycle.event.ActivityEventType;
import com.dynatrace.android.lifecycle.event.LifecycleEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one open action per lifecycle owner: an {@link ActivityLifecycleAction} with the measured
 * steps and the display action that reports them. An owner that starts with ON_CREATE is a
 * display, one that starts later (restart) a redisplay. Closing records the display action.
 */
public class LifecycleControllerImpl implements LifecycleController {

	private final Map<String, OpenAction> openActions = new HashMap<>();

	private static final class OpenAction {
		final ActivityLifecycleAction lifecycleAction;
		final LcAction displayAction;

		OpenAction(ActivityLifecycleAction lifecycleAction, LcAction displayAction) {
			this.lifecycleAction = lifecycleAction;
			this.displayAction = displayAction;
		}
	}

	@Override
	public synchronized void createEvent(String lifecycleOwner, ActivityEventType eventType, long timestamp) {
		// The number is drawn before the lookup so that the start point and the first event of a
		// new entry share it; for example, a first ON_CREATE that draws 7 gets start point
		// (timestamp, 7) and an event numbered 7.
		final int sequenceNumber = Utility.getEventSeqNum();
		OpenAction open = openActions.get(lifecycleOwner);
		if (open == null) {
			final LcAction displayAction = LcAction.createAction(lifecycleOwner,
					eventType == ActivityEventType.ON_CREATE ? EventType.DISPLAY : EventType.REDISPLAY, null);
			displayAction.setActivityName(lifecycleOwner);
			open = new OpenAction(new ActivityLifecycleAction(lifecycleOwner,
					new MeasurementPoint(timestamp, sequenceNumber)), displayAction);
			openActions.put(lifecycleOwner, open);
		}
		open.lifecycleAction.addEvent(new LifecycleEvent(eventType, timestamp, sequenceNumber));
		open.displayAction.addChildEvent(toLcState(eventType).name());
	}

	@Override
	public synchronized void extendDuration(String lifecycleOwner, long timestamp) {
		final OpenAction open = openActions.get(lifecycleOwner);
		if (open != null) {
			// Calls for an owner with no open entry are ignored; each call draws a fresh sequence
			// number and replaces the previous end point.
			open.lifecycleAction.setEndPoint(new MeasurementPoint(timestamp, Utility.getEventSeqNum()));
		}
	}

	@Override
	public synchronized void closeAction(String lifecycleOwner) {
		final OpenAction open = openActions.remove(lifecycleOwner);
		if (open != null) {
			open.displayAction.leaveAction();
		}
	}

	/**
	 * ON_RESUME and any type not listed fall into the default branch and map to onActivityResume.
	 */
	private static LcState toLcState(ActivityEventType eventType) {
		switch (eventType) {
			case ON_CREATE:
				return LcState.onActivityCreate;
			case ON_START:
				return LcState.onActivityStart;
			default:
				return LcState.onActivityResume;
		}
	}
}
