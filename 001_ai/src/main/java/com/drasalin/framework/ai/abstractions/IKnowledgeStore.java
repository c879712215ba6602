/*
 * Stores knowledge chunks and document records, and searches by query embedding within the given
 * knowledge base ids, returning at most topK chunks at or above minScore. The deletion methods
 * work on either one document or a whole knowledge base.
 */
package com.drasalin.framework.ai.abstractions;

import com.drasalin.framework.ai.abstractions.models.KnowledgeChunk;

import java.util.List;

public interface IKnowledgeStore {

    List<KnowledgeChunk> search(float[] queryEmbedding, List<String> knowledgeBaseIds, int topK, double minScore);

    void storeChunks(String documentId, List<KnowledgeChunk> chunks);

    void insertDocument(String documentId, String knowledgeBaseId, String fileName, String fileType, long fileSize, int chunkCount);

    void deleteByDocument(String documentId);

    void deleteByKnowledgeBase(String knowledgeBaseId);

    void deleteDocumentsByKnowledgeBase(String knowledgeBaseId);

    void deleteDocumentRecord(String documentId);
}
