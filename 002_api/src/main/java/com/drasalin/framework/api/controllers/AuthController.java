/*
 * Exposes login, token refresh and logout under /api/auth. Each result from IAuthService is
 * wrapped in ApiResponse.success. Exceptions from the service are not caught here.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.auth.IAuthService;
import com.drasalin.framework.application.auth.dto.LoginRequest;

import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 认证控制器（登录/刷新/注销）
 */
@RestController
@RequestMapping("/api/auth")
public class AuthController {

    private final IAuthService authService;

    public AuthController(IAuthService authService) {
        this.authService = authService;
    }

    @PostMapping("/login")
    public ApiResponse login(@RequestBody LoginRequest request) {
        return ApiResponse.success(authService.login(request));
    }

    @PostMapping("/refresh")
    public ApiResponse refresh(@RequestBody Map<String, String> body) {
        // The token is read from the refreshToken key of the JSON body. If the key is absent, null
        // is passed.
        return ApiResponse.success(authService.refresh(body.get("refreshToken")));
    }

    @PostMapping("/logout")
    public ApiResponse logout(@RequestHeader(value = "Authorization", required = false) String authorization) {
        // Strips the 7-character "Bearer " prefix. A missing header or another scheme passes a
        // null token, and logout still returns success.
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        authService.logout(token);
        return ApiResponse.success(null);
    }
}
