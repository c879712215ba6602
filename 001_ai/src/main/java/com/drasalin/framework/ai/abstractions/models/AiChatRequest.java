/*
 * Mutable chat request bean: query and sessionId default to empty strings, RAG is on, the
 * iteration limit is five and the mode is agent unless changed.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AiChatRequest {

    private String query = "";

    private String sessionId = "";

    private String knowledgeBaseId;

    private boolean useRag = true;

    private int maxIterations = 5;

    private String mode = "agent";

    private String model;

    private Integer ragTopK;

    private Double ragMinScore;

    /**
     * 多模态消息内容片段。
     */
    private List<MessageContentPart> contentParts;
}
