/*
 * Result of a non-streaming LLM call: success flag, text, and prompt and completion token counts.
 */
package com.drasalin.framework.ai.abstractions.models;

import lombok.Getter;
import lombok.Setter;

/**
 * LLM 响应
 */
@Getter
@Setter
public class LlmResponse {

    private boolean success;
    private String content = "";
    private int promptTokens;
    private int completionTokens;
}
