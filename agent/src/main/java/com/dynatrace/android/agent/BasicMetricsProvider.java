package com.dynatrace.android.agent;

import com.dynatrace.android.agent.metrics.DynamicBasicMetrics;
import com.dynatrace.android.agent.metrics.SessionInformationMetrics;
import com.dynatrace.android.agent.metrics.StaticBasicMetrics;

/**
 * Provides the ability to query the agent for Basic Metrics.
 */
public interface BasicMetricsProvider {

    /**
     * Obtain static Basic Metrics
     * @return StaticBasicMetrics implementation
     */
    StaticBasicMetrics obtainStaticBasicMetrics();


    /**
     * Obtain DYNAMIC basic metrics
     * @return DynamicBasicMetrics implementation
     */
    DynamicBasicMetrics obtainDynamicBasicMetrics();

    /**
     * Obtain information about the current session.
     *
     * @return SessionInformationMetrics implementation.
     */
    SessionInformationMetrics obtainSessionInformation();

}
