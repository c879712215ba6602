/*
 * Mutable record of one query's outcome, iterations, token counts, execution time, used tools and
 * error text. timestamp defaults to the instant this object is built.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AiQueryMetrics {

    private String sessionId = "";
    private String query = "";
    private boolean success;
    private int iterations;
    private int promptTokens;
    private int completionTokens;
    private long executionTimeMs;
    private List<String> usedTools = new ArrayList<>();
    private String errorMessage;
    private Instant timestamp = Instant.now();
}
