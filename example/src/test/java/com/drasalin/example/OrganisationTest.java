/*
 * Drives the department, file-record and login-log endpoints of the running application through
 * the inherited HTTP helpers, asserting on each reply's status code and data node. Each test takes
 * an admin token, builds its own rows by POST, then reads, updates, moves or deletes them, so the
 * assertions inside a method depend on the order of its calls. The suffix `s` is appended to
 * names, codes and reference ids so that rows from earlier runs or other tests do not match the
 * filters used here.
 */
package com.drasalin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 部门、文件记录与登录日志：经 HTTP 调用启动的应用。
 */
class OrganisationTest extends ApiTestSupport {

    /**
     * Under JUnit's default lifecycle each test method gets a fresh instance, so each test also
     * gets its own suffix value.
     */
    final String s = String.valueOf(System.nanoTime());

    /**
     * Fails the test unless the POST answers 200, using the reply body as the failure message, and
     * returns the new row's data.id as text for later calls.
     */
    String create(String path, String token, Object body) throws Exception {
        Reply r = post(path, token, body);
        assertEquals(200, r.status(), r.body().toString());
        return r.data().path("id").asText();
    }

    @Test
    void departmentTreeDetailUpdateAndMembers() throws Exception {
        String t = adminToken(), p = "/api/departments";
        String root = create(p, t, Map.of("departmentName", "总部" + s, "departmentCode", "hq" + s));
        String child = create(p, t, Map.of("departmentName", "研发" + s, "parentId", root));
        // The root's code is reused with a different name, so the 409 shows that uniqueness is
        // enforced on departmentCode.
        assertEquals(409, post(p, t, Map.of("departmentName", "x", "departmentCode", "hq" + s)).status());

        JsonNode node = null;
        // Scans the top-level tree nodes for the root; the child is then expected to be the first
        // entry of its children array.
        for (JsonNode n : get(p + "/tree", t).data()) if (n.path("id").asText().equals(root)) node = n;
        assertEquals(child, node.path("children").get(0).path("id").asText());

        // Only leader and sortOrder are sent, and the next line checks that departmentName is
        // unchanged, e.g. "张三 3 研发" followed by the suffix.
        JsonNode d = put(p + "/" + child, t, Map.of("leader", "张三", "sortOrder", 3)).data();
        assertEquals("张三 3 研发" + s, d.path("leader").asText() + " " + d.path("sortOrder") + " " + d.path("departmentName").asText());
        // Giving the new user departmentIds makes it a member, which the detail call must report:
        // parentName of the root, memberCount 1 and childCount 0.
        String user = create("/api/users", t, Map.of("username", "dm" + s, "password", "Passw0rd!", "realName", "成员",
                "departmentIds", List.of(child)));
        d = get(p + "/" + child, t).data();
        assertEquals("总部" + s + " 1 0", d.path("parentName").asText() + " " + d.path("memberCount") + " " + d.path("childCount"));
        assertEquals(user, get(p + "/" + child + "/members", t).data().get(0).path("userId").asText());
        assertEquals(404, get(p + "/missing", t).status());
    }

    @Test
    void departmentDeleteAndMoveRules() throws Exception {
        String t = adminToken(), p = "/api/departments";
        // Builds the chain A > B > C and puts one user in C, so that both child and member rules
        // can be checked.
        String a = create(p, t, Map.of("departmentName", "A" + s));
        String b = create(p, t, Map.of("departmentName", "B" + s, "parentId", a));
        String c = create(p, t, Map.of("departmentName", "C" + s, "parentId", b));
        create("/api/users", t, Map.of("username", "mv" + s, "password", "Passw0rd!", "departmentIds", List.of(c)));

        // A still has descendants, so the delete is refused with 400.
        assertEquals(400, delete(p + "/" + a, t).status());
        // Moving A under itself or under its own descendant C would form a cycle; both requests
        // answer 400.
        assertEquals(400, put(p + "/" + a + "/move", t, Map.of("newParentId", a)).status());
        assertEquals(400, put(p + "/" + a + "/move", t, Map.of("newParentId", c)).status());
        // A body without newParentId moves C to the top level, which the next line checks as a
        // null parentId.
        assertEquals(200, put(p + "/" + c + "/move", t, new HashMap<>()).status());
        assertTrue(get(p + "/" + c, t).data().path("parentId").isNull());
        // C has no children after the move but still holds a member, so its delete is still
        // refused.
        assertEquals(400, delete(p + "/" + c, t).status());
        // The status is not checked here. The move is allowed now that C is no longer below B, and
        // the next line verifies it.
        put(p + "/" + b + "/move", t, Map.of("newParentId", c));
        assertEquals(c, get(p + "/" + b, t).data().path("parentId").asText());
        // After B has moved away, A has no children left, so the same delete that failed earlier
        // now succeeds.
        assertEquals(200, delete(p + "/" + a, t).status());
        assertEquals(404, get(p + "/" + a, t).status());
    }

    @Test
    void fileRecordsPageGetCreateDelete() throws Exception {
        String t = adminToken(), p = "/api/files", ref = "ref" + s;
        // Both records share the reference id but differ in category, so the category filter on
        // the next query keeps only this one.
        String id = create(p, t, Map.of("fileName", "a.png", "originalName", "头像.png", "filePath", "/f/a.png",
                "fileSize", 12, "contentType", "image/png", "storageType", "local", "category", "avatar", "referenceId", ref));
        create(p, t, Map.of("fileName", "b.pdf", "storageType", "local", "category", "report", "referenceId", ref));
        JsonNode page = get(p + "?referenceId=" + ref + "&category=avatar&storageType=local", t).data();
        assertEquals(1, page.path("total").asInt());
        assertEquals(id, page.path("items").get(0).path("id").asText());
        assertEquals(2, get(p + "?referenceId=" + ref, t).data().path("total").asInt());
        // No record was stored with storageType oss, so that filter yields zero even though the
        // reference id matches.
        assertEquals(0, get(p + "?referenceId=" + ref + "&storageType=oss", t).data().path("total").asInt());
        assertEquals(12, get(p + "/" + id, t).data().path("fileSize").asInt());
        assertEquals(200, delete(p + "/" + id, t).status());
        assertEquals(404, get(p + "/" + id, t).status());
        // Deleting one record of the two leaves a total of 1 for the shared reference id.
        assertEquals(1, get(p + "?referenceId=" + ref, t).data().path("total").asInt());
    }

    @Test
    void loginLogsPageWithFilters() throws Exception {
        // One minute before now in UTC. It is put into query strings in LocalDateTime's ISO text
        // form as a lower or upper time bound.
        LocalDateTime from = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(1);
        String ghost = "ghost" + s;
        // A failed login for a name that does not exist is expected to be logged under that name
        // with result FAIL.
        login(ghost, "wrong");
        String t = adminToken(), p = "/api/login-logs";
        JsonNode items = get(p + "?userName=" + ghost + "&result=FAIL", t).data().path("items");
        assertEquals(1, items.size());
        assertTrue(items.get(0).path("failReason").asText().length() > 0);
        assertEquals(0, get(p + "?userName=" + ghost + "&result=SUCCESS", t).data().path("items").size());
        // The end bound lies before the failed attempt, so it excludes the only row for this name.
        assertEquals(0, get(p + "?userName=" + ghost + "&endTime=" + from, t).data().path("items").size());
        // pageSize 1 limits items to one row, while total still counts every admin success since
        // `from`.
        JsonNode ok = get(p + "?userName=admin&result=SUCCESS&startTime=" + from + "&pageSize=1", t).data();
        assertEquals("admin", ok.path("items").get(0).path("userName").asText());
        assertTrue(ok.path("total").asInt() >= 1);
    }
}
