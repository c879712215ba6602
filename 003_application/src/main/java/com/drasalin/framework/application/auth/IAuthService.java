/*
 * Contract for login, exchanging a refresh token for new tokens, and invalidating an access token
 * on logout.
 */
package com.drasalin.framework.application.auth;

import com.drasalin.framework.application.auth.dto.LoginRequest;
import com.drasalin.framework.application.auth.dto.TokenResponse;

/**
 * 认证应用服务（登录/刷新/注销）。
 */
public interface IAuthService {
    TokenResponse login(LoginRequest request);
    TokenResponse refresh(String refreshToken);
    void logout(String accessToken);
}
