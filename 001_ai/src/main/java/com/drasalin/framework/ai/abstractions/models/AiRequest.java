/*
 * Mutable single-prompt request; prompt defaults to empty and RAG is enabled by default.
 */
package com.drasalin.framework.ai.abstractions.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AiRequest {

    private String prompt = "";

    private String context;
    private String knowledgeBaseId;
    private boolean useRag = true;
}
