package com.drasalin.framework.infrastructure.tenant;

/**
 * 当前请求的租户上下文。
 */
public interface ITenantContext {

    /**
     * 当前租户 ID；无租户上下文时返回 null。
     */
    String getCurrentTenantId();
}
