/*
 * Exposes user management under /api/users and coordinates two services. The user service handles
 * listing, CRUD, password reset and role assignment, and the user permission service serves a
 * user's permission codes. Handlers that can change what a user may do (update and role
 * assignment) first call the user service and then invalidate that user's cached permissions, so
 * the next permission-code lookup is rebuilt. Results are wrapped in a success response, with null
 * data for void operations.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.permissions.IUserPermissionService;
import com.drasalin.framework.application.users.IUserService;
import com.drasalin.framework.application.users.dto.CreateUserRequest;
import com.drasalin.framework.application.users.dto.UpdateUserRequest;
import com.drasalin.framework.application.users.dto.UserQueryRequest;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户管理控制器
 */
@RestController
@RequestMapping("/api/users")
public class UserController {

    private final IUserService userService;
    private final IUserPermissionService userPermissionService;

    public UserController(IUserService userService, IUserPermissionService userPermissionService) {
        this.userService = userService;
        this.userPermissionService = userPermissionService;
    }

    @GetMapping
    public ApiResponse getList(UserQueryRequest request) {
        return ApiResponse.success(userService.list(request));
    }

    @GetMapping("/{id}")
    public ApiResponse getById(@PathVariable String id) {
        return ApiResponse.success(userService.getById(id));
    }

    @PostMapping
    public ApiResponse create(@RequestBody CreateUserRequest request) {
        return ApiResponse.success(userService.create(request));
    }

    @PutMapping("/{id}")
    public ApiResponse update(@PathVariable String id, @RequestBody UpdateUserRequest request) {
        // The update runs before invalidation, so if it throws, the exception propagates and the
        // cache is left untouched.
        var dto = userService.update(id, request);
        userPermissionService.invalidateCache(id);
        return ApiResponse.success(dto);
    }

    @DeleteMapping("/{id}")
    public ApiResponse delete(@PathVariable String id) {
        userService.delete(id);
        return ApiResponse.success(null);
    }

    @PutMapping("/{id}/password")
    public ApiResponse resetPassword(@PathVariable String id, @RequestBody Map<String, String> body) {
        // Only the newPassword key is read from the JSON object; other keys are ignored, and a
        // missing key passes null to the service.
        userService.resetPassword(id, body.get("newPassword"));
        return ApiResponse.success(null);
    }

    @PutMapping("/{id}/roles")
    public ApiResponse assignRoles(@PathVariable String id, @RequestBody List<String> roleIds) {
        userService.assignRoles(id, roleIds);
        // Roles feed the derived permission codes, so this user's cache entry is dropped only
        // after the assignment has succeeded.
        userPermissionService.invalidateCache(id);
        return ApiResponse.success(null);
    }

    @GetMapping("/{id}/permission-codes")
    public ApiResponse getPermissionCodes(@PathVariable String id) {
        return ApiResponse.success(userPermissionService.getPermissionCodes(id));
    }
}
