/*
 * Extends a segment with an end time, an end sequence number and a list of children. Leaving first
 * closes any open child actions, then stamps the end, removes the action from this thread's stack,
 * notifies listeners and saves it if it was still recordable. Each report becomes a child segment
 * whose parent tag is this action's tag id, and it is saved at once.
 */
package com.dynatrace.android.agent;

import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.intf.DTXActionListener;
import com.dynatrace.android.agent.util.Utility;

import java.util.Vector;

/**
 * An action: a segment with a duration and child events. It is recorded when it is left.
 */
public class DTXActionImpl extends CustomSegment implements DTXAction {

	static final int RC_OK = 2;
	static final int RC_NOT_RECORDED = 1;

	/**
	 * A static list shared by all actions. Iterating over a toArray copy lets listeners register
	 * while leaveAction runs.
	 */
	private static final Vector<DTXActionListener> actionListeners = new Vector<>();

	DTXActionImpl parentAction;
	int numberOfParentActions;
	private final Vector<CustomSegment> childEvents = new Vector<>();
	private volatile boolean finalized;
	private long endTime = -1;
	private int endSeqNum = -1;

	public DTXActionImpl(String name, EventType type, long parentId, Session session, int serverId) {
		// Type code 1 is the code that Core.addEvent treats as an entered action.
		super(name, 1, type, parentId, session, serverId);
	}

	public static void registerActionListener(DTXActionListener listener) {
		actionListeners.add(listener);
	}

	public boolean isFinalized() {
		return finalized;
	}

	public void addChildEvent(CustomSegment child) {
		childEvents.add(child);
	}

	public Vector<CustomSegment> getChildEventVector() {
		return childEvents;
	}

	protected boolean getPreconditions() {
		return !finalized && Dynatrace.getCaptureStatus();
	}

	@Override
	public void leaveAction() {
		if (finalized) {
			return;
		}
		// Child actions are left first, over a copy, so nested actions end before their parent.
		// Children added during the loop are not visited.
		for (CustomSegment child : childEvents.toArray(new CustomSegment[0])) {
			if (child instanceof DTXActionImpl) {
				((DTXActionImpl) child).leaveAction();
			}
		}
		// The preconditions are read before finalized is set, because afterwards they would always
		// be false.
		final boolean record = getPreconditions();
		endTime = session.getRunningTime();
		endSeqNum = Utility.getEventSeqNum();
		finalized = true;
		// Removes the action only from the calling thread's stack. If it was pushed on another
		// thread, it is dropped there later, when getCurrentAction skips finalized entries.
		ActionThreadLocal.removeAction(this);
		for (DTXActionListener listener : actionListeners.toArray(new DTXActionListener[0])) {
			listener.onLeaveAction(this);
		}
		if (record) {
			Core.saveSegment(this);
		}
	}

	private int report(String name, EventType type, String value) {
		if (!getPreconditions()) {
			return RC_NOT_RECORDED;
		}
		final CustomSegment segment = new CustomSegment(name, type.getProtocolId(), type, getTagId(), session, serverId);
		segment.value = value;
		addChildEvent(segment);
		Core.saveSegment(segment);
		return RC_OK;
	}

	@Override
	public int reportEvent(String eventName) {
		return report(eventName, EventType.NAMED_EVENT, null);
	}

	@Override
	public int reportValue(String valueName, int value) {
		return report(valueName, EventType.VALUE_INT, String.valueOf(value));
	}

	@Override
	public int reportValue(String valueName, double value) {
		return report(valueName, EventType.VALUE_DOUBLE, String.valueOf(value));
	}

	@Override
	public int reportValue(String valueName, String value) {
		return report(valueName, EventType.VALUE_STRING, value);
	}

	@Override
	public int reportError(String errorName, int errorCode) {
		return report(errorName, EventType.ERROR_CODE, String.valueOf(errorCode));
	}

	@Override
	public StringBuilder createEventData() {
		final StringBuilder sb = super.createEventData();
		sb.append("&ca=").append(getTagId());
		sb.append("&s1=").append(endSeqNum);
		// t1 is the duration in running time. For example, a start of 1000 and an end of 1750 give
		// t1=750.
		sb.append("&t1=").append(endTime - getStartTime());
		return sb;
	}
}
