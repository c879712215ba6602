/*
 * Issues and verifies signed JWTs using one HMAC key taken from the configured secret's UTF-8
 * bytes, with a fixed lifetime. issue merges the caller's claims with the user id, a random token
 * id, the issue time and the expiry. parse checks the signature and expiry and turns any failure
 * into null, so callers test for null instead of catching exceptions.
 */
package com.drasalin.framework.infrastructure.auth;

import com.drasalin.framework.application.auth.ITokenIssuer;
import com.drasalin.framework.application.auth.JwtClaims;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * JWT 签发与解析（HMAC-SHA，算法随密钥长度）。
 * <p>密钥取 jyd.jwt.secret（至少 32 字节），有效期取 jyd.jwt.expires-in-seconds（默认 7200 秒）。</p>
 */
@Service
public class JwtService implements ITokenIssuer {

    private final SecretKey key;
    private final long expiresInSeconds;

    public JwtService(@Value("${jyd.jwt.secret}") String secret,
                      @Value("${jyd.jwt.expires-in-seconds:7200}") long expiresInSeconds) {
        // Keys.hmacShaKeyFor rejects a key shorter than 256 bits, so a short secret fails bean
        // creation at startup; longer keys make signWith pick HS384 or HS512.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        this.expiresInSeconds = expiresInSeconds;
    }

    @Override
    public String issue(String userId, Map<String, Object> claims) {
        long now = System.currentTimeMillis();
        // The uid claim and the subject are set after the caller's map, so they win over entries
        // of the same name. Each token gets a fresh UUID as its jti, which TokenService reads to
        // pair the token with a refresh token.
        return Jwts.builder()
                .claims(claims)
                .claim(JwtClaims.UID, userId)
                .subject(userId)
                .id(UUID.randomUUID().toString())
                .issuedAt(new Date(now))
                .expiration(new Date(now + expiresInSeconds * 1000))
                .signWith(key)
                .compact();
    }

    @Override
    public long getExpiresInSeconds() {
        return expiresInSeconds;
    }

    /**
     * 校验签名与有效期并返回 claims。
     *
     * @return claims；token 无效或已过期返回 null
     */
    public Claims parse(String token) {
        // An invalid signature, an expired token, malformed input, or a null or empty string all
        // end in the catch and yield null.
        try {
            return Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
        } catch (JwtException | IllegalArgumentException e) {
            return null;
        }
    }
}
