package com.dynatrace.android.agent.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logging and string helpers used all over the agent, and the global event sequence number.
 */
public final class Utility {

	private static final AtomicInteger eventSeqNum = new AtomicInteger(0);

	private Utility() {
	}

	public static void zlogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void zlogD(String tag, String msg, Throwable t) {
		Log.d(tag, msg, t);
	}

	public static void zlogI(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void zlogE(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void devLog(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	/**
	 * @return the string cut to at most maxLength characters; null stays null
	 */
	public static String trimString(String s, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		return s.substring(0, maxLength);
	}

	public static String urlEncode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * @return the next number of the agent-wide event sequence (starting at 1)
	 */
	public static int getEventSeqNum() {
		return eventSeqNum.incrementAndGet();
	}
}
