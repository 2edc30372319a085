package com.dynatrace.android.agent;

import com.dynatrace.android.agent.data.Session;

/**
 * An action the agent opens by itself for a user interaction (click, item selection, ...).
 */
public class DTXAutoAction extends DTXActionImpl {

	public DTXAutoAction(String name, Session session, int serverId) {
		super(name, EventType.ACTION_AUTO, 0, session, serverId);
	}

	/**
	 * Opens an auto action on the current thread; null while capture is off.
	 */
	public static DTXAutoAction enter(String name) {
		final Session session = Session.determineActiveSession(false, false);
		final DTXAutoAction action = new DTXAutoAction(name, session, AdkSettings.getInstance().serverId);
		if (Core.addEvent(name, 1, 0, action, session, action.serverId) == null) {
			return null;
		}
		ActionThreadLocal.addAction(action);
		return action;
	}
}
