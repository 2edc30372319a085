package com.dynatrace.agent.metrics;

/**
 * Gives the device and application metrics that go with every event.
 */
public interface BasicMetricsProvider {

    DynamicBasicMetrics obtainDynamicBasicMetrics();

    StaticBasicMetrics obtainStaticBasicMetrics();
}
