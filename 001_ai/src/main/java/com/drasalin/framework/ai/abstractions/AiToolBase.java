/*
 * Runs a tool and turns any exception into a failed ToolResult. Subclasses implement executeCore
 * and always receive a non-null argument map. IllegalArgumentException messages are returned
 * unchanged and are not logged. Any other exception is logged with the tool name, then wrapped in
 * a failure message. The reader helpers accept loosely typed values, so numbers may arrive as
 * Number instances or as text. getRequiredString throws IllegalArgumentException so that a missing
 * argument reaches the quiet failure branch.
 */
package com.drasalin.framework.ai.abstractions;

import com.drasalin.framework.ai.abstractions.models.ToolResult;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI 工具基类：统一异常处理与参数读取。
 * <p>子类实现 {@link #executeCore}；参数缺失或格式错误时返回失败结果而不抛出。</p>
 */
public abstract class AiToolBase implements IAiTool {

    private static final Logger log = LoggerFactory.getLogger(AiToolBase.class);

    @Override
    public ToolResult execute(Map<String, Object> arguments) {
        try {
            // A null argument map is replaced by an empty immutable map, so the helpers never need
            // to null-check the map itself.
            return executeCore(arguments == null ? Map.of() : arguments);
        } catch (IllegalArgumentException ex) {
            // Validation failures such as "缺少必填参数: city" from getRequiredString reach the caller
            // as plain failure text, without a stack trace in the log.
            return ToolResult.fail(ex.getMessage());
        } catch (Exception ex) {
            log.error("工具 {} 执行失败", getName(), ex);
            return ToolResult.fail("工具 " + getName() + " 执行失败: " + ex.getMessage());
        }
    }

    protected abstract ToolResult executeCore(Map<String, Object> parameters);

    /** 读取必填字符串参数，缺失或为空时抛出 IllegalArgumentException */
    protected String getRequiredString(Map<String, Object> parameters, String key) {
        String value = getString(parameters, key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("缺少必填参数: " + key);
        }
        return value;
    }

    protected String getString(Map<String, Object> parameters, String key) {
        Object v = parameters.get(key);
        return v == null ? null : v.toString();
    }

    protected int getInt(Map<String, Object> parameters, String key, int defaultValue) {
        Object v = parameters.get(key);
        if (v instanceof Number n) return n.intValue();
        try {
            // Text is parsed as a double and then truncated, so "3.9" gives 3. Blank text, or text
            // like "abc" that fails to parse, gives defaultValue.
            return v == null || v.toString().isBlank() ? defaultValue : (int) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    protected double getDouble(Map<String, Object> parameters, String key, double defaultValue) {
        Object v = parameters.get(key);
        if (v instanceof Number n) return n.doubleValue();
        try {
            return v == null || v.toString().isBlank() ? defaultValue : Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
}
