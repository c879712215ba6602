/*
 * Maps a row of table ai_knowledge_base through MyBatis-Plus, binding each field to its column by
 * @TableField. The entity also carries whatever BaseEntity declares.
 */
package com.drasalin.framework.ai.rag.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * A new instance defaults to scope app and status active, with documentCount and chunkCount at
 * zero; these totals are stored as columns on the row.
 */
@Getter
@Setter
@TableName("ai_knowledge_base")
public class KnowledgeBase extends BaseEntity {

    /** 知识库名称 */
    @TableField("name")
    private String name = "";

    /** 知识库描述 */
    @TableField("description")
    private String description;

    /** 作用域：global=全局共享, app=应用专属 */
    @TableField("scope")
    private String scope = "app";

    /** 关联应用编码 */
    @TableField("app_code")
    private String appCode;

    /** 状态 */
    @TableField("status")
    private String status = "active";

    /** 文档数量 */
    @TableField("document_count")
    private int documentCount;

    /** 分块数量 */
    @TableField("chunk_count")
    private int chunkCount;
}
