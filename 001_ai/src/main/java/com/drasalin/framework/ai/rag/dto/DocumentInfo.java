/*
 * Describes one uploaded document for output: the owning knowledge base, file name, type and byte
 * size, chunk count, and processing status with an optional error message.
 */
package com.drasalin.framework.ai.rag.dto;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Unlike the KnowledgeDocument entity, it has no file path; errorMessage and both timestamps start
 * null.
 */
@Getter
@Setter
public class DocumentInfo {
    /** 文档ID */
    private String id = "";
    /** 所属知识库ID */
    private String knowledgeBaseId = "";
    /** 文件名 */
    private String fileName = "";
    /** 文件类型 */
    private String fileType = "";
    /** 文件大小(字节) */
    private long fileSize;
    /** 分块数量 */
    private int chunkCount;
    /** 处理状态 */
    private String status = "";
    /** 错误信息 */
    private String errorMessage;
    /** 创建时间 */
    private LocalDateTime createTime;
    /** 更新时间 */
    private LocalDateTime updateTime;
}
