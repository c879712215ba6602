package com.drasalin.framework.ai.rag;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.ai.abstractions.IRerankerService;
import com.drasalin.framework.ai.abstractions.RerankHit;
import com.drasalin.framework.ai.config.AiProperties;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 重排序服务：{@code POST {base-url}/rerank}（{query, documents, top_n} → results[index, relevance_score]）。
 * <p>未配置 base-url 或未启用时返回空列表，检索回退到 RRF 融合结果。</p>
 */
public class HttpRerankerService implements IRerankerService {

    private final AiProperties.RerankerOptions options;
    private final ObjectMapper mapper;
    private final HttpClient http;

    public HttpRerankerService(AiProperties.RerankerOptions options, ObjectMapper mapper) {
        this.options = options;
        this.mapper = mapper;
        this.http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(options.getTimeoutSeconds()))
                .build();
    }

    @Override
    public List<RerankHit> rerank(String query, List<String> candidates, int topN) {
        if (!options.isEnabled() || options.getBaseUrl() == null || options.getBaseUrl().isBlank()
                || candidates == null || candidates.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Object> body = new LinkedHashMap<>();
        if (options.getModel() != null) body.put("model", options.getModel());
        body.put("query", query);
        body.put("documents", candidates);
        body.put("top_n", topN);
        try {
            HttpRequest.Builder req = HttpRequest.newBuilder(
                            URI.create(HttpEmbeddingProvider.trimSlash(options.getBaseUrl()) + "/rerank"))
                    .timeout(Duration.ofSeconds(options.getTimeoutSeconds()))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
            if (options.getApiKey() != null && !options.getApiKey().isBlank()) {
                req.header("Authorization", "Bearer " + options.getApiKey());
            }
            HttpResponse<String> resp = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) {
                throw new IllegalStateException("重排序接口返回 " + resp.statusCode() + ": " + resp.body());
            }
            List<RerankHit> hits = new ArrayList<>();
            for (JsonNode r : mapper.readTree(resp.body()).path("results")) {
                hits.add(new RerankHit(r.path("index").asInt(), r.path("relevance_score").asDouble()));
            }
            hits.sort((a, b) -> Double.compare(b.score(), a.score()));
            return hits.size() > topN ? hits.subList(0, topN) : hits;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("重排序请求被中断", e);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("重排序请求失败: " + e.getMessage(), e);
        }
    }
}
