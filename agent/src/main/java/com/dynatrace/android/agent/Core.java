package com.dynatrace.android.agent;

import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.data.Session;

/**
 * Collects the agent's events: entered actions, internal events and finished segments. Recorded
 * segments go to the beacon sender while capture is on.
 */
public final class Core {

	private static volatile BeaconSender sender;

	private Core() {
	}

	static void start(BeaconSender beaconSender) {
		sender = beaconSender;
	}

	static BeaconSender getSender() {
		return sender;
	}

	public static CustomSegment addEvent(String name, int typeCode, long parentId, DTXActionImpl action,
										 Session session, int serverId) {
		return addEvent(name, typeCode, parentId, action, session, serverId, null);
	}

	/**
	 * Type code 1 announces an entered action, which is recorded when it is left; any other code
	 * records an event of its own right away (13: self monitoring, with the payload as value).
	 *
	 * @return the action or the new segment, null while capture is off
	 */
	public static CustomSegment addEvent(String name, int typeCode, long parentId, DTXActionImpl action,
										 Session session, int serverId, String payload) {
		if (!Dynatrace.getCaptureStatus()) {
			return null;
		}
		if (typeCode == 1 && action != null) {
			return action;
		}
		final CustomSegment segment = new CustomSegment(name, typeCode,
				typeCode == 13 ? EventType.SELF_MONITORING : EventType.NAMED_EVENT, parentId, session, serverId);
		segment.value = payload;
		if (action != null) {
			action.addChildEvent(segment);
		}
		saveSegment(segment);
		return segment;
	}

	/**
	 * Records the segment's event data for its session.
	 */
	public static void saveSegment(CustomSegment segment) {
		final BeaconSender beaconSender = sender;
		if (beaconSender == null || segment == null || !Dynatrace.getCaptureStatus()) {
			return;
		}
		final Session session = segment.session != null ? segment.session : Session.currentSession();
		beaconSender.add(session, segment.createEventData().toString());
	}

	public static boolean shouldCollectLcData() {
		final Configuration configuration = AdkSettings.getInstance().getConfiguration();
		return Dynatrace.getCaptureStatus() && configuration != null && configuration.activityMonitoring;
	}

	/**
	 * @return the request tag of the innermost action open on this thread (or of no action)
	 */
	public static String getRequestTag() {
		final DTXActionImpl action = ActionThreadLocal.getCurrentAction();
		return getRequestTag(action == null ? 0 : action.getTagId());
	}

	/**
	 * The tag links a request of the app to its session and action:
	 * serverId_visitorId_sessionId_appId_tagId. Empty while the agent does not capture.
	 */
	public static String getRequestTag(long tagId) {
		if (!Dynatrace.getCaptureStatus()) {
			return "";
		}
		final Session session = Session.currentSession();
		return AdkSettings.getInstance().serverId + "_" + session.visitorId + "_" + session.sessionId + "_"
				+ AdkSettings.appIdEncoded + "_" + tagId;
	}

	static void flushEvents() {
		final BeaconSender beaconSender = sender;
		if (beaconSender != null) {
			beaconSender.flush();
		}
	}
}
