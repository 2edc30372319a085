package com.dynatrace.android.agent;

/**
 * The clock all agent timings are taken from (epoch milliseconds).
 */
public final class TimeLineProvider {

	private TimeLineProvider() {
	}

	public static long getSystemTime() {
		return System.currentTimeMillis();
	}
}
