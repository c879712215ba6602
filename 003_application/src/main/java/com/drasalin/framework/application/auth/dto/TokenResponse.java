package com.drasalin.framework.application.auth.dto;

/** 登录/刷新返回的令牌对；expiresIn 为 accessToken 有效秒数。 */
public record TokenResponse(String accessToken, String refreshToken, long expiresIn, String tokenType) {}
