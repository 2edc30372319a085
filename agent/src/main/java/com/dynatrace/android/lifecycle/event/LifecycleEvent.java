package com.dynatrace.android.lifecycle.event;

/**
 * One lifecycle step of an owner, at a timestamp with its event sequence number.
 */
public class LifecycleEvent {

	private final ActivityEventType eventType;
	private final long timestamp;
	private final int sequenceNumber;

	public LifecycleEvent(ActivityEventType eventType, long timestamp, int sequenceNumber) {
		this.eventType = eventType;
		this.timestamp = timestamp;
		this.sequenceNumber = sequenceNumber;
	}

	public ActivityEventType getEventType() {
		return eventType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}
}
