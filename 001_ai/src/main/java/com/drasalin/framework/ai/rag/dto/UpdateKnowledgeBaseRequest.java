/*
 * Fields for editing a knowledge base; all start null, unlike the create request, which gives name
 * and scope defaults.
 */
package com.drasalin.framework.ai.rag.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UpdateKnowledgeBaseRequest {
    /** 知识库名称 */
    private String name;
    /** 知识库描述 */
    private String description;
    /** 作用域 */
    private String scope;
    /** 关联应用编码 */
    private String appCode;
}
