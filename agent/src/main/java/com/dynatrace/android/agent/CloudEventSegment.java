/*
 * Wraps one serialized CloudEvent as an agent segment whose event data is the pairs et, t0 and pl,
 * joined by ampersands.
 */
package com.dynatrace.android.agent;

import com.dynatrace.android.agent.data.Session;

/**
 * The CloudEventSegment class represents a single CloudEvent.
 *
 */
public class CloudEventSegment extends CustomSegment {

    private final String encodedPayload;

    public CloudEventSegment(Session session, int serverId, String encodedPayload) {
        super(null, 14, EventType.CLOUD_EVENT, 0L, session, serverId);
        this.encodedPayload = encodedPayload;
    }

    @Override
    public StringBuilder createEventData() {
        StringBuilder sb = new StringBuilder();
        sb.append("et=").append(eventType.getProtocolId());
        sb.append("&t0=").append(getStartTime());
        // Appended without further encoding, so the payload must already be URL-encoded, as the
        // CloudEvent API does before building this segment.
        sb.append("&pl=").append(encodedPayload);
        return sb;
    }
}
