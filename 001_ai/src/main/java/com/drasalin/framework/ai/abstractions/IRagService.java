package com.drasalin.framework.ai.abstractions;

import com.drasalin.framework.ai.abstractions.models.RagContext;

import java.util.List;

/**
 * RAG（检索增强生成）服务接口
 *
 * 提供基于知识库的检索能力
 */
public interface IRagService {

    /**
     * 执行RAG检索
     *
     * @param question 用户问题
     * @param knowledgeBaseIds 指定知识库ID列表
     * @param topK 返回最相似的K条文档
     * @param minScore 最低相似度阈值
     * @return 检索到的文档上下文
     */
    RagContext retrieve(String question, List<String> knowledgeBaseIds, Integer topK, Double minScore);
}
