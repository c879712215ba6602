package com.drasalin.framework.ai.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.drasalin.framework.ai.abstractions.ILlmProvider;
import com.drasalin.framework.ai.abstractions.models.LlmChatMessage;
import com.drasalin.framework.ai.abstractions.models.LlmRequest;
import com.drasalin.framework.ai.abstractions.models.LlmResponse;
import com.drasalin.framework.ai.abstractions.models.LlmStreamChunk;
import com.drasalin.framework.ai.abstractions.models.LlmToolCall;
import com.drasalin.framework.ai.abstractions.models.LlmToolDefinition;
import com.drasalin.framework.ai.abstractions.models.LlmToolResponse;
import com.drasalin.framework.ai.abstractions.models.MessageContentPart;
import com.drasalin.framework.ai.config.AiProperties;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenAI 兼容接口（/chat/completions）的 LLM 提供者：同步对话、Function Calling、SSE 流式输出。
 */
public class OpenAiCompatibleLlmProvider implements ILlmProvider {

    private static final Logger log = LoggerFactory.getLogger(OpenAiCompatibleLlmProvider.class);

    private final String name;
    private final AiProperties.LlmProfile profile;
    private final ObjectMapper mapper;
    private final String baseUrl;
    private final HttpClient http;

    public OpenAiCompatibleLlmProvider(String name, AiProperties.LlmProfile profile, ObjectMapper mapper) {
        this.name = name;
        this.profile = profile;
        this.mapper = mapper;
        String url = profile.getBaseUrl() == null ? "" : profile.getBaseUrl().trim();
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.http = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    @Override
    public LlmResponse chat(LlmRequest request) {
        ObjectNode body = baseBody(toMessages(request));
        body.put("temperature", request.getTemperature());
        body.put("max_tokens", request.getMaxTokens());
        JsonNode root = post(body);
        LlmResponse resp = new LlmResponse();
        JsonNode content = root.path("choices").path(0).path("message").path("content");
        resp.setContent(content.isTextual() ? content.asText() : "");
        resp.setPromptTokens(root.path("usage").path("prompt_tokens").asInt());
        resp.setCompletionTokens(root.path("usage").path("completion_tokens").asInt());
        resp.setSuccess(true);
        return resp;
    }

    @Override
    public LlmToolResponse chatWithTools(List<LlmChatMessage> messages, List<LlmToolDefinition> tools,
                                         boolean allowToolCalls) {
        ArrayNode msgs = mapper.createArrayNode();
        messages.forEach(m -> msgs.add(toMessage(m)));
        ObjectNode body = baseBody(msgs);
        if (tools != null && !tools.isEmpty()) {
            ArrayNode toolsNode = body.putArray("tools");
            for (LlmToolDefinition t : tools) {
                ObjectNode fn = toolsNode.addObject().put("type", "function").putObject("function");
                fn.put("name", t.getName());
                fn.put("description", t.getDescription());
                fn.set("parameters", mapper.valueToTree(t.getParameters()));
            }
            body.put("tool_choice", allowToolCalls ? "auto" : "none");
        }
        JsonNode root = post(body);
        JsonNode message = root.path("choices").path(0).path("message");
        LlmToolResponse resp = new LlmToolResponse();
        resp.setSuccess(true);
        resp.setContent(message.path("content").isTextual() ? message.path("content").asText() : null);
        List<LlmToolCall> calls = new ArrayList<>();
        if (allowToolCalls) {
            int i = 0;
            for (JsonNode tc : message.path("tool_calls")) {
                JsonNode fn = tc.path("function");
                JsonNode args = fn.path("arguments");
                calls.add(new LlmToolCall(tc.path("id").asText("call_" + i),
                        fn.path("name").asText(), args.isTextual() ? args.asText() : args.toString()));
                i++;
            }
        }
        resp.setToolCalls(calls);
        resp.setPromptTokens(root.path("usage").path("prompt_tokens").asInt());
        resp.setCompletionTokens(root.path("usage").path("completion_tokens").asInt());
        return resp;
    }

    @Override
    public void streamChat(LlmRequest request, Consumer<LlmStreamChunk> onChunk) {
        ObjectNode body = baseBody(toMessages(request));
        body.put("temperature", request.getTemperature());
        body.put("max_tokens", request.getMaxTokens());
        body.put("stream", true);
        body.putObject("stream_options").put("include_usage", true);
        Integer promptTokens = null;
        Integer completionTokens = null;
        try {
            HttpResponse<Stream<String>> resp = http.send(buildRequest(body), HttpResponse.BodyHandlers.ofLines());
            try (Stream<String> lines = resp.body()) {
                if (resp.statusCode() / 100 != 2) {
                    throw new IllegalStateException("LLM 接口返回 HTTP " + resp.statusCode() + ": "
                            + String.join("\n", lines.limit(20).toList()));
                }
                Iterator<String> it = lines.iterator();
                while (it.hasNext()) {
                    String line = it.next().trim();
                    if (!line.startsWith("data:")) continue;
                    String data = line.substring(5).trim();
                    if ("[DONE]".equals(data)) break;
                    if (data.isEmpty()) continue;
                    JsonNode node = mapper.readTree(data);
                    JsonNode usage = node.path("usage");
                    if (usage.isObject()) {
                        promptTokens = usage.path("prompt_tokens").asInt();
                        completionTokens = usage.path("completion_tokens").asInt();
                    }
                    JsonNode content = node.path("choices").path(0).path("delta").path("content");
                    if (content.isTextual() && !content.asText().isEmpty()) {
                        LlmStreamChunk chunk = new LlmStreamChunk();
                        chunk.setContent(content.asText());
                        onChunk.accept(chunk);
                    }
                }
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new IllegalStateException("LLM 流式调用失败（" + name + "）: " + ex.getMessage(), ex);
        }
        LlmStreamChunk done = new LlmStreamChunk();
        done.setComplete(true);
        done.setPromptTokens(promptTokens);
        done.setCompletionTokens(completionTokens);
        onChunk.accept(done);
    }

    @Override
    public boolean isAvailable() {
        if (baseUrl.isEmpty()) return false;
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + "/models"))
                    .timeout(Duration.ofSeconds(5)).GET();
            if (hasText(profile.getApiKey())) b.header("Authorization", "Bearer " + profile.getApiKey());
            return http.send(b.build(), HttpResponse.BodyHandlers.discarding()).statusCode() < 500;
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
            log.warn("LLM 档位 {} 不可用: {}", name, ex.getMessage());
            return false;
        }
    }

    private ObjectNode baseBody(ArrayNode messages) {
        ObjectNode body = mapper.createObjectNode();
        body.put("model", profile.getModel());
        body.set("messages", messages);
        return body;
    }

    /** system + history + 当前 user 消息（有文本或附件时追加） */
    private ArrayNode toMessages(LlmRequest request) {
        ArrayNode msgs = mapper.createArrayNode();
        if (hasText(request.getSystemPrompt())) {
            msgs.addObject().put("role", "system").put("content", request.getSystemPrompt());
        }
        List<LlmChatMessage> history = request.getHistory() == null ? List.of() : request.getHistory();
        history.forEach(m -> msgs.add(toMessage(m)));
        if (hasText(request.getUserMessage())
                || (request.getContentParts() != null && !request.getContentParts().isEmpty())) {
            LlmChatMessage user = new LlmChatMessage("user", request.getUserMessage());
            user.setContentParts(request.getContentParts());
            msgs.add(toMessage(user));
        }
        return msgs;
    }

    private ObjectNode toMessage(LlmChatMessage m) {
        ObjectNode node = mapper.createObjectNode();
        node.put("role", m.getRole());
        List<MessageContentPart> parts = m.getContentParts();
        if (parts != null && !parts.isEmpty()) {
            ArrayNode content = node.putArray("content");
            boolean hasText = parts.stream().anyMatch(p -> "text".equals(p.getType()) && hasText(p.getText()));
            if (!hasText && hasText(m.getContent())) {
                content.addObject().put("type", "text").put("text", m.getContent());
            }
            for (MessageContentPart p : parts) {
                if ("image_url".equals(p.getType()) && p.getImageUrl() != null) {
                    ObjectNode img = content.addObject().put("type", "image_url").putObject("image_url");
                    img.put("url", p.getImageUrl().getUrl());
                    if (hasText(p.getImageUrl().getDetail())) img.put("detail", p.getImageUrl().getDetail());
                } else if (hasText(p.getText())) {
                    content.addObject().put("type", "text").put("text", p.getText());
                }
            }
        } else {
            node.put("content", m.getContent());
        }
        if (m.getToolCalls() != null && !m.getToolCalls().isEmpty()) {
            ArrayNode calls = node.putArray("tool_calls");
            for (LlmToolCall tc : m.getToolCalls()) {
                ObjectNode call = calls.addObject().put("id", tc.getId()).put("type", "function");
                call.putObject("function").put("name", tc.getName())
                        .put("arguments", tc.getArguments() == null ? "{}" : tc.getArguments());
            }
        }
        if (m.getToolCallId() != null) node.put("tool_call_id", m.getToolCallId());
        return node;
    }

    private JsonNode post(ObjectNode body) {
        try {
            HttpResponse<String> resp = http.send(buildRequest(body), HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) {
                throw new IllegalStateException("LLM 接口返回 HTTP " + resp.statusCode() + ": " + resp.body());
            }
            return mapper.readTree(resp.body());
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new IllegalStateException("LLM 调用失败（" + name + "）: " + ex.getMessage(), ex);
        }
    }

    private HttpRequest buildRequest(ObjectNode body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + "/chat/completions"))
                .timeout(Duration.ofSeconds(profile.getTimeoutSeconds()))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
        if (hasText(profile.getApiKey())) b.header("Authorization", "Bearer " + profile.getApiKey());
        return b.build();
    }

    private static boolean hasText(String s) {
        return s != null && !s.isBlank();
    }
}
