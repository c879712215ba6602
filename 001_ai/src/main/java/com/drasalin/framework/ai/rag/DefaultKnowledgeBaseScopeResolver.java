/*
 * Returns the ids of every knowledge base whose status is "active", with no per-user filtering. It
 * queries the repository on every call.
 */
package com.drasalin.framework.ai.rag;

import com.drasalin.framework.ai.abstractions.IKnowledgeBaseScopeResolver;
import com.drasalin.framework.ai.rag.entities.KnowledgeBase;
import com.drasalin.framework.domain.repositories.IRepository;

import java.util.List;

/**
 * 默认知识库可见性解析：所有启用（status = active）的知识库均可见。
 * <p>宿主可注册自己的 {@link IKnowledgeBaseScopeResolver} 按用户/角色收窄。</p>
 */
public class DefaultKnowledgeBaseScopeResolver implements IKnowledgeBaseScopeResolver {

    private final IRepository<KnowledgeBase> kbRepo;

    public DefaultKnowledgeBaseScopeResolver(IRepository<KnowledgeBase> kbRepo) {
        this.kbRepo = kbRepo;
    }

    @Override
    public List<String> getVisibleKnowledgeBaseIds() {
        return kbRepo.list(w -> w.eq(KnowledgeBase::getStatus, "active")).stream()
                .map(KnowledgeBase::getId).toList();
    }
}
