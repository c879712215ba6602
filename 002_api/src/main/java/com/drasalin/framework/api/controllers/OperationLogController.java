/*
 * Offers read-only, filtered listing of operation logs at /api/operation-logs through a single GET
 * endpoint.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.logs.IOperationLogService;
import com.drasalin.framework.application.logs.dto.OperationLogQueryRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 操作日志控制器
 */
@RestController
@RequestMapping("/api/operation-logs")
public class OperationLogController {

    /**
     * Supplied by Spring through the sole constructor.
     */
    private final IOperationLogService operationLogService;

    public OperationLogController(IOperationLogService operationLogService) {
        this.operationLogService = operationLogService;
    }

    @GetMapping
    public ApiResponse list(OperationLogQueryRequest request) {
        return ApiResponse.success(operationLogService.list(request));
    }
}
