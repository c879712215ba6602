/*
 * One streamed event whose type string tells which optional fields are filled: text content, a
 * tool call, a tool result, metadata or citations.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AiStreamEvent {
    private String type = "";
    private String content;
    private LlmToolCall toolCall;
    private ToolResult toolResult;
    private AiResponseMetadata metadata;
    private List<RagCitation> citations;

    public static AiStreamEvent text(String content) {
        AiStreamEvent e = new AiStreamEvent();
        e.type = "text";
        e.content = content;
        return e;
    }

    /**
     * Error events reuse content to carry the message.
     */
    public static AiStreamEvent error(String message) {
        AiStreamEvent e = new AiStreamEvent();
        e.type = "error";
        e.content = message;
        return e;
    }
}
