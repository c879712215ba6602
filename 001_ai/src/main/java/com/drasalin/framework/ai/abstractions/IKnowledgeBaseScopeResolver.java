package com.drasalin.framework.ai.abstractions;

import java.util.List;

/**
 * RBAC hook: 宿主解析"当前调用方可见的知识库 ID 列表"。
 */
public interface IKnowledgeBaseScopeResolver {

    /**
     * 返回当前请求可见的知识库 ID 集合。
     */
    List<String> getVisibleKnowledgeBaseIds();
}
