/*
 * Exposes permission management over REST under /api/permissions by forwarding each request to the
 * injected permission service and wrapping its result in a success response. Reads return the
 * whole permission tree, and writes create, update or delete a single permission by id. The
 * controller holds no state of its own and performs no checks before delegating.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.permissions.IPermissionService;
import com.drasalin.framework.application.permissions.dto.CreatePermissionRequest;
import com.drasalin.framework.application.permissions.dto.UpdatePermissionRequest;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 权限管理控制器
 */
@RestController
@RequestMapping("/api/permissions")
public class PermissionController {

    /**
     * Constructor-injected service that performs every operation; the controller only maps HTTP
     * requests onto its calls.
     */
    private final IPermissionService permissionService;

    public PermissionController(IPermissionService permissionService) {
        this.permissionService = permissionService;
    }

    @GetMapping("/tree")
    public ApiResponse getTree() {
        return ApiResponse.success(permissionService.getTree());
    }

    @PostMapping
    public ApiResponse create(@RequestBody CreatePermissionRequest request) {
        return ApiResponse.success(permissionService.create(request));
    }

    @PutMapping("/{id}")
    public ApiResponse update(@PathVariable String id, @RequestBody UpdatePermissionRequest request) {
        return ApiResponse.success(permissionService.update(id, request));
    }

    @DeleteMapping("/{id}")
    public ApiResponse delete(@PathVariable String id) {
        permissionService.delete(id);
        // Delete has no result to return, so the success response carries null as its data.
        return ApiResponse.success(null);
    }
}
