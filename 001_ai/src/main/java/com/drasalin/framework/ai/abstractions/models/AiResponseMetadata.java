/*
 * Mutable details for each response: session id, iteration count, used tools, token counts and
 * execution time. ragChunksUsed is a boxed Integer, so it may stay null.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AiResponseMetadata {

    private String sessionId = "";
    private int iterations;
    private List<String> usedTools = new ArrayList<>();
    private int promptTokens;
    private int completionTokens;
    private long executionTimeMs;
    private Integer ragChunksUsed;
}
