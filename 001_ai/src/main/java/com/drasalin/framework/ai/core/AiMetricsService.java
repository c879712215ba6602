/*
 * Keeps a bounded, shared log of per-query AI metrics and derives statistics from it. recordQuery
 * appends at the tail and drops from the head, so the deque stays oldest first. getStatistics
 * filters the log by timestamp and averages it, while getRecentQueries walks it from the tail.
 */
package com.drasalin.framework.ai.core;

import com.drasalin.framework.ai.abstractions.IAiMetricsService;
import com.drasalin.framework.ai.abstractions.models.AiMetricsStatistics;
import com.drasalin.framework.ai.abstractions.models.AiQueryMetrics;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * In-memory AI metrics recorder backed by a concurrent deque that keeps only the latest 10,000 entries.
 */
public class AiMetricsService implements IAiMetricsService {

    /**
     * Cap on retained entries; past it the oldest are discarded regardless of age, so a statistics
     * window never sees more than this many queries.
     */
    private static final int MAX_ENTRIES = 10_000;

    private final ConcurrentLinkedDeque<AiQueryMetrics> queries = new ConcurrentLinkedDeque<>();

    @Override
    public void recordQuery(AiQueryMetrics metrics) {
        queries.addLast(metrics);
        while (queries.size() > MAX_ENTRIES) {
            queries.pollFirst();
        }
    }

    @Override
    public AiMetricsStatistics getStatistics(Duration window) {
        // A null window falls back to the last 24 hours; an entry stamped exactly at the cutoff
        // still counts because the test is not-before.
        Instant cutoff = Instant.now().minus(window != null ? window : Duration.ofHours(24));
        List<AiQueryMetrics> entries = new ArrayList<>();
        for (AiQueryMetrics q : queries) {
            if (!q.getTimestamp().isBefore(cutoff)) entries.add(q);
        }

        AiMetricsStatistics stats = new AiMetricsStatistics();
        // With nothing in the window, the statistics object is returned as constructed, which also
        // keeps the divisions below from dividing by zero.
        if (entries.isEmpty()) return stats;

        int successCount = 0;
        long promptSum = 0, completionSum = 0, timeSum = 0;
        Map<String, Integer> toolCounts = new HashMap<>();

        for (AiQueryMetrics q : entries) {
            if (q.isSuccess()) successCount++;
            promptSum += q.getPromptTokens();
            completionSum += q.getCompletionTokens();
            timeSum += q.getExecutionTimeMs();

            for (String tool : q.getUsedTools()) {
                toolCounts.merge(tool, 1, Integer::sum);
            }
        }

        stats.setTotalQueries(entries.size());
        stats.setSuccessCount(successCount);
        stats.setFailedCount(entries.size() - successCount);
        // Every average divides by the window's entry count; e.g. 4 entries with 3 successes give
        // a success rate of 0.75 and a failed count of 1.
        stats.setSuccessRate((double) successCount / entries.size());
        stats.setAvgPromptTokens((double) promptSum / entries.size());
        stats.setAvgCompletionTokens((double) completionSum / entries.size());
        stats.setAvgExecutionTimeMs((double) timeSum / entries.size());
        stats.setToolUsageCounts(toolCounts);

        return stats;
    }

    @Override
    public List<AiQueryMetrics> getRecentQueries(int count) {
        List<AiQueryMetrics> result = new ArrayList<>();
        // Walks newest first, so index 0 of the result is the latest query; a count of zero or
        // less yields an empty list.
        Iterator<AiQueryMetrics> it = queries.descendingIterator();
        while (it.hasNext() && result.size() < count) {
            result.add(it.next());
        }
        return result;
    }
}
