/*
 * Holds retrieved chunks, a prompt text fragment and a count of chunks used.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * RAG 上下文
 */
@Getter
@Setter
public class RagContext {

    private String promptFragment;
    private int chunksUsed;
    /**
     * Starts empty, and chunksUsed is not derived from its size.
     */
    private List<KnowledgeChunk> chunks = new ArrayList<>();
}
