/*
 * Request body for creating a knowledge base; scope defaults to global here, while the entity
 * defaults to app.
 */
package com.drasalin.framework.ai.rag.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateKnowledgeBaseRequest {
    /** 知识库名称 */
    private String name = "";
    /** 知识库描述 */
    private String description;
    /** 作用域：global/app */
    private String scope = "global";
    /** 关联应用编码 */
    private String appCode;
}
