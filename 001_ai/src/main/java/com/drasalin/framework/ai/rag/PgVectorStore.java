/*
 * Stores and searches knowledge chunks in PostgreSQL with the pgvector extension through
 * JdbcTemplate, using ai_chunk for text and embeddings and ai_document for one row per imported
 * file. Vectors travel as text literals built by formatVector and cast with ::vector, and chunk
 * metadata travels as JSON text through the shared ObjectMapper. The two tables are written and
 * deleted independently, so callers decide how document rows and their chunks stay in step.
 */
package com.drasalin.framework.ai.rag;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.ai.abstractions.IKnowledgeStore;
import com.drasalin.framework.ai.abstractions.models.KnowledgeChunk;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * PostgreSQL + pgvector 实现的知识库向量存储。
 */
public class PgVectorStore implements IKnowledgeStore {

    private final JdbcTemplate jdbc;
    private final ObjectMapper mapper;

    public PgVectorStore(JdbcTemplate jdbc, ObjectMapper mapper) {
        this.jdbc = jdbc;
        this.mapper = mapper;
    }

    // ─── 向量搜索 ───

    @Override
    public List<KnowledgeChunk> search(float[] queryVector, List<String> knowledgeBaseIds,
                                        int topK, double minScore) {
        // The same literal is bound three times: in the score column, the threshold filter and the
        // ordering.
        String vec = formatVector(queryVector);

        // The <=> operator is pgvector's cosine distance, so 1 minus it is cosine similarity; a
        // distance of 0.2 gives a score of 0.8, which passes a minScore of 0.75.
        StringBuilder sql = new StringBuilder("""
                SELECT id, document_id, knowledge_base_id, content, chunk_index,
                       metadata::text, token_count,
                       1 - (embedding <=> ?::vector) AS score
                FROM ai_chunk
                WHERE 1 - (embedding <=> ?::vector) >= ?
                """);

        // Arguments must follow placeholder order exactly: vector, vector, minScore, then any
        // knowledge base ids, then vector and topK.
        List<Object> args = new ArrayList<>(List.of(vec, vec, minScore));

        // A null or empty id list adds no filter, so every knowledge base is searched; otherwise
        // each id gets its own placeholder, e.g. two ids give "IN (?,?)".
        if (knowledgeBaseIds != null && !knowledgeBaseIds.isEmpty()) {
            StringJoiner placeholders = new StringJoiner(",", "(", ")");
            for (String kbId : knowledgeBaseIds) {
                placeholders.add("?");
                args.add(kbId);
            }
            sql.append("  AND knowledge_base_id IN ").append(placeholders).append('\n');
        }

        // Ascending distance puts the highest score first, and LIMIT keeps at most topK rows.
        sql.append("ORDER BY embedding <=> ?::vector\n" +
                "LIMIT ?");
        args.add(vec);
        args.add(topK);

        return jdbc.query(sql.toString(), this::mapChunk, args.toArray());
    }

    /**
     * Reads columns by position, so it must match the SELECT list order; the embedding is not
     * selected and stays unset on returned chunks.
     */
    private KnowledgeChunk mapChunk(ResultSet rs, int rowNum) throws SQLException {
        KnowledgeChunk c = new KnowledgeChunk();
        c.setId(rs.getString(1));
        c.setDocumentId(rs.getString(2));
        c.setKnowledgeBaseId(rs.getString(3));
        c.setContent(rs.getString(4));
        c.setChunkIndex(rs.getInt(5));
        c.setMetadata(deserializeMetadata(rs.getString(6)));
        c.setTokenCount(rs.getInt(7));
        c.setScore(rs.getDouble(8));
        return c;
    }

    // ─── 存入向量 ───

    @Override
    public void storeChunks(String knowledgeBaseId, List<KnowledgeChunk> chunks) {
        String sql = """
                INSERT INTO ai_chunk (id, document_id, knowledge_base_id, content, embedding,
                                      chunk_index, metadata, token_count, create_time)
                VALUES (?, ?, ?, ?, ?::vector, ?, ?::jsonb, ?, ?)
                """;
        // One timestamp, taken as UTC wall-clock time, is shared by every row of the batch.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC));

        List<Object[]> batch = new ArrayList<>(chunks.size());
        for (KnowledgeChunk chunk : chunks) {
            // The knowledgeBaseId argument is stored for every row rather than each chunk's own
            // field.
            batch.add(new Object[]{
                    chunk.getId(), chunk.getDocumentId(), knowledgeBaseId,
                    chunk.getContent(), formatVector(chunk.getEmbedding()),
                    chunk.getChunkIndex(), serializeMetadata(chunk.getMetadata()),
                    chunk.getTokenCount(), now
            });
        }

        jdbc.batchUpdate(sql, batch);
    }

    @Override
    public void insertDocument(String documentId, String knowledgeBaseId, String fileName,
                                String fileType, long fileSize, int chunkCount) {
        String sql = """
                INSERT INTO ai_document (id, knowledge_base_id, file_name, file_type, file_size,
                                         chunk_count, status, is_deleted, create_time, update_time)
                VALUES (?, ?, ?, ?, ?, ?, 'completed', false, ?, ?)
                """;
        // Status is always written as 'completed' and is_deleted as false.
        jdbc.update(sql, documentId, knowledgeBaseId, fileName, fileType, fileSize, chunkCount,
                Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC)),
                Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC)));
    }

    // ─── 删除 ───

    @Override
    public void deleteByDocument(String documentId) {
        // Removes chunk rows only; the matching ai_document row is removed separately by
        // deleteDocumentRecord.
        jdbc.update("DELETE FROM ai_chunk WHERE document_id = ?", documentId);
    }

    @Override
    public void deleteByKnowledgeBase(String knowledgeBaseId) {
        jdbc.update("DELETE FROM ai_chunk WHERE knowledge_base_id = ?", knowledgeBaseId);
    }

    @Override
    public void deleteDocumentsByKnowledgeBase(String knowledgeBaseId) {
        // Removes document rows only; the knowledge base's chunks are removed separately by
        // deleteByKnowledgeBase.
        jdbc.update("DELETE FROM ai_document WHERE knowledge_base_id = ?", knowledgeBaseId);
    }

    @Override
    public void deleteDocumentRecord(String documentId) {
        jdbc.update("DELETE FROM ai_document WHERE id = ?", documentId);
    }

    // ─── 工具 ───

    private static String formatVector(float[] vector) {
        // Builds the pgvector text form from each float's string value, e.g. {0.5f, -1.0f} becomes
        // "[0.5,-1.0]" and an empty array becomes "[]".
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < vector.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(vector[i]);
        }
        return sb.append(']').toString();
    }

    private String serializeMetadata(Map<String, String> metadata) {
        // Null metadata is stored as SQL NULL, and a serialization failure is also stored as NULL
        // instead of failing the batch.
        if (metadata == null) return null;
        try {
            return mapper.writeValueAsString(metadata);
        } catch (IOException e) {
            return null;
        }
    }

    private Map<String, String> deserializeMetadata(String json) {
        // Null, empty or unparseable JSON all map to null metadata, so readers must handle a
        // missing map.
        if (json == null || json.isEmpty()) return null;
        try {
            return mapper.readValue(json, new TypeReference<Map<String, String>>() {});
        } catch (IOException e) {
            return null;
        }
    }
}
