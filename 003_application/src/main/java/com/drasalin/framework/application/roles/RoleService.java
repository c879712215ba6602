/*
 * Manages roles and their links: role rows, role-permission rows, and subject-target rows that
 * bind a role to areas or devices. Permission assignment replaces all of a role's rows with the
 * given list, and area and device binding do the same through one shared helper keyed by target
 * type. A role status change, a role deletion and a permission assignment each end by invalidating
 * the cached codes of every user linked to the role through user-role rows. Area and device
 * bindings trigger no invalidation.
 */
package com.drasalin.framework.application.roles;

import com.drasalin.framework.application.common.PagedResult;
import com.drasalin.framework.application.common.exceptions.ConflictException;
import com.drasalin.framework.application.common.exceptions.NotFoundException;
import com.drasalin.framework.application.permissions.IUserPermissionService;
import com.drasalin.framework.application.roles.dto.CreateRoleRequest;
import com.drasalin.framework.application.roles.dto.RoleDto;
import com.drasalin.framework.application.roles.dto.UpdateRoleRequest;
import com.drasalin.framework.domain.entities.Role;
import com.drasalin.framework.domain.entities.RolePermission;
import com.drasalin.framework.domain.entities.SubjectTarget;
import com.drasalin.framework.domain.entities.UserRole;
import com.drasalin.framework.domain.repositories.IRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class RoleService implements IRoleService {

    private final IRepository<Role> roleRepo;
    private final IRepository<RolePermission> rolePermissionRepo;
    private final IRepository<SubjectTarget> subjectTargetRepo;
    private final IRepository<UserRole> userRoleRepo;
    private final IUserPermissionService userPermissionService;

    public RoleService(IRepository<Role> roleRepo,
                       IRepository<RolePermission> rolePermissionRepo,
                       IRepository<SubjectTarget> subjectTargetRepo,
                       IRepository<UserRole> userRoleRepo,
                       IUserPermissionService userPermissionService) {
        this.roleRepo = roleRepo;
        this.rolePermissionRepo = rolePermissionRepo;
        this.subjectTargetRepo = subjectTargetRepo;
        this.userRoleRepo = userRoleRepo;
        this.userPermissionService = userPermissionService;
    }

    @Override
    public RoleDto getById(String id) {
        Role r = roleRepo.getById(id);
        if (r == null) throw new NotFoundException("角色 " + id + " 不存在");
        return toDto(r);
    }

    @Override
    public PagedResult<RoleDto> list(int page, int pageSize, String keyword) {
        // The keyword clause is wrapped in and() so its name-or-code OR stays grouped; a null or
        // blank keyword adds no filter, and all roles are paged by sortOrder.
        var pr = roleRepo.page(w -> {
            if (keyword != null && !keyword.isBlank()) {
                w.and(x -> x
                        .like(Role::getRoleName, keyword).or()
                        .like(Role::getRoleCode, keyword));
            }
        }, page, pageSize, Role::getSortOrder, true);
        var items = pr.items().stream().map(this::toDto).collect(Collectors.toList());
        // The page and pageSize in the result are the caller's values; only totalCount comes from
        // the repository.
        return new PagedResult<>(items, pr.totalCount(), page, pageSize);
    }

    @Override
    public RoleDto create(CreateRoleRequest req) {
        // 编码唯一性校验
        if (roleRepo.exists(w -> w.eq(Role::getRoleCode, req.getRoleCode()))) {
            throw new ConflictException("角色编码 " + req.getRoleCode() + " 已存在");
        }
        // Only name, code and description come from the request; status and sortOrder stay as the
        // new entity has them.
        Role r = new Role();
        r.setRoleName(req.getRoleName());
        r.setRoleCode(req.getRoleCode());
        r.setDescription(req.getDescription());
        roleRepo.insert(r);

        if (req.getPermissionIds() != null && !req.getPermissionIds().isEmpty()) {
            // r.getId() is read after insert, so the permission rows link to whatever id insert
            // left on r; a null or empty list skips assignment entirely.
            assignPermissions(r.getId(), req.getPermissionIds());
        }
        return toDto(r);
    }

    @Override
    public RoleDto update(String id, UpdateRoleRequest req) {
        Role r = roleRepo.getById(id);
        if (r == null) throw new NotFoundException("角色 " + id + " 不存在");
        if (req.getRoleName() != null) r.setRoleName(req.getRoleName());
        if (req.getDescription() != null) r.setDescription(req.getDescription());
        if (req.getStatus() != null) r.setStatus(req.getStatus());
        if (req.getSortOrder() != null) r.setSortOrder(req.getSortOrder());
        roleRepo.update(r);
        // Only a status change invalidates caches, because loadFromDb keeps only roles with status
        // 1; name, description and sortOrder do not affect permission codes.
        if (req.getStatus() != null) invalidateUserCaches(id);
        return toDto(r);
    }

    @Override
    public void delete(String id) {
        Role r = roleRepo.getById(id);
        if (r == null) throw new NotFoundException("角色 " + id + " 不存在");
        roleRepo.softDelete(id, null, null);
        // This method leaves user-role rows in place, so invalidateUserCaches still finds the
        // role's users after the soft delete.
        invalidateUserCaches(id);
    }

    // ---- 角色权限分配 ----

    @Override
    public void assignPermissions(String roleId, List<String> permissionIds) {
        // All existing rows for the role are removed first, so the call replaces rather than
        // merges; a null or empty list leaves the role with no permissions, and duplicate ids
        // become separate rows.
        rolePermissionRepo.hardDelete(w -> w.eq(RolePermission::getRoleId, roleId));
        if (permissionIds == null) {
            invalidateUserCaches(roleId);
            return;
        }
        // Invalidation comes after the loop, so any cache entry filled while rows were being
        // rewritten is dropped once the new set is complete.
        for (String pid : permissionIds) {
            RolePermission rp = new RolePermission();
            rp.setRoleId(roleId);
            rp.setPermissionId(pid);
            rolePermissionRepo.insert(rp);
        }
        // 写入完成后再使该角色下用户的权限编码缓存失效
        invalidateUserCaches(roleId);
    }

    @Override
    public List<String> getPermissionIds(String roleId) {
        // One id per row in repository order, so an id assigned twice appears twice.
        return rolePermissionRepo.list(w -> w.eq(RolePermission::getRoleId, roleId))
                .stream().map(RolePermission::getPermissionId).collect(Collectors.toList());
    }

    // ---- 角色区域绑定 ----

    @Override
    public void assignAreas(String roleId, List<String> areaIds) {
        assignTargets(roleId, "area", areaIds);
    }

    @Override
    public List<String> getAreaIds(String roleId) {
        return getTargetIds(roleId, "area");
    }

    // ---- 角色设备绑定 ----

    @Override
    public void assignDevices(String roleId, List<String> deviceIds) {
        assignTargets(roleId, "device", deviceIds);
    }

    @Override
    public List<String> getDeviceIds(String roleId) {
        return getTargetIds(roleId, "device");
    }

    // ---- 通用角色目标绑定 ----

    private void assignTargets(String roleId, String targetType, List<String> targetIds) {
        // Only rows with subject type role, this role and this target type are removed, so area
        // and device bindings are replaced independently; a null list just clears them, and no
        // user cache is touched.
        subjectTargetRepo.hardDelete(w -> w
                .eq(SubjectTarget::getSubjectType, "role")
                .eq(SubjectTarget::getSubjectId, roleId)
                .eq(SubjectTarget::getTargetType, targetType));
        if (targetIds == null) return;
        for (String tid : targetIds) {
            SubjectTarget st = new SubjectTarget();
            st.setSubjectType("role");
            st.setSubjectId(roleId);
            st.setTargetType(targetType);
            st.setTargetId(tid);
            subjectTargetRepo.insert(st);
        }
    }

    private List<String> getTargetIds(String roleId, String targetType) {
        return subjectTargetRepo.list(w -> w
                        .eq(SubjectTarget::getSubjectType, "role")
                        .eq(SubjectTarget::getSubjectId, roleId)
                        .eq(SubjectTarget::getTargetType, targetType))
                .stream().map(SubjectTarget::getTargetId).collect(Collectors.toList());
    }

    /** 该角色下用户的权限编码缓存失效 */
    private void invalidateUserCaches(String roleId) {
        // Each user-role row triggers one invalidation, so a user linked twice has the key deleted
        // twice.
        userRoleRepo.list(w -> w.eq(UserRole::getRoleId, roleId))
                .forEach(ur -> userPermissionService.invalidateCache(ur.getUserId()));
    }

    private RoleDto toDto(Role r) {
        // Fields are copied as they are, with no defaults applied, unlike the permission mapping.
        return new RoleDto(r.getId(), r.getRoleName(), r.getRoleCode(),
                r.getDescription(), r.getStatus(), r.getSortOrder());
    }
}
