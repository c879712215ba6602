/*
 * Reads the current user from the Spring Security context that JwtAuthenticationFilter fills. The
 * user id is the authentication principal cast to String, and the user name is the "username"
 * claim from the Claims stored as details. Both return null when no authentication is present, and
 * the name is also null when the details are not Claims. @Primary makes this the preferred
 * ICurrentUserContext bean.
 */
package com.drasalin.framework.api.security;

import com.drasalin.framework.application.common.ICurrentUserContext;

import io.jsonwebtoken.Claims;

import org.springframework.context.annotation.Primary;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 基于 JWT claims 的 ICurrentUserContext 实现。
 * <p>从 SecurityContext 的 Authentication principal 提取 userId，
 * 从 details (Claims) 提取 userName。</p>
 */
@Component
@Primary
public class JwtCurrentUserContext implements ICurrentUserContext {

    private Claims claims() {
        Authentication a = SecurityContextHolder.getContext().getAuthentication();
        return (a != null && a.getDetails() instanceof Claims c) ? c : null;
    }

    @Override
    public String getUserId() {
        Authentication a = SecurityContextHolder.getContext().getAuthentication();
        return a == null ? null : (String) a.getPrincipal();
    }

    @Override
    public String getUserName() {
        Claims c = claims();
        return c == null ? null : c.get("username", String.class);
    }
}
