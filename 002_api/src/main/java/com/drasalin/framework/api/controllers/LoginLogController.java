/*
 * Provides read-only access to login logs at /api/login-logs; the only endpoint is a filtered GET.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.logs.ILoginLogService;
import com.drasalin.framework.application.logs.dto.LoginLogQueryRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 登录日志控制器
 */
@RestController
@RequestMapping("/api/login-logs")
public class LoginLogController {

    /**
     * Injected once through the constructor.
     */
    private final ILoginLogService loginLogService;

    public LoginLogController(ILoginLogService loginLogService) {
        this.loginLogService = loginLogService;
    }

    /**
     * Query parameters are bound by property name onto LoginLogQueryRequest, and the service's
     * result is passed to ApiResponse.success.
     */
    @GetMapping
    public ApiResponse list(LoginLogQueryRequest request) {
        return ApiResponse.success(loginLogService.list(request));
    }
}
