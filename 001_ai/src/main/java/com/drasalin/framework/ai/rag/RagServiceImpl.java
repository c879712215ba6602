/*
 * Answers a retrieval request by running the hybrid search with caller overrides or configured
 * defaults, then packages the hits into a RagContext together with a prompt fragment built from
 * them.
 */
package com.drasalin.framework.ai.rag;

import com.drasalin.framework.ai.abstractions.IRagService;
import com.drasalin.framework.ai.abstractions.models.KnowledgeChunk;
import com.drasalin.framework.ai.abstractions.models.RagContext;
import com.drasalin.framework.ai.config.AiProperties;

import java.util.List;

/**
 * RAG 检索服务实现——混合检索 + 上下文拼装。
 */
public class RagServiceImpl implements IRagService {

    private final HybridKnowledgeSearchService hybrid;
    private final AiProperties.EmbeddingOptions options;

    public RagServiceImpl(HybridKnowledgeSearchService hybrid, AiProperties.EmbeddingOptions options) {
        this.hybrid = hybrid;
        this.options = options;
    }

    @Override
    public RagContext retrieve(String query, List<String> knowledgeBaseIds,
                                 Integer topK, Double minScore) {
        // Null arguments fall back to the embedding options, e.g. a null topK uses getRagTopK()
        // and a null minScore uses getRagMinScore().
        int effectiveTopK = topK != null ? topK : options.getRagTopK();
        Double effectiveMinScore = minScore != null ? minScore : options.getRagMinScore();

        List<KnowledgeChunk> chunks = hybrid.search(query, knowledgeBaseIds,
                effectiveTopK, effectiveMinScore);

        RagContext ctx = new RagContext();
        ctx.setChunks(chunks);
        ctx.setChunksUsed(chunks.size());
        ctx.setPromptFragment(buildPromptFragment(chunks));
        return ctx;
    }

    /**
     * Returns the empty string when there are no hits; otherwise a header, one entry per chunk as
     * "[1] 来源：file" followed by its content, numbered from 1 in search order, and a closing
     * instruction.
     */
    private static String buildPromptFragment(List<KnowledgeChunk> chunks) {
        if (chunks.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("以下是相关的参考资料：\n\n");

        for (int i = 0; i < chunks.size(); i++) {
            KnowledgeChunk chunk = chunks.get(i);
            // Missing metadata and a missing source key both fall back to "未知来源".
            String source = chunk.getMetadata() != null
                    ? chunk.getMetadata().getOrDefault("source", "未知来源")
                    : "未知来源";
            sb.append('[').append(i + 1).append("] 来源：").append(source).append('\n');
            sb.append(chunk.getContent()).append("\n\n");
        }

        sb.append("请基于以上资料回答用户的问题。如果资料中没有相关信息，请如实说明。");
        return sb.toString();
    }
}
