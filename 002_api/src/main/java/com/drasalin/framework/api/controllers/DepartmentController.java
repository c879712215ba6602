/*
 * Maps department operations under /api/departments onto IDepartmentService, returning each
 * service result through ApiResponse.success. The hierarchy is read whole through the tree
 * endpoint, and a department changes position only through the move endpoint, which uses its own
 * request type separate from ordinary updates. Delete and move answer with an empty success body,
 * so the new structure is seen by reading the tree again.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.departments.IDepartmentService;
import com.drasalin.framework.application.departments.dto.CreateDepartmentRequest;
import com.drasalin.framework.application.departments.dto.MoveDepartmentRequest;
import com.drasalin.framework.application.departments.dto.UpdateDepartmentRequest;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 部门管理控制器
 */
@RestController
@RequestMapping("/api/departments")
public class DepartmentController {

    /**
     * Injected through the sole constructor and never reassigned.
     */
    private final IDepartmentService departmentService;

    public DepartmentController(IDepartmentService departmentService) {
        this.departmentService = departmentService;
    }

    /**
     * The literal /tree segment wins over /{id}, so GET /api/departments/tree returns the whole
     * hierarchy instead of looking up an id "tree".
     */
    @GetMapping("/tree")
    public ApiResponse getTree() {
        return ApiResponse.success(departmentService.getTree());
    }

    @GetMapping("/{id}")
    public ApiResponse getById(@PathVariable String id) {
        return ApiResponse.success(departmentService.getById(id));
    }

    @PostMapping
    public ApiResponse create(@RequestBody CreateDepartmentRequest request) {
        return ApiResponse.success(departmentService.create(request));
    }

    @PutMapping("/{id}")
    public ApiResponse update(@PathVariable String id, @RequestBody UpdateDepartmentRequest request) {
        return ApiResponse.success(departmentService.update(id, request));
    }

    @DeleteMapping("/{id}")
    public ApiResponse delete(@PathVariable String id) {
        departmentService.delete(id);
        return ApiResponse.success(null);
    }

    @PutMapping("/{id}/move")
    public ApiResponse move(@PathVariable String id, @RequestBody MoveDepartmentRequest request) {
        departmentService.move(id, request);
        return ApiResponse.success(null);
    }

    /**
     * Member lookup is keyed by the department id from the path; what counts as a member is
     * decided by the service.
     */
    @GetMapping("/{id}/members")
    public ApiResponse getMembers(@PathVariable String id) {
        return ApiResponse.success(departmentService.getMembers(id));
    }
}
