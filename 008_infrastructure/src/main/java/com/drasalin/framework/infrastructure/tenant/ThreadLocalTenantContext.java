/*
 * Holds one tenant id per thread: setTenantId stores it, getCurrentTenantId returns it, or null if
 * this thread has none, and clear removes it so a reused thread starts empty.
 */
package com.drasalin.framework.infrastructure.tenant;

import org.springframework.stereotype.Component;

/**
 * 基于 ThreadLocal 的租户上下文：由 JWT 过滤器在请求开始时写入、结束时清理。
 */
@Component
public class ThreadLocalTenantContext implements ITenantContext {

    private static final ThreadLocal<String> TENANT = new ThreadLocal<>();

    @Override
    public String getCurrentTenantId() {
        return TENANT.get();
    }

    /** 设置当前线程的租户 ID。 */
    public void setTenantId(String tenantId) {
        TENANT.set(tenantId);
    }

    /** 清理当前线程的租户 ID。 */
    public void clear() {
        TENANT.remove();
    }
}
