/*
 * Exposes the AI endpoints under /api/ai, created only when jyd.ai.enabled is "true". Plain chat
 * and single analysis go straight to the assistant on the request thread. Streaming chat returns
 * an SseEmitter at once and pushes events from the injected executor. Session clearing, metrics
 * and the model list each delegate to one injected service. Image upload turns an accepted file
 * into a base64 data URL that is returned in the response, not stored.
 */
package com.drasalin.framework.ai.web;

import com.drasalin.framework.ai.abstractions.IAiAssistant;
import com.drasalin.framework.ai.abstractions.IAiMetricsService;
import com.drasalin.framework.ai.abstractions.IConversationMemory;
import com.drasalin.framework.ai.abstractions.ILlmProviderResolver;
import com.drasalin.framework.ai.abstractions.models.AiChatRequest;
import com.drasalin.framework.ai.abstractions.models.AiMetricsStatistics;
import com.drasalin.framework.ai.abstractions.models.AiRequest;
import com.drasalin.framework.ai.abstractions.models.AiResponse;
import com.drasalin.framework.ai.abstractions.models.LlmProfileInfo;

import java.io.IOException;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** AI 对话 REST API 控制器 — 多轮对话 + 多模型 + 流式 + 监控 */
@RestController
@ConditionalOnProperty(prefix = "jyd.ai", name = "enabled", havingValue = "true")
@RequestMapping("/api/ai")
public class AiChatController {

    private static final Logger log = LoggerFactory.getLogger(AiChatController.class);

    /**
     * The check compares the Content-Type declared on the multipart part exactly, so a value such
     * as "image/jpg" or one with an added parameter is rejected.
     */
    private static final Set<String> ALLOWED_IMAGE_TYPES = Set.of(
            "image/jpeg", "image/png", "image/gif", "image/webp");
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the largest file size uploadImage accepts.
     */
    private static final long MAX_IMAGE_BYTES = 10 * 1024 * 1024;

    private final IAiAssistant assistant;
    private final IAiMetricsService metrics;
    private final IConversationMemory memory;
    private final ILlmProviderResolver resolver;
    private final Executor aiStreamExecutor;

    public AiChatController(IAiAssistant assistant, IAiMetricsService metrics,
                              IConversationMemory memory, ILlmProviderResolver resolver,
                              Executor aiStreamExecutor) {
        this.assistant = assistant;
        this.metrics = metrics;
        this.memory = memory;
        this.resolver = resolver;
        this.aiStreamExecutor = aiStreamExecutor;
    }

    /** 多轮对话 */
    @PostMapping("/chat")
    public AiResponse chat(@RequestBody AiChatRequest request) {
        return assistant.chat(request);
    }

    /** SSE 流式对话 */
    @PostMapping("/chat/stream")
    public SseEmitter streamChat(@RequestBody AiChatRequest request) {
        // A timeout of 0 disables the async timeout, so a long generation is not cut off; the
        // emitter is closed only by complete or completeWithError below.
        SseEmitter emitter = new SseEmitter(0L);
        // 在注入的 executor 上异步推送事件
        aiStreamExecutor.execute(() -> {
            try {
                assistant.streamChat(request, event -> {
                    try {
                        // A send failure, such as a closed client connection, is rethrown
                        // unchecked so it leaves the callback and can reach the outer catch.
                        emitter.send(SseEmitter.event().data(event));
                    } catch (Exception e) {
                        // 抛出让上层停止
                        throw new IllegalStateException("SSE send failed", e);
                    }
                });
                // Reached only if streamChat returns normally; this ends the SSE response.
                emitter.complete();
            } catch (Exception ex) {
                // 不静默吞异常
                log.warn("SSE stream aborted: {}", ex.getMessage());
                // Ending with the error keeps the connection from staying open indefinitely under
                // the zero timeout.
                emitter.completeWithError(ex);
            }
        });
        // Returned before any event is sent, so the request thread is released while the executor
        // streams.
        return emitter;
    }

    /** 单次分析 */
    @PostMapping("/analyze")
    public AiResponse analyze(@RequestBody AiRequest request) {
        return assistant.ask(request);
    }

    /** 清除会话 */
    @DeleteMapping("/sessions/{sessionId}")
    public ResponseEntity<Void> clearSession(@PathVariable String sessionId) {
        memory.clear(sessionId);
        return ResponseEntity.noContent().build();
    }

    /** 查询监控统计 */
    @GetMapping("/metrics")
    public AiMetricsStatistics getMetrics() {
        // Nothing is taken from the request; null is always passed.
        return metrics.getStatistics(null);
    }

    /** 查询可用模型列表 */
    @GetMapping("/models")
    public Collection<LlmProfileInfo> getModels() {
        // Only the values of the profile map are returned; its keys are dropped.
        return resolver.getAvailableProfiles().values();
    }

    /** 上传图片，返回 base64 data URL */
    @PostMapping("/upload-image")
    public ResponseEntity<Map<String, Object>> uploadImage(
            @RequestParam("file") MultipartFile file) throws IOException {
        if (file.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("error", "文件为空"));
        }
        // The null check must come first because collections from Set.of throw
        // NullPointerException on contains(null).
        if (file.getContentType() == null || !ALLOWED_IMAGE_TYPES.contains(file.getContentType())) {
            return ResponseEntity.badRequest().body(Map.of("error", "不支持的图片格式，仅支持 JPEG/PNG/GIF/WebP"));
        }
        // The size is checked before getBytes, so an oversized file is rejected without its bytes
        // being read.
        if (file.getSize() > MAX_IMAGE_BYTES) {
            return ResponseEntity.badRequest().body(Map.of("error", "图片不能超过 10MB"));
        }
        // For a PNG this gives "data:image/png;base64," followed by the encoded bytes; base64 adds
        // about a third, so a 9 MB image becomes roughly a 12 MB string.
        String dataUrl = "data:" + file.getContentType() + ";base64,"
                + Base64.getEncoder().encodeToString(file.getBytes());
        // Map.of rejects null values, hence the empty-string fallback when the client sends no
        // original file name.
        return ResponseEntity.ok(Map.of(
                "url", dataUrl,
                "fileName", file.getOriginalFilename() == null ? "" : file.getOriginalFilename(),
                "size", file.getSize()
        ));
    }
}
