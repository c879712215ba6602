/*
 * Binds the jyd.ai configuration tree into one nested options object per feature: LLM profiles,
 * assistant memory, embeddings, reranking and ask-data. Defaults are set on the fields, so an
 * omitted key keeps the value shown here. LLM profiles live in a LinkedHashMap, which keeps
 * configuration order. LlmProviderFactory relies on that order when it picks the first profile as
 * the default or the first vision profile.
 */
package com.drasalin.framework.ai.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * AI 模块配置（前缀 jyd.ai）。
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "jyd.ai")
public class AiProperties {

    /** 是否启用 AI 模块 */
    private boolean enabled;

    /**
     * Each section is created eagerly, so its getter returns a populated object with defaults even
     * when the whole configuration block is missing.
     */
    private LlmOptions llm = new LlmOptions();
    private AssistantOptions assistant = new AssistantOptions();
    private EmbeddingOptions embedding = new EmbeddingOptions();
    private RerankerOptions reranker = new RerankerOptions();
    private AskDataOptions askData = new AskDataOptions();

    /** LLM 配置：按名称配置多个档位（profile） */
    @Getter
    @Setter
    public static class LlmOptions {
        /** 默认档位名称（为空时取第一个档位） */
        private String defaultProfile;
        /** 视觉理解档位名称（可选） */
        private String visionProfile;
        /** 档位名称 → 档位配置 */
        private Map<String, LlmProfile> profiles = new LinkedHashMap<>();
    }

    /** 单个 LLM 档位（OpenAI 兼容接口） */
    @Getter
    @Setter
    public static class LlmProfile {
        /** 接口根地址，如 https://api.openai.com/v1 */
        private String baseUrl;
        private String apiKey;
        private String model;
        private String description = "";
        /**
         * Per-profile request timeout, 60 seconds unless overridden.
         */
        private int timeoutSeconds = 60;
        /** 是否支持图片输入 */
        private boolean vision;
    }

    /** AI 助手配置 */
    @Getter
    @Setter
    public static class AssistantOptions {
        /** 会话记忆过期时间（分钟） */
        private int sessionTimeoutMinutes = 30;
        /** 每轮带入的最大历史消息数 */
        private int maxHistoryMessages = 20;
    }

    /** 向量嵌入与 RAG 配置 */
    @Getter
    @Setter
    public static class EmbeddingOptions {
        private String baseUrl;
        private String apiKey;
        private String model;
        /**
         * The configured size is sent as the dimensions field of every embedding request. It is
         * also compared with the stored vectors at startup, and a mismatch there is only logged.
         */
        private int vectorDimension = 1024;
        private int timeoutSeconds = 30;
        /**
         * Number of texts per embedding request. HttpEmbeddingProvider treats values below 1 as 1.
         */
        private int batchSize = 16;
        /** RAG 默认返回片段数 */
        private int ragTopK = 5;
        /** RAG 默认最低相似度 */
        private Double ragMinScore;
    }

    /** 重排序配置（未配置 base-url 时不启用） */
    @Getter
    @Setter
    public static class RerankerOptions {
        /**
         * Enabled defaults to true, yet reranking still short-circuits to an empty result until
         * baseUrl is non-blank.
         */
        private boolean enabled = true;
        private String baseUrl;
        private String apiKey;
        private String model;
        private int timeoutSeconds = 30;
    }

    /** 自助问数（Text-to-SQL）配置 */
    @Getter
    @Setter
    public static class AskDataOptions {
        /**
         * Ask-data stays off unless this is set explicitly, since a boolean defaults to false.
         */
        private boolean enabled;
        /** Vanna 服务地址（可选，未配置时用内置 LLM 生成 SQL） */
        private String vannaBaseUrl;
        /** 只读业务库连接 */
        private String jdbcUrl;
        private String username;
        private String password;
        /** 单次查询最多返回行数 */
        private int maxRows = 500;
        /** 执行报错时是否让 LLM 修正后重试一次 */
        private boolean selfRepair = true;
        /** 业务口径（拼入提示词） */
        private String businessRules;
        /** 参与 Schema 描述的表（为空时取 public 下全部表） */
        private List<String> tableWhitelist = new ArrayList<>();
        /** Schema 描述缓存秒数 */
        private int schemaCacheSeconds = 300;
    }
}
