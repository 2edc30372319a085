package com.dynatrace.android.callback;

/**
 * Names used by the callback hooks.
 */
public final class CbConstants {

	private CbConstants() {
	}

	/**
	 * The connection methods whose calls are tracked.
	 */
	public enum WrMethod {
		connect,
		getInputStream,
		getOutputStream,
		getErrorStream,
		getResponseCode,
		getResponseMessage,
		getContent,
		getContentLength,
		getContentType,
		getContentEncoding,
		getExpiration,
		getDate,
		getLastModified,
		getHeaderField,
		getHeaderFieldKey,
		getHeaderFields
	}

	/**
	 * Before the call, after it returned, and after it ended either way.
	 */
	public enum WrStates {
		PRE_EXEC,
		POST_EXEC_OK,
		POST_EXEC_ERR
	}
}
