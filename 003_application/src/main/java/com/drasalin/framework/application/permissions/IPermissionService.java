package com.drasalin.framework.application.permissions;

import com.drasalin.framework.application.permissions.dto.CreatePermissionRequest;
import com.drasalin.framework.application.permissions.dto.PermissionDto;
import com.drasalin.framework.application.permissions.dto.UpdatePermissionRequest;

import java.util.List;

/**
 * 权限应用服务接口
 * <p>
 * 提供权限树查询、创建、更新和删除能力，不对外暴露 Domain 层内部实体。
 */
public interface IPermissionService {

    /** 获取权限树 */
    List<PermissionDto> getTree();

    /** 创建权限节点 */
    PermissionDto create(CreatePermissionRequest request);

    /** 更新权限节点 */
    PermissionDto update(String id, UpdatePermissionRequest request);

    /** 删除权限节点（软删除，存在子权限时拒绝删除） */
    void delete(String id);
}
