package com.drasalin.framework.ai.abstractions.models;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 提供给 LLM 的工具定义（Function Calling）
 */
@Getter
@Setter
public class LlmToolDefinition {

    private String name;

    private String description;

    /** 参数 JSON Schema */
    private Map<String, Object> parameters;
}
