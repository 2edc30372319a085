package com.dynatrace.android.agent;

import com.dynatrace.android.agent.conf.AgentMode;
import com.dynatrace.android.agent.data.Session;

/**
 * Functionality related to monitoring the monitoring solution.
 */
public class SelfMonitoring {

    /**
     * Reports an internal event only when the name is non-empty, capture is on, self monitoring is
     * enabled, the mode is not AppMon and the active session is under its limit.
     */
    public static void reportLogEvent(String eventName, String eventPayload) {
        // if no event name or an empty event name was sent, do not report anything
        if (eventName == null || eventName.isEmpty()) {
            return;
        }

        // if capturing is disabled, do not report anything
        if (!Dynatrace.getCaptureStatus())
        {
            return;
        }

        AdkSettings settings = AdkSettings.getInstance();

        // if self monitoring is switched off, do not report anything
        if (!settings.getServerConfiguration().isSelfmonitoring()) {
            return;
        }

        // if the agent runs in AppMon mode, do not report anything
        if (settings.getConfiguration().mode == AgentMode.APP_MON) {
            return;
        }

        Session activeSession = Session.determineActiveSessionForInternalEvent();

        // check if the session limit is already reached
        if (activeSession.isSelfMonitoringLimitReached()) {
            return;
        }

        CustomSegment selfmonitoringSegment = Core.addEvent(eventName, 13, 0, null, activeSession,
                    AdkSettings.getInstance().serverId, eventPayload);

        // if the event could be added, increase the event counter
        if (selfmonitoringSegment != null) {
            // Counting only events that were added keeps rejected ones from using up the session's
            // self monitoring limit.
            activeSession.addSelfMonitoringEvent();
        }
    }
}
