package com.drasalin.framework.application.auth;

import com.drasalin.framework.application.auth.dto.TokenResponse;

import java.util.List;

/**
 * 令牌生成与验证服务。
 *
 * 支持：
 * - Access Token + Refresh Token 生成
 * - Token 黑名单
 * - Refresh Token 验证
 */
public interface ITokenService {

    /**
     * 生成 token 对：accessToken 用于请求认证，refreshToken 用于刷新。
     *
     * @param userId   用户 ID
     * @param username 用户名
     * @param realName 真实姓名
     * @param roleIds  角色 ID 列表
     * @return 含 accessToken / refreshToken 的响应
     */
    TokenResponse generateTokens(String userId, String username, String realName, List<String> roleIds);

    /**
     * 验证 refreshToken 是否有效。
     *
     * @param refreshToken 刷新令牌明文
     * @return true 表示合法
     */
    boolean validateRefreshToken(String refreshToken);

    /**
     * 从 refreshToken 提取 userId。
     *
     * @param refreshToken 刷新令牌明文
     * @return userId；无效返回 null
     */
    String getUserIdFromRefreshToken(String refreshToken);

    /**
     * 注销：使 accessToken 失效。
     *
     * @param accessToken 原始明文 access token
     */
    void invalidateToken(String accessToken);

    /**
     * 检查 accessToken 是否在黑名单中。
     *
     * @param token 明文 access token
     * @return true 表示已注销
     */
    boolean isTokenBlacklisted(String token);

    /**
     * 删除某用户的所有 refreshToken。
     *
     * @param userId 用户 ID
     */
    void removeUserRefreshTokens(String userId);
}
