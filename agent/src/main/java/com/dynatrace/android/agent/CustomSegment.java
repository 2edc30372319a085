package com.dynatrace.android.agent;

import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.util.Utility;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One event of a session: a name, a kind, its place in the action tree (tag id and parent tag id),
 * the start time relative to the session start and the event sequence number. Its record is the
 * URL-query text of {@link #createEventData()}.
 */
public class CustomSegment {

	private static final AtomicLong tagIds = new AtomicLong(0);

	private final String name;
	protected EventType eventType;
	private final long parentTagId;
	private final long tagId;
	protected Session session;
	protected int serverId;
	private final long startTime;
	private final int lcSeqNum;
	/** optional value of the event (value reports, error codes, payloads) */
	protected String value;

	public CustomSegment(String name, int typeCode, EventType eventType, long parentTagId, Session session, int serverId) {
		this.name = name;
		this.eventType = eventType;
		this.parentTagId = parentTagId;
		this.session = session;
		this.serverId = serverId;
		this.tagId = tagIds.incrementAndGet();
		this.startTime = session == null ? 0 : session.getRunningTime();
		this.lcSeqNum = Utility.getEventSeqNum();
	}

	public String getName() {
		return name;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getLcSeqNum() {
		return lcSeqNum;
	}

	public EventType getEventType() {
		return eventType;
	}

	public long getParentTagId() {
		return parentTagId;
	}

	public long getTagId() {
		return tagId;
	}

	public StringBuilder createEventData() {
		final StringBuilder sb = new StringBuilder();
		sb.append("et=").append(eventType.getProtocolId());
		sb.append("&na=").append(Utility.urlEncode(name));
		sb.append("&it=").append(Thread.currentThread().getId());
		sb.append("&pa=").append(parentTagId);
		sb.append("&s0=").append(lcSeqNum);
		sb.append("&t0=").append(startTime);
		if (value != null) {
			sb.append("&vl=").append(Utility.urlEncode(value));
		}
		return sb;
	}
}
