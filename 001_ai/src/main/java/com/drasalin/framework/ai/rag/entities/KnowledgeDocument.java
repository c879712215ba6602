/*
 * Maps a row of table ai_document through MyBatis-Plus: one file within a knowledge base, linked
 * by knowledgeBaseId, with its name, type, size, storage path, chunk count and processing status.
 */
package com.drasalin.framework.ai.rag.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * A new document starts with status pending and zero chunks; knowledgeBaseId, filePath and
 * errorMessage start null, unlike DocumentInfo, where knowledgeBaseId starts empty.
 */
@Getter
@Setter
@TableName("ai_document")
public class KnowledgeDocument extends BaseEntity {

    /** 所属知识库ID */
    @TableField("knowledge_base_id")
    private String knowledgeBaseId;

    /** 文件名 */
    @TableField("file_name")
    private String fileName = "";

    /** 文件类型 */
    @TableField("file_type")
    private String fileType = "";

    /** 文件大小(字节) */
    @TableField("file_size")
    private long fileSize;

    /** 文件存储路径 */
    @TableField("file_path")
    private String filePath;

    /** 分块数量 */
    @TableField("chunk_count")
    private int chunkCount;

    /** 处理状态 */
    @TableField("status")
    private String status = "pending";

    /** 错误信息 */
    @TableField("error_message")
    private String errorMessage;
}
