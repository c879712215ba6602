/*
 * Tests the user, role and permission management endpoints and the Redis-held list of a user's
 * permission codes. The HTTP helpers come from the support class, and an injected
 * StringRedisTemplate reads the cache entry directly. Each test derives unique names from
 * System.nanoTime. `id` asserts a 200 reply and returns the new row's id, and `node` finds an
 * element by id in a JSON array. Rows are created, changed and removed in sequence inside each
 * test, so later assertions rely on the earlier calls having succeeded.
 */
package com.drasalin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/** 用户、角色、权限管理与用户权限编码缓存。 */
class UserRolePermissionTest extends ApiTestSupport {

    /**
     * Used only to read the key "user:permissions:" plus the user id after the codes endpoint has
     * been called.
     */
    @Autowired
    StringRedisTemplate redis;

    private String id(Reply r) {
        // The failure message is supplied as a method reference, so the body text is built only
        // when the assertion fails.
        assertEquals(200, r.status(), r.body()::toString);
        return r.data().path("id").asText();
    }

    /**
     * Linear search that returns null when no element has the id. It is used both to descend the
     * permission tree and to assert that a node is gone.
     */
    private static JsonNode node(JsonNode list, String id) {
        for (JsonNode n : list) if (n.path("id").asText().equals(id)) return n;
        return null;
    }

    @Test
    void usersPageGetUpdateResetPasswordAssignRolesDelete() throws Exception {
        String admin = adminToken(), n = "us" + System.nanoTime(), u = "/api/users/";
        String uid = id(post("/api/users", admin, Map.of("username", n, "password", "pw-1", "realName", "张三")));
        // The username is reused with a different password, and the request still gets 409.
        assertEquals(409, post("/api/users", admin, Map.of("username", n, "password", "x")).status());
        JsonNode page = get("/api/users?pageSize=5&keyword=" + n, admin).data();
        assertEquals(1, page.path("total").asInt());
        assertEquals(uid, page.path("items").get(0).path("id").asText());

        put(u + uid, admin, Map.of("realName", "李四"));
        assertEquals("李四", get(u + uid, admin).data().path("realName").asText());
        // An admin reset sets the new password directly; the old one then fails login with 401 and
        // the new one succeeds.
        put(u + uid + "/password", admin, Map.of("newPassword", "pw-2"));
        assertEquals(401, login(n, "pw-1").status());
        assertEquals(200, login(n, "pw-2").status());
        String rid = id(post("/api/roles", admin, Map.of("roleName", n, "roleCode", n)));
        // The request body is a bare JSON array of role ids, and the exact array string checked
        // next shows the roles were replaced by this list.
        put(u + uid + "/roles", admin, List.of(rid));
        assertEquals("[\"" + rid + "\"]", get(u + uid, admin).data().path("roleIds").toString());

        assertEquals(200, delete(u + uid, admin).status());
        assertEquals(404, get(u + uid, admin).status());
        // A second delete of the same user answers 404 instead of succeeding again.
        assertEquals(404, delete(u + uid, admin).status());
        assertEquals(401, login(n, "pw-2").status());
    }

    @Test
    void rolesPageGetUpdateBindingsDelete() throws Exception {
        String admin = adminToken(), n = "ro" + System.nanoTime(), r = "/api/roles/";
        String rid = id(post("/api/roles", admin, Map.of("roleName", n, "roleCode", n)));
        // Only the roleCode repeats here, so the 409 shows that code uniqueness is checked
        // regardless of name.
        assertEquals(409, post("/api/roles", admin, Map.of("roleName", "x", "roleCode", n)).status());
        assertEquals(rid, get("/api/roles?keyword=" + n, admin).data().path("items").get(0).path("id").asText());
        put(r + rid, admin, Map.of("roleName", n + "x", "sortOrder", 3));
        JsonNode role = get(r + rid, admin).data();
        assertEquals(n + "x", role.path("roleName").asText());
        assertEquals(3, role.path("sortOrder").asInt());

        // Each binding endpoint takes a plain array of ids. Sending [a, b] and then [c] leaves
        // only c, so a PUT replaces the set rather than adding to it. The first comparison uses a
        // Set because order is not asserted.
        for (String part : List.of("/permissions", "/areas", "/devices")) {
            put(r + rid + part, admin, List.of("a", "b"));
            assertEquals(Set.of("a", "b"), objectMapper.convertValue(get(r + rid + part, admin).data(), Set.class));
            put(r + rid + part, admin, List.of("c"));
            assertEquals("[\"c\"]", get(r + rid + part, admin).data().toString());
        }

        assertEquals(200, delete(r + rid, admin).status());
        assertEquals(404, get(r + rid, admin).status());
        assertEquals(404, put(r + rid, admin, Map.of("roleName", "y")).status());
        // Recreating a role with the deleted role's name and code succeeds, so the delete at 248
        // also released the code.
        id(post("/api/roles", admin, Map.of("roleName", n, "roleCode", n)));
    }

    @Test
    void permissionTreeUpdateAndDeleteRefusedWhileChildrenExist() throws Exception {
        String admin = adminToken(), n = "pm" + System.nanoTime(), p = "/api/permissions/";
        String pid = id(post("/api/permissions", admin, Map.of("permissionName", n, "permissionCode", n)));
        String cid = id(post("/api/permissions", admin, Map.of("parentId", pid, "permissionName", n,
                "permissionCode", n + ":c", "permissionType", "button")));
        // Only the name and sortOrder change, and the lookup below confirms that permissionType
        // stays "button".
        put(p + cid, admin, Map.of("permissionName", "renamed", "sortOrder", 2));
        JsonNode child = node(node(get(p + "tree", admin).data(), pid).path("children"), cid);
        assertEquals("renamed", child.path("permissionName").asText());
        assertEquals("button", child.path("permissionType").asText());

        // The parent still has a child, so its delete answers 400. Once the child is removed, the
        // same delete succeeds.
        assertEquals(400, delete(p + pid, admin).status());
        assertEquals(200, delete(p + cid, admin).status());
        assertEquals(200, delete(p + pid, admin).status());
        assertNull(node(get(p + "tree", admin).data(), pid));
        assertEquals(404, put(p + pid, admin, Map.of("permissionName", "x")).status());
        assertEquals(404, delete(p + pid, admin).status());
    }

    /** 权限编码写入 Redis 缓存；改角色权限、改用户角色后缓存失效，取到新编码。 */
    @Test
    void permissionCodesCacheFollowsRoleAndUserChanges() throws Exception {
        String admin = adminToken(), n = "pc" + System.nanoTime();
        String a = id(post("/api/permissions", admin, Map.of("permissionName", n, "permissionCode", n + ":a")));
        String b = id(post("/api/permissions", admin, Map.of("permissionName", n, "permissionCode", n + ":b")));
        // The role starts with only permission a, and the user gets that role when created, so the
        // first code lookup yields one code.
        String rid = id(post("/api/roles", admin, Map.of("roleName", n, "roleCode", n, "permissionIds", List.of(a))));
        String uid = id(post("/api/users", admin, Map.of("username", n, "password", "pw", "roleIds", List.of(rid))));
        String codes = "/api/users/" + uid + "/permission-codes";

        assertEquals("[\"" + n + ":a\"]", get(codes, admin).data().toString());
        // With a single code, the cached string equals that code. The stored format for several
        // codes is not checked here.
        assertEquals(n + ":a", redis.opsForValue().get("user:permissions:" + uid));
        // Changing the role's permissions must drop the cached entry, because the next read is
        // expected to include code b.
        put("/api/roles/" + rid + "/permissions", admin, List.of(a, b));
        assertEquals(Set.of(n + ":a", n + ":b"), objectMapper.convertValue(get(codes, admin).data(), Set.class));
        put("/api/users/" + uid + "/roles", admin, List.of());
        assertTrue(get(codes, admin).data().isEmpty());
        // 停用、删除角色后其用户不再持有该角色的权限
        put("/api/users/" + uid + "/roles", admin, List.of(rid));
        assertEquals(2, get(codes, admin).data().size());
        // status 0 disables the role, and its codes disappear from the user; status 1 brings both
        // codes back.
        put("/api/roles/" + rid, admin, Map.of("status", 0));
        assertTrue(get(codes, admin).data().isEmpty());
        put("/api/roles/" + rid, admin, Map.of("status", 1));
        assertEquals(2, get(codes, admin).data().size());
        delete("/api/roles/" + rid, admin);
        assertTrue(get(codes, admin).data().isEmpty());
    }

    /** 意外异常答 500，只给通用提示，不带内部异常信息。 */
    @Test
    void unexpectedErrorAnswersGenericMessage() throws Exception {
        // Sent through the raw HTTP client so that the truncated JSON body reaches the server as
        // written, without going through the helpers' serialization.
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/roles"))
                .header("Authorization", "Bearer " + adminToken()).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"roleName\":")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(500, r.statusCode());
        // The error body carries only the fixed generic text in errMsg, not the parser's exception
        // message.
        assertEquals("服务器内部错误", objectMapper.readTree(r.body()).path("errMsg").asText());
    }
}
