package com.dynatrace.android.agent.metrics;

/**
 * Session and instance ids of the current session, returned by BasicMetricsProvider.
 */
public interface SessionInformationMetrics {
    /**
     * Returns the session id.
     *
     * @return Session id.
     */
    public String getSid();

    /**
     * Returns the instance id.
     *
     * @return Instance id.
     */
    public String getInstanceId();
}
