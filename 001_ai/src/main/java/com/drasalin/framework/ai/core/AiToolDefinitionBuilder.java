/*
 * Builds a Function Calling JSON Schema of type object from a tool's parameter map. Each parameter
 * becomes a property with a type and a description, and an enum only when allowed values exist.
 * The names of required parameters are collected in iteration order. A missing type defaults to
 * "string" and a missing description to the empty string.
 */
package com.drasalin.framework.ai.core;

import com.drasalin.framework.ai.abstractions.IAiTool;
import com.drasalin.framework.ai.abstractions.models.ToolParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把 {@link IAiTool#getParameters()} 转为 Function Calling 所需的 JSON Schema。
 */
public final class AiToolDefinitionBuilder {

    /**
     * Holds only static methods and is never instantiated.
     */
    private AiToolDefinitionBuilder() {}

    public static Map<String, Object> buildParameters(IAiTool tool) {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        Map<String, ToolParameter> params = tool.getParameters();
        // If a tool returns null parameters, the result is still a valid schema, with empty
        // properties and an empty required list.
        if (params != null) {
            params.forEach((name, p) -> {
                Map<String, Object> prop = new LinkedHashMap<>();
                prop.put("type", p.getType() == null ? "string" : p.getType());
                prop.put("description", p.getDescription() == null ? "" : p.getDescription());
                if (p.getEnumValues() != null && !p.getEnumValues().isEmpty()) {
                    prop.put("enum", p.getEnumValues());
                }
                properties.put(name, prop);
                if (p.isRequired()) required.add(name);
            });
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        schema.put("required", required);
        return schema;
    }
}
