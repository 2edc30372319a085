/*
 * Carries one tracked connection call (connection, method, state, response code and optional
 * failure reason) to CallbackCore.updateConnection, which reads these fields to time the web
 * request.
 */
package com.dynatrace.android.callback;

import java.net.HttpURLConnection;

/**
 * The state of one tracked call on a connection, passed to {@link CallbackCore#updateConnection}.
 */
public class ConnStateParms {

	public final HttpURLConnection conn;
	public final CbConstants.WrMethod method;
	public CbConstants.WrStates state;
	public int respCode;
	/**
	 * A non-null reason marks the call as failed, and only then does updateConnection end a
	 * request on a connect or getOutputStream call.
	 */
	public String reason;

	public ConnStateParms(HttpURLConnection conn, CbConstants.WrMethod method, CbConstants.WrStates state, int respCode) {
		this.conn = conn;
		this.method = method;
		this.state = state;
		this.respCode = respCode;
	}

	@Override
	public String toString() {
		return method + " " + state + " " + respCode + (reason == null ? "" : " " + reason) + " "
				+ (conn == null ? "" : conn.getURL());
	}
}
