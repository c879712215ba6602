/*
 * Bundles the inputs for one LLM call: prompt, user message, history, sampling settings and
 * optional multimodal parts.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * LLM 请求
 */
@Getter
@Setter
public class LlmRequest {

    /**
     * Starts null, as history does, while userMessage starts empty.
     */
    private String systemPrompt;

    private String userMessage = "";

    private List<LlmChatMessage> history;

    private double temperature = 0.7;

    private int maxTokens = 2000;

    /**
     * 多模态内容部分（文本 + 图片混合）。
     */
    private List<MessageContentPart> contentParts;
}
