/*
 * Checks STOMP CONNECT frames before they reach the channel, and refuses the connection with
 * AccessDeniedException when the Bearer token is missing, blacklisted, unparseable or has no uid
 * claim. On success, the uid from the token becomes the session's user Principal. Every other
 * frame, and any message without STOMP headers, passes through unchanged. The blacklist check runs
 * before parsing, so a blacklisted token is refused even if it would still parse.
 */
package com.drasalin.framework.api.realtime;

import com.drasalin.framework.application.auth.ITokenService;
import com.drasalin.framework.infrastructure.auth.JwtService;

import io.jsonwebtoken.Claims;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

/**
 * STOMP CONNECT 帧鉴权拦截器。
 * <p>在 WebSocket STOMP 连接建立时验证 JWT token，解析用户身份注入 Principal。</p>
 * <p>客户端需在 CONNECT 帧 native header 中携带 {@code Authorization: Bearer &lt;token&gt;}。</p>
 * <p>鉴权失败抛 {@link AccessDeniedException} 拒绝连接。</p>
 */
@Component
public class StompAuthChannelInterceptor implements ChannelInterceptor {

    private static final Logger log = LoggerFactory.getLogger(StompAuthChannelInterceptor.class);

    private final JwtService    jwtService;
    private final ITokenService tokenService;

    public StompAuthChannelInterceptor(JwtService jwtService, ITokenService tokenService) {
        this.jwtService    = jwtService;
        this.tokenService  = tokenService;
    }

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        // getAccessor returns null when the message carries no STOMP header accessor; such
        // messages are returned as they are rather than rejected.
        StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
        if (accessor == null) {
            return message;
        }

        // Only CONNECT is authenticated here; SEND, SUBSCRIBE and other frames are not checked
        // again.
        if (StompCommand.CONNECT.equals(accessor.getCommand())) {
            String authHeader = accessor.getFirstNativeHeader("Authorization");
            // The prefix match is case-sensitive and includes the space, so "bearer abc" or a bare
            // "Bearer" is refused.
            if (authHeader == null || !authHeader.startsWith("Bearer ")) {
                log.warn("STOMP CONNECT 缺少 Authorization header，拒绝连接");
                throw new AccessDeniedException("Missing Authorization header");
            }

            // 7 is the length of "Bearer ", so "Bearer abc" yields the token "abc".
            String token = authHeader.substring(7);

            // 黑名单 token 不允许建立 STOMP 连接
            if (tokenService.isTokenBlacklisted(token)) {
                log.warn("STOMP CONNECT 使用黑名单 token，拒绝连接");
                throw new AccessDeniedException("Token is blacklisted");
            }

            Claims claims = jwtService.parse(token);
            if (claims == null) {
                log.warn("STOMP CONNECT JWT 解析失败（无效或已过期），拒绝连接");
                throw new AccessDeniedException("Invalid or expired JWT token");
            }

            String uid = claims.get("uid", String.class);
            if (uid == null || uid.isBlank()) {
                log.warn("STOMP CONNECT JWT 缺少 uid claim，拒绝连接");
                throw new AccessDeniedException("Missing uid in JWT claims");
            }

            // 设置 Principal，后续 /user/{userId}/... 定向推送依赖此 Principal
            Principal principal = () -> uid;
            // The lambda supplies Principal.getName, so the session user's name is exactly the uid
            // string.
            accessor.setUser(principal);

            log.debug("STOMP CONNECT 鉴权成功: userId={}", uid);
        }

        return message;
    }
}
