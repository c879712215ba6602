-- AI 知识库：知识库、文档、向量分块（向量列不限定维度，维度由 jyd.ai.embedding.vector-dimension 决定）
CREATE EXTENSION IF NOT EXISTS vector;

CREATE TABLE IF NOT EXISTS ai_knowledge_base (
    id             VARCHAR(64)  PRIMARY KEY,
    tenant_id      VARCHAR(64),
    name           VARCHAR(200) NOT NULL DEFAULT '',
    description    TEXT,
    scope          VARCHAR(32)  NOT NULL DEFAULT 'app',
    app_code       VARCHAR(100),
    status         VARCHAR(32)  NOT NULL DEFAULT 'active',
    document_count INTEGER      NOT NULL DEFAULT 0,
    chunk_count    INTEGER      NOT NULL DEFAULT 0,
    is_deleted     BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by      VARCHAR(64),
    create_name    VARCHAR(100),
    create_time    TIMESTAMP,
    update_by      VARCHAR(64),
    update_name    VARCHAR(100),
    update_time    TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ai_document (
    id                VARCHAR(64)  PRIMARY KEY,
    tenant_id         VARCHAR(64),
    knowledge_base_id VARCHAR(64)  NOT NULL REFERENCES ai_knowledge_base (id) ON DELETE CASCADE,
    file_name         VARCHAR(500) NOT NULL DEFAULT '',
    file_type         VARCHAR(32)  NOT NULL DEFAULT '',
    file_size         BIGINT       NOT NULL DEFAULT 0,
    file_path         VARCHAR(1000),
    chunk_count       INTEGER      NOT NULL DEFAULT 0,
    status            VARCHAR(32)  NOT NULL DEFAULT 'pending',
    error_message     TEXT,
    is_deleted        BOOLEAN      NOT NULL DEFAULT FALSE,
    create_by         VARCHAR(64),
    create_name       VARCHAR(100),
    create_time       TIMESTAMP,
    update_by         VARCHAR(64),
    update_name       VARCHAR(100),
    update_time       TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_ai_document_kb ON ai_document (knowledge_base_id);

CREATE TABLE IF NOT EXISTS ai_chunk (
    id                VARCHAR(64) PRIMARY KEY,
    document_id       VARCHAR(64) NOT NULL REFERENCES ai_document (id) ON DELETE CASCADE,
    knowledge_base_id VARCHAR(64) NOT NULL,
    content           TEXT        NOT NULL,
    embedding         vector,
    chunk_index       INTEGER     NOT NULL DEFAULT 0,
    metadata          JSONB,
    token_count       INTEGER     NOT NULL DEFAULT 0,
    create_time       TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_ai_chunk_kb ON ai_chunk (knowledge_base_id);
CREATE INDEX IF NOT EXISTS idx_ai_chunk_document ON ai_chunk (document_id);
