package com.drasalin.framework.ai.abstractions.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * LLM 工具调用响应（Function Calling）
 * <p>
 * 封装 LLM 在 Function Calling 模式下的返回：
 * - content: 文本回复
 * - toolCalls: 工具调用列表
 * - promptTokens/completionTokens: Token 使用量统计
 * <p>
 * 与 {@link LlmResponse} 的区别：LlmResponse 只有纯文本，
 * LlmToolResponse 额外包含 toolCalls 列表。
 */
@Getter
@Setter
public class LlmToolResponse {

    /** 是否成功 */
    private boolean success;

    /** 文本回复内容 */
    private String content;

    /**
     * 工具调用列表
     */
    private List<LlmToolCall> toolCalls;

    /**
     * Counts default to 0, while content and toolCalls default to null, so check both before use.
     */
    private int promptTokens;
    private int completionTokens;
}
