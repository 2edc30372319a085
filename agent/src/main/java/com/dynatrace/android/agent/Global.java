package com.dynatrace.android.agent;

/**
 * Values shared by the whole agent: the prefix of its log tags and the debug switch, which the
 * configuration's debug log level turns on.
 */
public final class Global {

	public static final String LOG_PREFIX = "caa-";

	public static boolean DEBUG = false;

	private Global() {
	}
}
