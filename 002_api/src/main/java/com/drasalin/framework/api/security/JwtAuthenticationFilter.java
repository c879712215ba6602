/*
 * Turns a Bearer JWT on each HTTP request into a Spring Security authentication and a thread-local
 * tenant id. It checks the blacklist first, then parses the token. When parsing yields claims, it
 * builds an authentication whose principal is the uid claim, whose authorities come from the
 * comma-separated roles claim, and whose details hold the full Claims, which JwtCurrentUserContext
 * later reads. Requests without a usable token continue down the chain unauthenticated, so
 * SecurityConfig's rules decide whether they get through.
 */
package com.drasalin.framework.api.security;

import com.drasalin.framework.application.auth.ITokenService;
import com.drasalin.framework.infrastructure.auth.JwtService;
import com.drasalin.framework.infrastructure.tenant.ThreadLocalTenantContext;

import io.jsonwebtoken.Claims;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * JWT 认证过滤器。
 * <p>从 Authorization Bearer header 提取 token → 黑名单检查 → 解析 →
 * 设置 SecurityContext Authentication + ThreadLocalTenantContext → 放行。</p>
 * <p>每次请求完成后清理 ThreadLocal 防内存泄漏。</p>
 */
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private final JwtService jwtService;
    private final ITokenService tokenService;
    private final ThreadLocalTenantContext tenantContext;

    public JwtAuthenticationFilter(JwtService jwtService,
                                    ITokenService tokenService,
                                    ThreadLocalTenantContext tenantContext) {
        this.jwtService = jwtService;
        this.tokenService = tokenService;
        this.tenantContext = tenantContext;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws ServletException, IOException {

        String header = req.getHeader("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            // Strips the 7-character "Bearer " prefix; for example, "Bearer abc" gives "abc".
            String token = header.substring(7);

            // 黑名单检查
            if (tokenService.isTokenBlacklisted(token)) {
                // A blacklisted token is not rejected here; the request continues with no
                // authentication set, so a protected URL then meets the 401 entry point.
                chain.doFilter(req, res);
                return;
            }

            Claims claims = jwtService.parse(token);
            if (claims != null) {
                String userId = claims.get("uid", String.class);
                String roles = claims.get("roles", String.class);

                // Roles are split on commas: "ADMIN,USER" yields the authorities ADMIN and USER,
                // while a null or blank claim yields an empty list.
                List<SimpleGrantedAuthority> auths = (roles != null && !roles.isBlank())
                        ? Arrays.stream(roles.split(","))
                                .map(SimpleGrantedAuthority::new)
                                .collect(Collectors.toList())
                        : List.of();

                // The three-argument constructor marks the authentication as authenticated;
                // credentials are left null because only the parsed claims are needed afterwards.
                UsernamePasswordAuthenticationToken auth =
                        new UsernamePasswordAuthenticationToken(userId, null, auths);
                auth.setDetails(claims);
                SecurityContextHolder.getContext().setAuthentication(auth);

                // 写 ThreadLocalTenantContext
                String tid = claims.get("tenant_id", String.class);
                // Without a tenant_id claim, no tenant is set for this request.
                if (tid != null) {
                    tenantContext.setTenantId(tid);
                }
            }
        }

        // Clearing in finally covers requests that end in an exception as well as those that
        // return normally.
        try {
            chain.doFilter(req, res);
        } finally {
            // ThreadLocal 清理 — 防内存泄漏
            tenantContext.clear();
        }
    }
}
