/*
 * Sends the query and candidate texts to a rerank endpoint through HttpEmbeddingProvider.postJson.
 * The results come back as hits pairing a candidate index with a relevance score. They are sorted
 * by descending score and capped at topN. HTTP failures propagate as IllegalStateException.
 */
package com.drasalin.framework.ai.rag;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.ai.abstractions.IRerankerService;
import com.drasalin.framework.ai.abstractions.RerankHit;
import com.drasalin.framework.ai.config.AiProperties;

import java.net.http.HttpClient;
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
        // A disabled service, a blank baseUrl, or null or empty candidates return an empty list
        // without any HTTP call.
        if (!options.isEnabled() || options.getBaseUrl() == null || options.getBaseUrl().isBlank()
                || candidates == null || candidates.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Object> body = new LinkedHashMap<>();
        if (options.getModel() != null) body.put("model", options.getModel());
        body.put("query", query);
        body.put("documents", candidates);
        body.put("top_n", topN);
        JsonNode root = HttpEmbeddingProvider.postJson(http, mapper,
                HttpEmbeddingProvider.trimSlash(options.getBaseUrl()) + "/rerank", options.getApiKey(),
                options.getTimeoutSeconds(), body, "重排序");
        List<RerankHit> hits = new ArrayList<>();
        for (JsonNode r : root.path("results")) {
            // index is a position in candidates. A missing field reads as 0 or 0.0.
            hits.add(new RerankHit(r.path("index").asInt(), r.path("relevance_score").asDouble()));
        }
        // Sorting happens locally, so the order does not depend on the service. For example, 8
        // results with topN 5 return the top 5 by score.
        hits.sort((a, b) -> Double.compare(b.score(), a.score()));
        return hits.size() > topN ? hits.subList(0, topN) : hits;
    }
}
