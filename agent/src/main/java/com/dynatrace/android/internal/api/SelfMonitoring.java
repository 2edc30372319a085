package com.dynatrace.android.internal.api;

/**
 * Lets other components of the app report self-monitoring events through the agent.
 */
public final class SelfMonitoring {

    private SelfMonitoring() {
    }

    public static void reportLogEvent(String eventName, String eventPayload) {
        com.dynatrace.android.agent.SelfMonitoring.reportLogEvent(eventName, eventPayload);
    }
}
