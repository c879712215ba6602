/*
 * Points back to a source chunk by document, knowledge base, file name, chunk index and id, with
 * its score.
 */
package com.drasalin.framework.ai.abstractions.models;

import lombok.Getter;
import lombok.Setter;

/**
 * RAG 引用来源
 */
@Getter
@Setter
public class RagCitation {

    private String documentId = "";
    private String knowledgeBaseId = "";
    private String fileName = "";
    private int chunkIndex;
    private String chunkId = "";
    private double score;
}
