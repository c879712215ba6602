/*
 * Describes one tool parameter: its type, description, whether it is required, and optional
 * allowed values.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 工具参数定义
 */
@Getter
@Setter
public class ToolParameter {

    /** 参数类型，默认 "string" */
    private String type = "string";

    /** 参数描述 */
    private String description = "";

    /** 是否必填 */
    private boolean required;

    /** 枚举值列表（可选） */
    private List<String> enumValues;

    /**
     * Keeps the defaults: type "string", empty description, not required, enumValues null.
     */
    public ToolParameter() {}

    /**
     * Sets three fields; enumValues stays null and must be set separately.
     */
    public ToolParameter(String type, String description, boolean required) {
        this.type = type;
        this.description = description;
        this.required = required;
    }
}
