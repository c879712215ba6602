/*
 * Calls an OpenAI-compatible embeddings endpoint. embedBatch splits the input into batchSize
 * slices. request posts each slice and puts the returned vectors back in order using their index
 * field. The slices are joined in input order. postJson and trimSlash are package-level helpers
 * that HttpRerankerService also uses, so both share the same error behaviour. The configured
 * timeout serves as both the client connect timeout and the per-request timeout.
 */
package com.drasalin.framework.ai.rag;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.ai.abstractions.IEmbeddingProvider;
import com.drasalin.framework.ai.config.AiProperties;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenAI 兼容的向量嵌入提供者：{@code POST {base-url}/embeddings}，按 batchSize 分批请求。
 */
public class HttpEmbeddingProvider implements IEmbeddingProvider {

    private static final Logger log = LoggerFactory.getLogger(HttpEmbeddingProvider.class);

    private final AiProperties.EmbeddingOptions options;
    private final ObjectMapper mapper;
    private final HttpClient http;

    public HttpEmbeddingProvider(AiProperties.EmbeddingOptions options, ObjectMapper mapper) {
        this.options = options;
        this.mapper = mapper;
        this.http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(options.getTimeoutSeconds()))
                .build();
    }

    @Override
    public float[] embed(String text) {
        // get(0) relies on request failing whenever fewer vectors come back than inputs were sent.
        return embedBatch(List.of(text)).get(0);
    }

    @Override
    public List<float[]> embedBatch(List<String> texts) {
        List<float[]> result = new ArrayList<>(texts.size());
        // For example, 40 texts with batchSize 16 give slices 0–15, 16–31 and 32–39, which means
        // three HTTP calls.
        int batch = Math.max(1, options.getBatchSize());
        for (int i = 0; i < texts.size(); i += batch) {
            result.addAll(request(texts.subList(i, Math.min(i + batch, texts.size()))));
        }
        return result;
    }

    @Override
    public int getVectorDimension() {
        return options.getVectorDimension();
    }

    private List<float[]> request(List<String> inputs) {
        Map<String, Object> body = new LinkedHashMap<>();
        if (options.getModel() != null) body.put("model", options.getModel());
        body.put("input", inputs);
        // The configured size is always requested. A vector of a different length only triggers a
        // warning and is still returned.
        body.put("dimensions", options.getVectorDimension());
        JsonNode data = postJson(http, mapper, trimSlash(options.getBaseUrl()) + "/embeddings", options.getApiKey(),
                options.getTimeoutSeconds(), body, "向量化").path("data");
        float[][] vectors = new float[inputs.size()][];
        for (int i = 0; i < data.size(); i++) {
            JsonNode item = data.get(i);
            JsonNode emb = item.path("embedding");
            float[] v = new float[emb.size()];
            for (int j = 0; j < v.length; j++) v[j] = (float) emb.get(j).asDouble();
            if (v.length != options.getVectorDimension()) {
                log.warn("向量维度 {} 与配置的 vectorDimension {} 不一致", v.length, options.getVectorDimension());
            }
            // Each vector is placed by the response's index field, falling back to its position i.
            // Missing or duplicate indices leave empty slots, which the next loop rejects.
            vectors[item.path("index").asInt(i)] = v;
        }
        for (float[] v : vectors) {
            if (v == null) throw new IllegalStateException("向量化接口返回条数与输入不一致");
        }
        return List.of(vectors);
    }

    /** POST JSON 到 OpenAI 兼容接口（可带 Bearer Key），非 2xx 或网络错误抛 IllegalStateException。 */
    static JsonNode postJson(HttpClient http, ObjectMapper mapper, String url, String apiKey, int timeoutSeconds,
                             Object body, String what) {
        try {
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
            if (apiKey != null && !apiKey.isBlank()) {
                req.header("Authorization", "Bearer " + apiKey);
            }
            HttpResponse<String> resp = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
            // Any 2xx status counts as success. Otherwise the response body goes into the
            // exception message.
            if (resp.statusCode() / 100 != 2) {
                throw new IllegalStateException(what + "接口返回 " + resp.statusCode() + ": " + resp.body());
            }
            return mapper.readTree(resp.body());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(what + "请求被中断", e);
        } catch (IOException e) {
            throw new IllegalStateException(what + "请求失败: " + e.getMessage(), e);
        }
    }

    static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
