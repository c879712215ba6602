/*
 * Outcome of a tool run, built through the ok and fail factory methods or the setters.
 */
package com.drasalin.framework.ai.abstractions.models;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 工具执行结果
 */
@Getter
@Setter
public class ToolResult {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 结构化数据
     */
    private Object data;

    /**
     * 摘要文本
     */
    private String summary;

    private List<String> errors;

    private Map<String, Object> metadata;

    /**
     * Builds a success result; errors and metadata stay null.
     */
    public static ToolResult ok(Object data, String summary) {
        ToolResult r = new ToolResult();
        r.success = true;
        r.data = data;
        r.summary = summary;
        return r;
    }

    /**
     * Builds a failure with a single error; data, summary and metadata stay null.
     */
    public static ToolResult fail(String error) {
        ToolResult r = new ToolResult();
        r.success = false;
        // List.of gives an immutable list and throws NullPointerException when error is null.
        r.errors = List.of(error);
        return r;
    }
}
