package com.dynatrace.android.agent;

import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.util.Utility;

/**
 * A timed web request of the app: URL, duration, response code or failure reason, and the
 * request tag it was sent with. Its parent is the action open when the request started.
 */
public class WebRequestSegment extends CustomSegment {

	private final String requestTag;
	private long endTime = -1;
	private int respCode = -1;
	private String reason;

	public WebRequestSegment(String url, long parentTagId, String requestTag) {
		super(url, 30, EventType.WEB_REQUEST, parentTagId, Session.currentSession(), AdkSettings.getInstance().serverId);
		this.requestTag = requestTag;
	}

	/**
	 * Ends the request and records it.
	 */
	public void finish(int respCode, String reason) {
		this.endTime = session.getRunningTime();
		this.respCode = respCode;
		this.reason = reason;
		Core.saveSegment(this);
	}

	@Override
	public StringBuilder createEventData() {
		final StringBuilder sb = super.createEventData();
		sb.append("&t1=").append(endTime - getStartTime());
		sb.append("&rc=").append(respCode);
		if (reason != null) {
			sb.append("&rm=").append(Utility.urlEncode(reason));
		}
		sb.append("&tg=").append(Utility.urlEncode(requestTag));
		return sb;
	}
}
