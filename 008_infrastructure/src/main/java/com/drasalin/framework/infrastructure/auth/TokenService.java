/*
 * Issues access/refresh token pairs and revokes them through Redis. generateTokens signs a JWT,
 * creates a random refresh token that resolves to the user id, and records which refresh token was
 * issued with which access token's jti. invalidateToken blacklists one access token by its SHA-256
 * digest for its remaining life and deletes only the refresh token issued with it.
 * removeUserRefreshTokens drops every refresh token of a user. A refresh token counts as valid
 * only while its own Redis key exists.
 */
package com.drasalin.framework.infrastructure.auth;

import com.drasalin.framework.application.auth.ITokenService;
import com.drasalin.framework.application.auth.JwtClaims;
import com.drasalin.framework.application.auth.dto.TokenResponse;
import com.drasalin.framework.application.redis.IRedisService;

import io.jsonwebtoken.Claims;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 令牌服务：签发 accessToken（JWT）+ refreshToken（随机串），Redis 保存 refreshToken 与 accessToken 黑名单。
 * <ul>
 *   <li>auth:refresh:{refreshToken} → userId，TTL = jyd.jwt.refresh-expires-in-seconds（默认 7 天）</li>
 *   <li>auth:user-refresh:{userId} 哈希：refreshToken → 同批 accessToken 的 jti</li>
 *   <li>auth:blacklist:{sha256(accessToken)}，TTL = accessToken 剩余有效期</li>
 * </ul>
 */
@Service
public class TokenService implements ITokenService {

    private static final String REFRESH_PREFIX = "auth:refresh:";
    private static final String USER_REFRESH_PREFIX = "auth:user-refresh:";
    private static final String BLACKLIST_PREFIX = "auth:blacklist:";
    /**
     * Single shared SecureRandom for refresh-token bytes; SecureRandom may be used from concurrent
     * requests.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JwtService jwtService;
    private final IRedisService redis;
    private final Duration refreshTtl;

    public TokenService(JwtService jwtService, IRedisService redis,
                        @Value("${jyd.jwt.refresh-expires-in-seconds:604800}") long refreshExpiresInSeconds) {
        this.jwtService = jwtService;
        this.redis = redis;
        this.refreshTtl = Duration.ofSeconds(refreshExpiresInSeconds);
    }

    @Override
    public TokenResponse generateTokens(String userId, String username, String realName, List<String> roleIds) {
        Map<String, Object> claims = new HashMap<>();
        claims.put(JwtClaims.USERNAME, username);
        if (realName != null) claims.put(JwtClaims.REAL_NAME, realName);
        // Role ids are joined into one string, e.g. ["r1","r2"] becomes "r1,r2". A null list
        // becomes "", so the roles claim is always present.
        claims.put(JwtClaims.ROLES, roleIds == null ? "" : String.join(",", roleIds));
        String accessToken = jwtService.issue(userId, claims);

        // 32 random bytes in unpadded URL-safe Base64 give a 43-character token that can go into a
        // key or URL without escaping.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String refreshToken = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        redis.set(REFRESH_PREFIX + refreshToken, userId, refreshTtl);
        // Parses the token it just signed only to read its jti, which links this refresh token to
        // that access token so invalidateToken can find it later.
        redis.setHashField(USER_REFRESH_PREFIX + userId, refreshToken, jwtService.parse(accessToken).getId(), refreshTtl);

        return new TokenResponse(accessToken, refreshToken, jwtService.getExpiresInSeconds(), "Bearer");
    }

    @Override
    public boolean validateRefreshToken(String refreshToken) {
        return getUserIdFromRefreshToken(refreshToken) != null;
    }

    @Override
    public String getUserIdFromRefreshToken(String refreshToken) {
        // A null or blank token returns null without querying Redis, so validateRefreshToken
        // returns false for it.
        if (refreshToken == null || refreshToken.isBlank()) return null;
        return redis.get(REFRESH_PREFIX + refreshToken, String.class);
    }

    /** 拉黑 accessToken 直至其过期，并作废与其同批签发的 refreshToken。 */
    @Override
    public void invalidateToken(String accessToken) {
        Claims claims = jwtService.parse(accessToken);
        // parse returns null for expired as well as invalid tokens, so such a token returns here
        // without being blacklisted and without its refresh token being revoked.
        if (claims == null) return;
        long remainingMs = claims.getExpiration().getTime() - System.currentTimeMillis();
        // The blacklist entry lives exactly as long as the token would: a token that expires in 90
        // s gets a 90,000 ms TTL. A non-positive remainder skips the entry.
        if (remainingMs > 0) {
            // Keying by the digest gives a fixed 64-hex-character key whatever the token's length;
            // isTokenBlacklisted must hash the same way to find it.
            redis.set(BLACKLIST_PREFIX + sha256(accessToken), "1", Duration.ofMillis(remainingMs));
        }
        String userKey = USER_REFRESH_PREFIX + claims.getSubject();
        // Scans the user's whole hash and, for each entry whose jti matches this token, removes
        // both the refresh key and the hash field, leaving refresh tokens from other logins valid.
        redis.getHashAll(userKey).forEach((refreshToken, jti) -> {
            if (jti.equals(claims.getId())) {
                redis.delete(REFRESH_PREFIX + refreshToken);
                redis.deleteHashField(userKey, refreshToken);
            }
        });
    }

    @Override
    public boolean isTokenBlacklisted(String token) {
        // A null token is reported as not blacklisted without touching Redis.
        return token != null && redis.exists(BLACKLIST_PREFIX + sha256(token));
    }

    @Override
    public void removeUserRefreshTokens(String userId) {
        String userKey = USER_REFRESH_PREFIX + userId;
        // The refresh keys are deleted before the hash that lists them; deleting the hash first
        // would lose the tokens to remove.
        redis.getHashAll(userKey).keySet().forEach(t -> redis.delete(REFRESH_PREFIX + t));
        redis.delete(userKey);
    }

    /**
     * Returns lowercase hex; every Java platform must support SHA-256, so the catch turns an
     * unreachable checked exception into an unchecked one.
     */
    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
