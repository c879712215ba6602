package com.drasalin.framework.ai.abstractions;

import java.util.List;

/**
 * 重排序服务接口
 *
 * 对初检候选进行精排打分。
 */
public interface IRerankerService {

    /**
     * 对 (query, candidates) 打分。
     * @param query 用户查询
     * @param candidates 候选文档正文列表（顺序与返回 hits 的 index 对齐）
     * @param topN 返回条数
     * @return RerankHit 列表
     */
    List<RerankHit> rerank(String query, List<String> candidates, int topN);
}
