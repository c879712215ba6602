package com.drasalin.framework.application.roles;

import com.drasalin.framework.application.common.PagedResult;
import com.drasalin.framework.application.roles.dto.CreateRoleRequest;
import com.drasalin.framework.application.roles.dto.RoleDto;
import com.drasalin.framework.application.roles.dto.UpdateRoleRequest;

import java.util.List;

/**
 * 角色应用服务接口
 * <p>
 * 提供角色 CRUD、权限分配、区域绑定、设备绑定管理能力，
 * 不对外暴露 Domain 层内部实体。
 */
public interface IRoleService {

    /**
     * 根据 ID 获取角色
     *
     * @param id 角色 ID
     * @return 角色响应对象
     */
    RoleDto getById(String id);

    /**
     * 分页查询角色列表
     *
     * @param page     页码
     * @param pageSize 每页条数
     * @param keyword  搜索关键字（匹配角色名或角色编码）
     * @return 分页结果
     */
    PagedResult<RoleDto> list(int page, int pageSize, String keyword);

    /**
     * 创建角色
     *
     * @param request 创建请求
     * @return 角色响应对象
     */
    RoleDto create(CreateRoleRequest request);

    /**
     * 更新角色
     *
     * @param id      角色 ID
     * @param request 更新请求
     * @return 更新后的角色响应对象
     */
    RoleDto update(String id, UpdateRoleRequest request);

    /**
     * 删除角色（软删除）
     *
     * @param id 角色 ID
     */
    void delete(String id);

    // ---- 角色权限分配 ----

    /**
     * 分配权限到角色（先删旧再写入）
     *
     * @param roleId       角色 ID
     * @param permissionIds 权限 ID 列表
     */
    void assignPermissions(String roleId, List<String> permissionIds);

    /**
     * 获取角色的权限 ID 列表
     *
     * @param roleId 角色 ID
     * @return 权限 ID 列表
     */
    List<String> getPermissionIds(String roleId);

    // ---- 角色区域绑定 ----

    /**
     * 绑定区域到角色（先删旧再写入）
     *
     * @param roleId  角色 ID
     * @param areaIds 区域 ID 列表
     */
    void assignAreas(String roleId, List<String> areaIds);

    /**
     * 获取角色绑定的区域 ID 列表
     *
     * @param roleId 角色 ID
     * @return 区域 ID 列表
     */
    List<String> getAreaIds(String roleId);

    // ---- 角色设备绑定 ----

    /**
     * 绑定设备到角色（先删旧再写入）
     *
     * @param roleId    角色 ID
     * @param deviceIds 设备 ID 列表
     */
    void assignDevices(String roleId, List<String> deviceIds);

    /**
     * 获取角色绑定的设备 ID 列表
     *
     * @param roleId 角色 ID
     * @return 设备 ID 列表
     */
    List<String> getDeviceIds(String roleId);
}
