/*
 * Records metrics for each query and reads them back, either aggregated over a time window or as
 * recent entries capped by limit.
 */
package com.drasalin.framework.ai.abstractions;

import com.drasalin.framework.ai.abstractions.models.AiMetricsStatistics;
import com.drasalin.framework.ai.abstractions.models.AiQueryMetrics;

import java.time.Duration;
import java.util.List;

public interface IAiMetricsService {

    void recordQuery(AiQueryMetrics metrics);

    AiMetricsStatistics getStatistics(Duration duration);

    List<AiQueryMetrics> getRecentQueries(int limit);
}
