/*
 * Drives the login, token refresh and logout endpoints of the running application end to end. The
 * first test builds a permission, a role holding it and a user holding that role, then follows the
 * user through login, token rotation and logout. The second test counts failed logins up to a
 * lockout, refuses a disabled user and an unknown one, and checks the login log rows each attempt
 * left. Names get a System.nanoTime suffix so repeated runs against the same database never reuse
 * a username or code.
 */
package com.drasalin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** 登录 / 刷新 / 注销、失败锁定、禁用账户与登录日志。 */
class AuthFlowTest extends ApiTestSupport {

    /** 管理员建权限、角色、用户；新用户登录取回权限编码；刷新后旧 refreshToken 作废；注销后令牌与 refreshToken 均失效。 */
    @Test
    void newUserLogsInRefreshesAndLogsOut() throws Exception {
        String admin = adminToken(), n = "af" + System.nanoTime();
        // Each created id feeds the next request: the permission id goes into the role, and the
        // role id goes into the user. The new user therefore ends up with exactly one permission
        // code, n + ":view".
        String pid = post("/api/permissions", admin, Map.of("permissionName", n, "permissionCode", n + ":view")).data().path("id").asText();
        String rid = post("/api/roles", admin, Map.of("roleName", n, "roleCode", n, "permissionIds", List.of(pid))).data().path("id").asText();
        String uid = post("/api/users", admin, Map.of("username", n, "password", "pw-1", "roleIds", List.of(rid))).data().path("id").asText();

        JsonNode tokens = login(n, "pw-1").data();
        // Comparing the whole array as text checks both the single entry and that no other code
        // leaked in. The request uses the new user's own access token, not the admin's.
        assertEquals("[\"" + n + ":view\"]", get("/api/users/" + uid + "/permission-codes", tokens.path("accessToken").asText()).data().toString());

        Map<String, String> oldRefresh = Map.of("refreshToken", tokens.path("refreshToken").asText());
        JsonNode renewed = post("/api/auth/refresh", null, oldRefresh).data();
        // The same refresh token is sent twice. The first call succeeds and rotates it, so the
        // replay must get 401.
        assertEquals(401, post("/api/auth/refresh", null, oldRefresh).status());
        String access = renewed.path("accessToken").asText();
        assertEquals(200, get("/api/users/" + uid, access).status());
        // The renewed access token works before logout and is rejected after it. The renewed
        // refresh token is rejected too, so logout revokes both.
        assertEquals(200, post("/api/auth/logout", access, null).status());
        assertEquals(401, get("/api/users/" + uid, access).status());
        assertEquals(401, post("/api/auth/refresh", null, Map.of("refreshToken", renewed.path("refreshToken").asText())).status());
    }

    /** 成功登录清零失败计数；连续 5 次失败后正确密码也 403；禁用账户 403；未知用户 401；各次均写登录日志。 */
    @Test
    void failuresLockAccountAndDisabledAccountIsRefused() throws Exception {
        String admin = adminToken(), n = "lk" + System.nanoTime(), d = "ds" + System.nanoTime();
        post("/api/users", admin, Map.of("username", n, "password", "pw-1"));
        // Four failures followed by a success show that four misses do not lock the account and
        // that a success clears the counter. The next five failures then reach the lockout.
        for (int i = 0; i < 4; i++) assertEquals(401, login(n, "wrong").status());
        assertEquals(200, login(n, "pw-1").status());
        for (int i = 0; i < 5; i++) assertEquals(401, login(n, "wrong").status());
        assertEquals(403, login(n, "pw-1").status());

        String did = post("/api/users", admin, Map.of("username", d, "password", "pw-1")).data().path("id").asText();
        put("/api/users/" + did, admin, Map.of("status", 0));
        assertEquals(403, login(d, "pw-1").status());
        assertEquals(401, login("nobody" + System.nanoTime(), "pw-1").status());

        List<String> results = get("/api/login-logs?pageSize=50&userName=" + n, admin).data().path("items").findValuesAsText("loginResult");
        // Rows for user n are 4 FAIL + 1 SUCCESS + 5 FAIL + 1 LOCKED = 11. A pageSize of 50 keeps
        // them all on one page.
        assertEquals(11, results.size());
        assertEquals(List.of("LOCKED", "SUCCESS"), results.stream().filter(r -> !r.equals("FAIL")).sorted().toList());
        assertEquals(List.of("DISABLED"), get("/api/login-logs?userName=" + d, admin).data().path("items").findValuesAsText("loginResult"));
    }
}
