/*
 * Exposes role management under /api/roles: paged listing, lookup, create, update and delete by
 * id, plus three assignment pairs for permissions, areas and devices. In each pair, a GET returns
 * the role's current ids and a PUT hands a whole id list to the service. Every handler delegates
 * to the injected role service and wraps its result in a success response, or null for void
 * operations. The controller keeps no state beyond that service.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.roles.IRoleService;
import com.drasalin.framework.application.roles.dto.CreateRoleRequest;
import com.drasalin.framework.application.roles.dto.UpdateRoleRequest;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色管理控制器
 */
@RestController
@RequestMapping("/api/roles")
public class RoleController {

    private final IRoleService roleService;

    public RoleController(IRoleService roleService) {
        this.roleService = roleService;
    }

    /**
     * When absent, page defaults to 1 and pageSize to 20, and keyword arrives as null. Checking
     * the page range and applying the filter are left to the service.
     */
    @GetMapping
    public ApiResponse getList(@RequestParam(defaultValue = "1") int page,
                               @RequestParam(defaultValue = "20") int pageSize,
                               @RequestParam(required = false) String keyword) {
        return ApiResponse.success(roleService.list(page, pageSize, keyword));
    }

    @GetMapping("/{id}")
    public ApiResponse getById(@PathVariable String id) {
        return ApiResponse.success(roleService.getById(id));
    }

    @PostMapping
    public ApiResponse create(@RequestBody CreateRoleRequest request) {
        return ApiResponse.success(roleService.create(request));
    }

    @PutMapping("/{id}")
    public ApiResponse update(@PathVariable String id, @RequestBody UpdateRoleRequest request) {
        return ApiResponse.success(roleService.update(id, request));
    }

    @DeleteMapping("/{id}")
    public ApiResponse delete(@PathVariable String id) {
        roleService.delete(id);
        return ApiResponse.success(null);
    }

    @GetMapping("/{id}/permissions")
    public ApiResponse getPermissionIds(@PathVariable String id) {
        return ApiResponse.success(roleService.getPermissionIds(id));
    }

    /**
     * The body is a bare JSON array of ids, such as ["a","b"], passed unchanged to the service;
     * whether it replaces or extends the existing links is decided there.
     */
    @PutMapping("/{id}/permissions")
    public ApiResponse assignPermissions(@PathVariable String id, @RequestBody List<String> permissionIds) {
        roleService.assignPermissions(id, permissionIds);
        return ApiResponse.success(null);
    }

    @GetMapping("/{id}/areas")
    public ApiResponse getAreaIds(@PathVariable String id) {
        return ApiResponse.success(roleService.getAreaIds(id));
    }

    /**
     * Same shape as the permission assignment, with a JSON array of area ids as the body.
     */
    @PutMapping("/{id}/areas")
    public ApiResponse assignAreas(@PathVariable String id, @RequestBody List<String> areaIds) {
        roleService.assignAreas(id, areaIds);
        return ApiResponse.success(null);
    }

    @GetMapping("/{id}/devices")
    public ApiResponse getDeviceIds(@PathVariable String id) {
        return ApiResponse.success(roleService.getDeviceIds(id));
    }

    /**
     * Same shape again, with a JSON array of device ids; the response carries no data.
     */
    @PutMapping("/{id}/devices")
    public ApiResponse assignDevices(@PathVariable String id, @RequestBody List<String> deviceIds) {
        roleService.assignDevices(id, deviceIds);
        return ApiResponse.success(null);
    }
}
