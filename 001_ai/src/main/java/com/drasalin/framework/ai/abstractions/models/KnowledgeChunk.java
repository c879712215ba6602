/*
 * Holds one piece of a knowledge-base document: its text, vector embedding, position, token count,
 * metadata and score.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 知识块
 */
@Getter
@Setter
public class KnowledgeChunk {

    private String id = "";
    private String documentId = "";
    private String knowledgeBaseId = "";
    private String content = "";
    /**
     * Left null until set, unlike the string fields, which start empty.
     */
    private float[] embedding;
    private int chunkIndex;
    private Map<String, String> metadata;
    private int tokenCount;
    private double score;
}
