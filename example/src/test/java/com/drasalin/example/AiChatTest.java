package com.drasalin.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * AI 对话：会话记忆（Redis）、工具调用、SSE 流式、分析、监控、模型列表、图片上传与智能对话路由。
 */
class AiChatTest extends ApiTestSupport {

    @Autowired
    StringRedisTemplate redis;

    private Reply chat(String token, String session, String query) throws Exception {
        return post("/api/ai/chat", token, Map.of("query", query, "sessionId", session, "useRag", false));
    }

    private static int promptTokens(Reply r) {
        return r.body().path("metadata").path("promptTokens").asInt();
    }

    @Test
    void chatKeepsTurnsInRedisUsesThemNextTurnAndForgetsAfterDelete() throws Exception {
        String t = adminToken(), s = "chat-" + System.nanoTime(), key = "ai:session:" + s + ":messages";
        int fresh = promptTokens(chat(t, "fresh-" + s, "我叫什么"));
        Reply first = chat(t, s, "你好，我叫小明");
        assertTrue(first.body().path("success").asBoolean());
        assertTrue(first.body().path("content").asText().contains("我叫小明"));
        assertTrue(redis.opsForValue().get(key).contains("我叫小明"));
        assertTrue(promptTokens(chat(t, s, "我叫什么")) > fresh);

        assertEquals(204, delete("/api/ai/sessions/" + s, t).status());
        assertNull(redis.opsForValue().get(key));
        assertEquals(fresh, promptTokens(chat(t, s, "我叫什么")));
    }

    @Test
    void chatCallsNamedToolAnswersFromItsResultAndMetricsCountIt() throws Exception {
        String t = adminToken();
        JsonNode before = get("/api/ai/metrics", t).body();
        Reply r = chat(t, "tool-" + System.nanoTime(), "count_devices 一号楼有多少设备");
        assertEquals("count_devices", r.body().path("metadata").path("usedTools").path(0).asText());
        assertTrue(r.body().path("content").asText().contains("\"total\":42"));
        JsonNode after = get("/api/ai/metrics", t).body();
        assertEquals(before.path("totalQueries").asInt() + 1, after.path("totalQueries").asInt());
        assertEquals(before.path("toolUsageCounts").path("count_devices").asInt() + 1,
                after.path("toolUsageCounts").path("count_devices").asInt());
    }

    @Test
    void streamSendsToolAndTextEventsToDone() throws Exception {
        HttpResponse<String> r = send("/api/ai/chat/stream", adminToken(), "application/json", objectMapper.writeValueAsBytes(
                Map.of("query", "count_devices 统计", "sessionId", "sse-" + System.nanoTime(), "useRag", false)));
        assertEquals(200, r.statusCode());
        List<String> types = r.body().lines().filter(l -> l.startsWith("data:"))
                .map(l -> l.replaceAll("^data:\\{\"type\":\"(\\w+)\".*", "$1")).toList();
        assertEquals(List.of("tool_call", "tool_result", "text"), types.subList(0, 3));
        assertEquals("done", types.get(types.size() - 1));
    }

    @Test
    void analyzeAnswersAndModelsListProfiles() throws Exception {
        String t = adminToken();
        Reply a = post("/api/ai/analyze", t, Map.of("prompt", "分析告警趋势", "context", "近 7 天告警 10 条", "useRag", false));
        assertTrue(a.body().path("success").asBoolean());
        assertTrue(a.body().path("content").asText().contains("近 7 天告警 10 条"));
        JsonNode models = get("/api/ai/models", t).body();
        assertEquals("default", models.path(0).path("name").asText());
        assertTrue(models.path(0).path("isDefault").asBoolean());
    }

    @Test
    void uploadImageReturnsDataUrlAndRefusesNonImageOrEmptyFile() throws Exception {
        String t = adminToken();
        HttpResponse<String> ok = upload(t, "image/png", new byte[] {1, 2, 3});
        assertEquals(200, ok.statusCode());
        assertEquals("data:image/png;base64,AQID", objectMapper.readTree(ok.body()).path("url").asText());
        HttpResponse<String> text = upload(t, "text/plain", new byte[] {1});
        assertEquals(400, text.statusCode());
        assertTrue(text.body().contains("不支持的图片格式"));
        HttpResponse<String> empty = upload(t, "image/png", new byte[0]);
        assertEquals(400, empty.statusCode());
        assertTrue(empty.body().contains("文件为空"));
    }

    @Test
    void smartChatRoutesToChitChatAndToRegisteredTool() throws Exception {
        String t = adminToken();
        JsonNode chit = post("/api/ai/smart-chat", t, Map.of("query", "你好呀")).body();
        assertEquals("chit_chat", chit.path("intent").path("tool").asText());
        assertTrue(chit.path("content").asText().contains("你好呀"));
        JsonNode tool = post("/api/ai/smart-chat", t, Map.of("query", "count_devices 一号楼")).body();
        assertEquals("count_devices", tool.path("toolUsed").asText());
        assertEquals(42, tool.path("toolResult").path("data").path("total").asInt());
    }

    private HttpResponse<String> upload(String token, String type, byte[] data) throws Exception {
        String b = "b" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\nContent-Type: "
                + type + "\r\n\r\n").getBytes(UTF_8));
        out.write(data);
        out.write(("\r\n--" + b + "--\r\n").getBytes(UTF_8));
        return send("/api/ai/upload-image", token, "multipart/form-data; boundary=" + b, out.toByteArray());
    }

    private HttpResponse<String> send(String path, String token, String type, byte[] body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Authorization", "Bearer " + token).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
