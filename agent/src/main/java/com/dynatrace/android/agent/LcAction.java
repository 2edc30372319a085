/*
 * Models one activity lifecycle measurement as an action. createAction builds it under an optional
 * parent and registers it on the current thread and with Core. Child segments whose names match
 * lifecycle states later supply its timings. On leaveAction, processFormEvents copies those
 * children's start times and sequence numbers into fields, then LcContext cleanup runs before the
 * base class leaves the action. createEventData turns the fields into a key=value string whose
 * keys depend on whether the type is APP_START, DISPLAY or REDISPLAY.
 */
package com.dynatrace.android.agent;

import com.dynatrace.android.agent.data.LcState;
import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.util.Utility;
import com.dynatrace.android.app.LcContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The LcAction
 * encapsulates all data relevant to an Activity's Lifecycle (onCreate to onPostResume)
 */
public class LcAction extends DTXActionImpl {

	private static final String LOGTAG = Global.LOG_PREFIX + LcAction.class.getSimpleName();

	/**
	 * Default value; for APP_START, createEventData omits the na key while the name is still
	 * "unknown".
	 */
	private String activityName = "unknown";
	/**
	 * All timing and sequence fields start at -1, meaning "not captured"; createEventData emits a
	 * pair only when the sequence number is at least 0 and the offset from the start time is at
	 * least 0.
	 */
	private long onCreateTime = -1;
	private long onStartTime = -1;
	private long onResumeTime = -1;
	private int onCreateSequenceNumber = -1;
	private int onStartSequenceNumber = -1;
	private int onResumeSequenceNumber = -1;
	/**
	 * Filled by processFormEvents but not written by createEventData; it is exposed only through
	 * the protected getter.
	 */
	private int onPostResumeSequenceNumber = -1;

	private LcAction(String name, EventType type, long parentID, Session session, int serverId) {
		super(name, type, parentID, session, serverId);
	}

	/**
	 * Creates a LCAction object, adds it to the current segment stack and reports it to the core
	 *
	 * @return {@link LcAction}
	 */
	public static LcAction createAction(final String name, EventType type, final DTXAutoAction parent) {
		long parentID = 0;
		Session session;
		int serverId;
		// A finalized parent is handled like no parent: parentID stays 0, the session comes from
		// Session.determineActiveSession and the server id from AdkSettings.
		if (parent == null || parent.isFinalized()) {
			session = Session.determineActiveSession(false, false);
			serverId = AdkSettings.getInstance().serverId;
		} else {
			parentID = parent.getTagId();
			session = parent.session;
			serverId = parent.serverId;
		}

		// A null or empty name becomes the literal text "null".
		final String actionName = name == null || name.isEmpty() ? "null" : name;

		final LcAction lcAction = new LcAction(actionName, type, parentID, session, serverId);
		// Linking depends on parentID, so a parent whose tag id is 0 is treated the same as no
		// parent.
		if (parentID != 0) { //if this is the first action (e.g. app start) then it has no parent
			lcAction.parentAction = parent;
			lcAction.numberOfParentActions = parent.numberOfParentActions + 1;
			parent.addChildEvent(lcAction);

			// Depth counts ancestors, e.g. a parent at depth 9 gives this action depth 10. Such an
			// action stays linked as the parent's child but is returned without being added to
			// ActionThreadLocal or reported to Core.
			if (lcAction.numberOfParentActions >= 10) {
				if (Global.DEBUG)
					Utility.zlogD(LOGTAG, "Maximum depth of actions reached (10). Discarding creation of '" + lcAction.getName() + "'");
				return lcAction;
			}
		}
		ActionThreadLocal.addAction(lcAction);
		Core.addEvent(actionName, 1, parentID, lcAction, session, serverId);
		return lcAction;
	}

	/**
	 * Wraps the name in a PLACEHOLDER segment under this action's tag id; processFormEvents later
	 * matches these names against LcState constant names such as onActivityCreate.
	 */
	public void addChildEvent(final String name) {
		final CustomSegment seg = new CustomSegment(name, 120,
				EventType.PLACEHOLDER, getTagId(), session, serverId);
		addChildEvent(seg);
	}

	@Override
	public void leaveAction() {
		// An already finalized action is returned from untouched, so child mapping and LcContext
		// cleanup are skipped.
		if (isFinalized()) return;
		// Lifecycle fields are filled from the children before cleanup and before the base class
		// leaves the action.
		processFormEvents();
		switch (getEventType()) {
			case APP_START:
				LcContext.getInstance().cleanUpAppStart(this);
				break;
			case DISPLAY:
			case REDISPLAY:
				LcContext.getInstance().cleanUpDisplay(this);
				break;
			default:
				break;
		}
		super.leaveAction();
	}

	/**
	 * Maps information for onCreate, onStart, onResume and onPostResume from childEvents.
	 */
	private void processFormEvents() {
		final Vector<CustomSegment> childVector = getChildEventVector();
		final ArrayList<LcState> targetLifecycleEvents = new ArrayList<>();
		final HashMap<LcState, CustomSegment> mappedEvents = new HashMap<>();
		targetLifecycleEvents.add(LcState.onActivityCreate);
		targetLifecycleEvents.add(LcState.onActivityStart);
		targetLifecycleEvents.add(LcState.onActivityResume);
		targetLifecycleEvents.add(LcState.onActivityPostResume);

		if (Global.DEBUG)
			Utility.zlogD(LOGTAG, childVector.size() + " children of action " + getName());

		// Child names that are not LcState constants make valueOf throw IllegalArgumentException
		// and are skipped. If two children map to the same state, the later one in vector order
		// overwrites the earlier.
		for (final CustomSegment child : childVector) {
			LcState tmp = null;
			if (Global.DEBUG)
				Utility.zlogD(LOGTAG, "\t" + child.getName());
			try {
				tmp = LcState.valueOf(child.getName());
			} catch (IllegalArgumentException ex) {
				//expected ... so ignore
			}
			if (tmp != null && targetLifecycleEvents.contains(tmp)) {
				if (Global.DEBUG)
					Utility.zlogD(LOGTAG, String.format("\t\tMap event %s", child.getName()));
				mappedEvents.put(tmp, child);
			}
		}
		for (final Map.Entry<LcState, CustomSegment> pairs : mappedEvents.entrySet()) {
			final long time = pairs.getValue().getStartTime();
			final int seqNo = pairs.getValue().getLcSeqNum();
			switch (pairs.getKey()) {
				case onActivityCreate:
					setOnCreateTime(time);
					setOnCreateSequenceNumber(seqNo);
					break;
				case onActivityStart:
					setOnStartTime(time);
					setOnStartSequenceNumber(seqNo);
					break;
				case onActivityResume:
					setOnResumeTime(time);
					setOnResumeSequenceNumber(seqNo);
					break;
				// onPostResume contributes only a sequence number; no time is kept for it.
				case onActivityPostResume:
					setOnPostResumeSequenceNumber(seqNo);
					break;
			}
		}
	}

	@Override
	protected boolean getPreconditions() {
		// Lifecycle data is collected only for an unfinalized action and only while
		// Core.shouldCollectLcData allows it.
		if (isFinalized())
			return false;
		return Core.shouldCollectLcData();
	}

	private long getOnCreateTime() {
		return onCreateTime;
	}

	private void setOnCreateTime(final long onCreateTime) {
		this.onCreateTime = onCreateTime;
	}

	private long getOnStartTime() {
		return onStartTime;
	}

	private void setOnStartTime(final long onStartTime) {
		this.onStartTime = onStartTime;
	}

	private int getOnCreateSequenceNumber() {
		return onCreateSequenceNumber;
	}

	private void setOnCreateSequenceNumber(final int onCreateSequenceNumber) {
		this.onCreateSequenceNumber = onCreateSequenceNumber;
	}

	private int getOnStartSequenceNumber() {
		return onStartSequenceNumber;
	}

	private void setOnStartSequenceNumber(final int onStartSequenceNumber) {
		this.onStartSequenceNumber = onStartSequenceNumber;
	}

	protected int getOnPostResumeSequenceNumber() {
		return onPostResumeSequenceNumber;
	}

	private void setOnPostResumeSequenceNumber(final int onPostResumeSequenceNumber) {
		this.onPostResumeSequenceNumber = onPostResumeSequenceNumber;
	}

	private String getActivityName() {
		return activityName;
	}

	public void setActivityName(final String activityName) {
		this.activityName = activityName;
	}

	private long getOnResumeTime() {
		return onResumeTime;
	}

	private void setOnResumeTime(final long onResumeTime) {
		this.onResumeTime = onResumeTime;
	}

	private int getOnResumeSequenceNumber() {
		return onResumeSequenceNumber;
	}

	private void setOnResumeSequenceNumber(final int onResumeSequenceNumber) {
		this.onResumeSequenceNumber = onResumeSequenceNumber;
	}

	@Override
	public StringBuilder createEventData() {
		final StringBuilder sb = new StringBuilder();
		// Every event type starts with et; types other than the three handled below produce
		// nothing else.
		sb.append("et=").append(getEventType().getProtocolId());

		switch (getEventType()) {
			case APP_START:
				// Only APP_START guards the name. DISPLAY and REDISPLAY always append na.
				if (getActivityName() != null && !getActivityName().equals("unknown")) {
					sb.append("&na=").append(Utility.urlEncode(getActivityName()));
				}
				sb.append("&it=").append(Thread.currentThread().getId());
				sb.append("&ca=").append(getTagId());
				sb.append("&pa=").append(getParentTagId());
				sb.append("&s0=").append(getLcSeqNum());
				sb.append("&t0=").append(getStartTime());
				sb.append("&s1=").append(Utility.getEventSeqNum());
				// t1 is the session's running time minus this action's start, e.g. running time
				// 950 and start 200 give t1=750.
				sb.append("&t1=").append(session.getRunningTime() - getStartTime());
				break;
			case DISPLAY:
				sb.append("&na=").append(Utility.urlEncode(getActivityName()));
				sb.append("&it=").append(Thread.currentThread().getId());
				sb.append("&ca=").append(getTagId());
				sb.append("&pa=").append(getParentTagId());
				sb.append("&s0=").append(getLcSeqNum());
				sb.append("&t0=").append(getStartTime());
				// Offsets are relative to the action start. For example, start 1000 and onCreate
				// 1040 give t1=40. An uncaptured onCreate keeps sequence -1 and time -1, so the
				// guard drops s1/t1.
				final long durationOnCreate = getOnCreateTime() - getStartTime();
				if (getOnCreateSequenceNumber() >= 0 && durationOnCreate >= 0) {
					sb.append("&s1=").append(getOnCreateSequenceNumber());
					sb.append("&t1=").append(durationOnCreate);
				}
				final long durationOnStart = getOnStartTime() - getStartTime();
				if (getOnStartSequenceNumber() >= 0 && durationOnStart >= 0) {
					sb.append("&s2=").append(getOnStartSequenceNumber());
					sb.append("&t2=").append(durationOnStart);
				}
				final long durationOnResume = getOnResumeTime() - getStartTime();
				if (getOnResumeSequenceNumber() >= 0 && durationOnResume >= 0) {
					sb.append("&s3=").append(getOnResumeSequenceNumber());
					sb.append("&t3=").append(durationOnResume);
				}
				break;
			// REDISPLAY reports the same offsets as DISPLAY except onCreate (no s1/t1).
			case REDISPLAY:
				sb.append("&na=").append(Utility.urlEncode(getActivityName()));
				sb.append("&it=").append(Thread.currentThread().getId());
				sb.append("&ca=").append(getTagId());
				sb.append("&pa=").append(getParentTagId());
				sb.append("&s0=").append(getLcSeqNum());
				sb.append("&t0=").append(getStartTime());

				final long durationOnStart2 = getOnStartTime() - getStartTime();
				if (getOnStartSequenceNumber() >= 0 && durationOnStart2 >= 0) {
					sb.append("&s2=").append(getOnStartSequenceNumber());
					sb.append("&t2=").append(durationOnStart2);
				}
				final long durationOnResume2 = getOnResumeTime() - getStartTime();
				if (getOnResumeSequenceNumber() >= 0 && durationOnResume2 >= 0) {
					sb.append("&s3=").append(getOnResumeSequenceNumber());
					sb.append("&t3=").append(durationOnResume2);
				}
				break;
			default:
				break;
		}
		return sb;
	}
}
