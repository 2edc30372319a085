package com.dynatrace.android.agent.mixed;

import com.dynatrace.agent.metrics.SessionInformationMetrics;
import com.dynatrace.android.agent.data.Session;

/**
 * Turns an agent session into the session ids of the second-generation metrics.
 */
final class SessionInformationGenerator {

    private SessionInformationGenerator() {
    }

    static SessionInformationMetrics generate(Session session) {
        return new SessionInformationMetrics(session.visitorId, session.sessionId);
    }
}
