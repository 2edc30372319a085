package com.dynatrace.agent.metrics;

/**
 * Ids of the session an event belongs to.
 */
public class SessionInformationMetrics {

    private final long visitorId;
    private final long sessionId;

    public SessionInformationMetrics(long visitorId, long sessionId) {
        this.visitorId = visitorId;
        this.sessionId = sessionId;
    }
}
