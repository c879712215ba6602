/*
 * Mutable aggregate of query metrics: counts, success rate, average token use and execution time,
 * plus per-tool usage counts that start as an empty map.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AiMetricsStatistics {

    private int totalQueries;
    private int successCount;
    private int failedCount;
    private double successRate;
    private double avgPromptTokens;
    private double avgCompletionTokens;
    private double avgExecutionTimeMs;
    private Map<String, Integer> toolUsageCounts = new HashMap<>();
}
