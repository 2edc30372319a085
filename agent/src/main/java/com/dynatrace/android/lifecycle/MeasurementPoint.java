/*
 * Immutable pair of a timestamp and an event sequence number, compared by value so two points
 * match only when both fields are equal.
 */
package com.dynatrace.android.lifecycle;

/**
 * A moment of a measurement: timestamp and event sequence number.
 */
public final class MeasurementPoint {

	private final long timestamp;
	private final int sequenceNumber;

	public MeasurementPoint(long timestamp, int sequenceNumber) {
		this.timestamp = timestamp;
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MeasurementPoint)) {
			return false;
		}
		final MeasurementPoint that = (MeasurementPoint) o;
		return timestamp == that.timestamp && sequenceNumber == that.sequenceNumber;
	}

	@Override
	public int hashCode() {
		// Mixes both fields, so points with the same timestamp but different sequence numbers
		// usually hash apart.
		return 31 * Long.hashCode(timestamp) + sequenceNumber;
	}

	@Override
	public String toString() {
		return "MeasurementPoint{" + timestamp + ", " + sequenceNumber + '}';
	}
}
