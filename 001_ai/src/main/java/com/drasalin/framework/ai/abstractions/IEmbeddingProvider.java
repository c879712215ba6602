package com.drasalin.framework.ai.abstractions;

import java.util.List;

/**
 * 向量嵌入提供者接口
 *
 * 提供文本向量化能力，用于RAG语义检索
 * 不同嵌入模型维度不同，通过getVectorDimension()告知调用方
 */
public interface IEmbeddingProvider {

    /**
     * 将单条文本转换为向量（同步）
     */
    float[] embed(String text);

    /**
     * 批量向量化（同步）
     */
    List<float[]> embedBatch(List<String> texts);

    /**
     * 获取嵌入向量维度
     */
    int getVectorDimension();
}
