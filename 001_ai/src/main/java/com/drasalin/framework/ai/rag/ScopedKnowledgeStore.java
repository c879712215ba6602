/*
 * Wraps another IKnowledgeStore so that searches only reach knowledge bases the resolver reports
 * as visible for the current context. The visible list is fetched on every search call and
 * intersected with the request before delegating. Only search is filtered; each write and delete
 * passes straight to the wrapped store with no visibility check.
 */
package com.drasalin.framework.ai.rag;

import com.drasalin.framework.ai.abstractions.IKnowledgeBaseScopeResolver;
import com.drasalin.framework.ai.abstractions.IKnowledgeStore;
import com.drasalin.framework.ai.abstractions.models.KnowledgeChunk;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 装饰器：给 IKnowledgeStore 加上知识库可见性隔离。
 * <p>
 * 在 search 调用前对 knowledgeBaseIds 做交集操作——
 * 只搜索用户可见的知识库。用户缺少某个知识库的可见性 → 该知识库的内容直接从搜索结果中排除。
 */
public class ScopedKnowledgeStore implements IKnowledgeStore {

    private static final Logger log = LoggerFactory.getLogger(ScopedKnowledgeStore.class);

    private final IKnowledgeStore inner;
    private final IKnowledgeBaseScopeResolver resolver;

    public ScopedKnowledgeStore(IKnowledgeStore inner, IKnowledgeBaseScopeResolver resolver) {
        this.inner = inner;
        this.resolver = resolver;
    }

    @Override
    public List<KnowledgeChunk> search(float[] queryVector, List<String> knowledgeBaseIds,
                                        int topK, double minScore) {
        // 核心隔离逻辑：只搜用户可见的知识库
        List<String> visible = resolver.getVisibleKnowledgeBaseIds();

        List<String> effective;
        // Requested ids are kept in request order when visible, e.g. request [a, b, c] with
        // visible [a, c] searches [a, c] and logs 3 versus 2; a null or empty request means every
        // visible base.
        if (knowledgeBaseIds != null && !knowledgeBaseIds.isEmpty()) {
            effective = knowledgeBaseIds.stream()
                    .filter(visible::contains)
                    .toList();
            if (effective.size() < knowledgeBaseIds.size()) {
                log.warn("KB scope 拦截：请求 {} 个 KB，可见 {} 个——已过滤越权访问",
                        knowledgeBaseIds.size(), effective.size());
            }
        } else {
            effective = visible;
        }

        // An empty effective list returns an empty list without calling the inner store, so a
        // request whose ids are all hidden never becomes a search with no base restriction.
        if (effective.isEmpty()) {
            log.info("KB scope：当前上下文无可见知识库，返回空结果");
            return Collections.emptyList();
        }

        return inner.search(queryVector, effective, topK, minScore);
    }

    @Override
    public void storeChunks(String knowledgeBaseId, List<KnowledgeChunk> chunks) {
        // Writes are not scoped: the knowledge base id is passed through unchecked.
        inner.storeChunks(knowledgeBaseId, chunks);
    }

    @Override
    public void insertDocument(String documentId, String knowledgeBaseId, String fileName,
                                String fileType, long fileSize, int chunkCount) {
        inner.insertDocument(documentId, knowledgeBaseId, fileName, fileType, fileSize, chunkCount);
    }

    @Override
    public void deleteByDocument(String documentId) {
        inner.deleteByDocument(documentId);
    }

    @Override
    public void deleteByKnowledgeBase(String knowledgeBaseId) {
        inner.deleteByKnowledgeBase(knowledgeBaseId);
    }

    @Override
    public void deleteDocumentsByKnowledgeBase(String knowledgeBaseId) {
        inner.deleteDocumentsByKnowledgeBase(knowledgeBaseId);
    }

    @Override
    public void deleteDocumentRecord(String documentId) {
        inner.deleteDocumentRecord(documentId);
    }
}
