package com.drasalin.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Import;

/**
 * 端到端测试基类：启动示例应用（真实 PostgreSQL / Redis / RabbitMQ 与替身服务），通过 HTTP 调用接口。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(BusinessBeans.class)
public abstract class ApiTestSupport {

    /** 一次调用的结果：HTTP 状态码与响应体（ApiResponse 形式时取其 data）。 */
    public record Reply(int status, JsonNode body) {
        /**
         * path() returns a missing node instead of null when there is no "data" field, so chained
         * path/asText calls on an error reply give empty text rather than throwing.
         */
        public JsonNode data() { return body.path("data"); }
    }

    /**
     * One client is shared by every subclass; the port can differ per context, so the base URL is
     * built on each call.
     */
    protected static final HttpClient HTTP = HttpClient.newHttpClient();

    @LocalServerPort
    protected int port;

    @Autowired
    protected ObjectMapper objectMapper;

    protected String adminToken() throws Exception {
        return login("admin", "admin123").data().path("accessToken").asText();
    }

    protected Reply login(String username, String password) throws Exception {
        return call("POST", "/api/auth/login", null,
                objectMapper.createObjectNode().put("username", username).put("password", password));
    }

    /**
     * Content-Type is always JSON, even with no body. A null token sends no Authorization header,
     * and a null body sends an empty body. A blank response becomes an empty object node, so
     * Reply.body() is never null.
     */
    protected Reply call(String method, String path, String token, Object body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/json");
        if (token != null) b.header("Authorization", "Bearer " + token);
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)));
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        JsonNode json = r.body() == null || r.body().isBlank()
                ? objectMapper.createObjectNode() : objectMapper.readTree(r.body());
        return new Reply(r.statusCode(), json);
    }

    protected Reply get(String path, String token) throws Exception {
        return call("GET", path, token, null);
    }

    protected Reply post(String path, String token, Object body) throws Exception {
        return call("POST", path, token, body);
    }

    protected Reply put(String path, String token, Object body) throws Exception {
        return call("PUT", path, token, body);
    }

    protected Reply delete(String path, String token) throws Exception {
        return call("DELETE", path, token, null);
    }
}
