/*
 * Carries one chat turn: a role, plain text or mixed content parts, and tool-call data, all
 * through Lombok getters and setters.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 聊天消息
 */
@Getter
@Setter
public class LlmChatMessage {

    private String role = "";

    private String content;

    private List<LlmToolCall> toolCalls;

    private String toolCallId;

    /**
     * 多模态内容部分（文本 + 图片混合）
     */
    private List<MessageContentPart> contentParts;

    public LlmChatMessage() {}

    /**
     * Sets only role and content; toolCalls, toolCallId and contentParts stay null.
     */
    public LlmChatMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }
}
