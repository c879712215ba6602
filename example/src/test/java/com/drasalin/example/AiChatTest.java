package com.drasalin.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
        assertTrue(redis.opsForList().range(key, 0, -1).toString().contains("我叫小明"));
        assertTrue(promptTokens(chat(t, s, "我叫什么")) > fresh);

        assertEquals(204, delete("/api/ai/sessions/" + s, t).status());
        assertFalse(redis.hasKey(key));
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
        // 最终回答的输入以工具结果结尾，本轮问题不在其后重复
        assertTrue(r.body().contains("\"type\":\"text\",\"content\":\"根据工具结果"), r.body());
    }

    /** 闲聊模式下与上一轮相同的问题照常作为新一轮发给模型。 */
    @Test
    void chatModeSendsRepeatedQuestionAsNewTurn() throws Exception {
        String t = adminToken(), s = "rep-" + System.nanoTime(), q = "今天的天气怎么样呢请告诉我一些关于天气的信息谢谢";
        Map<String, Object> first = Map.of("query", q, "sessionId", s, "mode", "chat");
        post("/api/ai/chat", t, first);
        Reply same = post("/api/ai/chat", t, first);
        Map<String, Object> other = Map.of("query", q, "sessionId", s + "x", "mode", "chat");
        post("/api/ai/chat", t, other);
        Reply changed = post("/api/ai/chat", t,
                Map.of("query", q.replace('今', '明'), "sessionId", s + "x", "mode", "chat"));
        assertEquals(promptTokens(changed), promptTokens(same));
    }

    /** 同一会话并发的多轮对话全部保存在会话记忆中。 */
    @Test
    void concurrentTurnsOfOneSessionAreAllKept() throws Exception {
        String t = adminToken(), s = "par-" + System.nanoTime();
        List<Callable<Reply>> turns = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            String q = "第 " + i + " 句";
            turns.add(() -> chat(t, s, q));
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (Future<Reply> turn : pool.invokeAll(turns)) turn.get();
        pool.shutdown();
        assertEquals(16, redis.opsForList().size("ai:session:" + s + ":messages"));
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
