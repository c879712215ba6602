/*
 * One piece of a streamed LLM reply, with a flag for the last piece.
 */
package com.drasalin.framework.ai.abstractions.models;

import lombok.Getter;
import lombok.Setter;

/**
 * LLM 流式响应块
 */
@Getter
@Setter
public class LlmStreamChunk {

    private String content;
    private boolean complete;
    /**
     * Boxed Integer, so these stay null until a count is set.
     */
    private Integer promptTokens;
    private Integer completionTokens;
}
