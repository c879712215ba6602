/*
 * Describes a knowledge base for output, with its scope, optional app code, status, document and
 * chunk totals, and timestamps.
 */
package com.drasalin.framework.ai.rag.dto;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Strings other than description and appCode start empty rather than null; counts start at zero
 * and both timestamps at null.
 */
@Getter
@Setter
public class KnowledgeBaseInfo {
    /** 知识库ID */
    private String id = "";
    /** 知识库名称 */
    private String name = "";
    /** 知识库描述 */
    private String description;
    /** 作用域：global/app */
    private String scope = "";
    /** 关联应用编码 */
    private String appCode;
    /** 状态 */
    private String status = "";
    /** 文档数量 */
    private int documentCount;
    /** 分块数量 */
    private int chunkCount;
    /** 创建时间 */
    private LocalDateTime createTime;
    /** 更新时间 */
    private LocalDateTime updateTime;
}
