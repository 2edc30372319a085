package com.dynatrace.agent.di;

import com.dynatrace.agent.metrics.MetricsCache;

/**
 * Refreshes the values held in a MetricsCache.
 */
public interface MetricsUpdater {

    void updateStaticMetricsInCache(MetricsCache metricsCache);

    void updateDynamicMetricsInCache(MetricsCache metricsCache);
}
