/*
 * Runs once at startup as an ApplicationRunner. It reads the dimension of one stored embedding in
 * ai_chunk and compares it with the configured size. Every outcome is only logged, so startup
 * never fails here. validate is public and returns the dimension it read, so it can also be called
 * on demand.
 */
package com.drasalin.framework.ai.rag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 启动时校验 ai_chunk 中已存向量的维度与配置的 vectorDimension 是否一致，不一致时告警。
 */
public class AiVectorSchemaValidator implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(AiVectorSchemaValidator.class);

    private final JdbcTemplate jdbc;
    private final int vectorDimension;

    public AiVectorSchemaValidator(JdbcTemplate jdbc, int vectorDimension) {
        this.jdbc = jdbc;
        this.vectorDimension = vectorDimension;
    }

    @Override
    public void run(ApplicationArguments args) {
        validate();
    }

    /**
     * @return 已存向量的维度；无数据或无法读取时返回 null
     */
    public Integer validate() {
        Integer stored;
        try {
            stored = jdbc.query("SELECT vector_dims(embedding) FROM ai_chunk WHERE embedding IS NOT NULL LIMIT 1",
                    rs -> rs.next() ? rs.getInt(1) : null);
        } catch (Exception e) {
            log.warn("无法读取 ai_chunk 向量维度（表或 vector 扩展缺失？）: {}", e.getMessage());
            return null;
        }
        if (stored == null) {
            log.info("ai_chunk 暂无向量数据，配置维度 {}", vectorDimension);
        } else if (stored != vectorDimension) {
            log.warn("已存向量维度 {} 与配置的 vectorDimension {} 不一致：请重建知识库向量或修正配置",
                    stored, vectorDimension);
        } else {
            log.info("向量维度校验通过：{}", stored);
        }
        return stored;
    }
}
