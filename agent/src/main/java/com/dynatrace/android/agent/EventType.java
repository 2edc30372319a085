package com.dynatrace.android.agent;

/**
 * Kinds of events the agent sends; the protocol id is the value of a record's "et" field.
 */
public enum EventType {
	PLACEHOLDER(0),
	ACTION_MANUAL(1),
	ACTION_AUTO(2),
	NAMED_EVENT(3),
	VALUE_INT(4),
	VALUE_DOUBLE(5),
	VALUE_STRING(6),
	ERROR_CODE(7),
	WEB_REQUEST(8),
	CRASH(9),
	SELF_MONITORING(10),
	CLOUD_EVENT(11),
	APP_START(20),
	DISPLAY(21),
	REDISPLAY(22);

	private final int protocolId;

	EventType(int protocolId) {
		this.protocolId = protocolId;
	}

	public int getProtocolId() {
		return protocolId;
	}
}
