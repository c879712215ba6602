/*
 * Manages permission nodes stored through one generic repository and returns them as PermissionDto
 * objects. getTree loads every row once and nests them in memory by parentId, starting from rows
 * whose parentId is null. create copies request fields into a new entity, update changes only the
 * fields the request sets, and delete refuses a node that still has children. Every result passes
 * through toDto, which turns nullable entity fields into plain defaults.
 */
package com.drasalin.framework.application.permissions;

import com.drasalin.framework.domain.common.BusinessException;
import com.drasalin.framework.application.common.exceptions.NotFoundException;
import com.drasalin.framework.application.permissions.dto.CreatePermissionRequest;
import com.drasalin.framework.application.permissions.dto.PermissionDto;
import com.drasalin.framework.application.permissions.dto.UpdatePermissionRequest;
import com.drasalin.framework.domain.entities.Permission;
import com.drasalin.framework.domain.repositories.IRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class PermissionService implements IPermissionService {

    private final IRepository<Permission> permissionRepo;

    public PermissionService(IRepository<Permission> permissionRepo) {
        this.permissionRepo = permissionRepo;
    }

    @Override
    public List<PermissionDto> getTree() {
        List<Permission> all = permissionRepo.list();
        return buildTree(all, null);
    }

    /**
     * Returns the children of parentId, each with its own subtree attached, by filtering the same
     * full list at every level; Objects.equals lets a null parentId pick the roots. Null sortOrder
     * counts as 0, so sortOrders 3, null, 1 come out as null, 1, 3, and equal keys keep list order
     * because sorted on an ordered stream is stable.
     */
    private List<PermissionDto> buildTree(List<Permission> all, String parentId) {
        return all.stream()
                .filter(p -> Objects.equals(p.getParentId(), parentId))
                .sorted(Comparator.comparingInt(p -> p.getSortOrder() == null ? 0 : p.getSortOrder()))
                .map(p -> {
                    PermissionDto dto = toDto(p);
                    dto.children = buildTree(all, p.getId());
                    return dto;
                })
                .collect(Collectors.toList());
    }

    @Override
    public PermissionDto create(CreatePermissionRequest req) {
        // isVisible and status are not taken from the request, so they stay as the new entity has
        // them, and toDto reports a null isVisible as false.
        Permission p = new Permission();
        p.setParentId(req.getParentId());
        p.setPermissionName(req.getPermissionName());
        p.setPermissionCode(req.getPermissionCode());
        p.setPermissionType(req.getPermissionType());
        p.setPath(req.getPath());
        p.setComponent(req.getComponent());
        p.setIcon(req.getIcon());
        p.setIsExternal(req.isExternal());
        p.setSortOrder(req.getSortOrder());
        permissionRepo.insert(p);
        // The dto is built from p after insert, so whatever insert sets on p appears in it; its
        // children list stays empty.
        return toDto(p);
    }

    @Override
    public PermissionDto update(String id, UpdatePermissionRequest req) {
        Permission p = permissionRepo.getById(id);
        if (p == null) throw new NotFoundException("权限 " + id + " 不存在");
        // A null request field leaves the stored value unchanged; parentId, permissionCode and
        // permissionType are never changed here.
        if (req.getPermissionName() != null) p.setPermissionName(req.getPermissionName());
        if (req.getPath() != null) p.setPath(req.getPath());
        if (req.getComponent() != null) p.setComponent(req.getComponent());
        if (req.getIcon() != null) p.setIcon(req.getIcon());
        if (req.getIsVisible() != null) p.setIsVisible(req.getIsVisible());
        if (req.getIsExternal() != null) p.setIsExternal(req.getIsExternal());
        if (req.getStatus() != null) p.setStatus(req.getStatus());
        if (req.getSortOrder() != null) p.setSortOrder(req.getSortOrder());
        permissionRepo.update(p);
        return toDto(p);
    }

    @Override
    public void delete(String id) {
        Permission p = permissionRepo.getById(id);
        if (p == null) throw new NotFoundException("权限 " + id + " 不存在");
        // Any row whose parentId equals this id blocks the delete, so a subtree has to be removed
        // leaf first.
        boolean hasChildren = permissionRepo.exists(w -> w.eq(Permission::getParentId, id));
        if (hasChildren) throw new BusinessException("存在子权限，不能删除");
        permissionRepo.softDelete(id, null, null);
    }

    private PermissionDto toDto(Permission p) {
        var d = new PermissionDto();
        d.id = p.getId(); d.parentId = p.getParentId();
        d.permissionName = p.getPermissionName(); d.permissionCode = p.getPermissionCode();
        d.permissionType = p.getPermissionType(); d.path = p.getPath();
        d.component = p.getComponent(); d.icon = p.getIcon();
        // Null sortOrder, isVisible and isExternal become 0, false and false so the dto's
        // primitive fields always get a value; children keeps the dto's initial empty list unless
        // buildTree replaces it.
        d.sortOrder = p.getSortOrder() == null ? 0 : p.getSortOrder();
        d.isVisible = p.getIsVisible() != null && p.getIsVisible();
        d.isExternal = p.getIsExternal() != null && p.getIsExternal();
        d.status = p.getStatus();
        return d;
    }
}
