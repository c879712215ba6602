package com.drasalin.framework.application.permissions;

import java.util.List;

/**
 * 用户权限编码应用服务接口
 * <p>
 * 提供用户权限编码查询和缓存失效能力。
 */
public interface IUserPermissionService {

    /**
     * 获取用户的权限编码列表（优先走 Redis 缓存）
     *
     * @param userId 用户 ID
     * @return 权限编码列表
     */
    List<String> getPermissionCodes(String userId);

    /**
     * 失效指定用户的权限缓存
     *
     * @param userId 用户 ID
     */
    void invalidateCache(String userId);
}
