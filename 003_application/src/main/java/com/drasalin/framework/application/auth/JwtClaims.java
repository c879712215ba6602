package com.drasalin.framework.application.auth;

/**
 * JWT 自定义 Claim 常量。
 *
 * - "uid"        — 用户 ID
 * - "username"   — 用户名
 * - "realname"   — 真实姓名
 * - "roles"      — 角色
 * - "tenant_id"  — 租户 ID
 */
public final class JwtClaims {

    /**
     * These keys are shared by issuing and reading tokens. Changing one breaks reading tokens
     * issued under the old key.
     */
    public static final String UID        = "uid";
    public static final String USERNAME   = "username";
    public static final String REAL_NAME  = "realname";
    public static final String ROLES      = "roles";
    public static final String TENANT_ID  = "tenant_id";

    /**
     * Constants holder only, never instantiated.
     */
    private JwtClaims() {}
}
